package com.fenvolio.dm.client.api;

import com.fenvolio.dm.client.model.UserDetails;

/**
 * Generic interface containing methods common to all ServiceSession instances.
 *
 * This interface can be extended for specific domain purposes in the future (such as
 * asset management sessions).
 */
public interface Session {

	/**
	 * Register a listener that is called back upon connectivity issues
	 * as well as being called upon successful (re)connection
	 *
	 * @param listener The SessionListener that will be called upon state change
	 */
	public void addSessionListener(SessionListener listener);

	/**
	 * Remove a listener previously added within the addSessionListener() method
	 *
	 * @param listener The SessionListener previously registered to be removed
	 */
	public void removeSessionListener(SessionListener listener);

	/**
	 * Indicates whether or not the connection is established to a message server.
	 *
	 * @return true if connected
	 */
	public boolean isConnected();

	/**
	 * Obtain the current user details
	 *
	 * @return The user details
	 */
	public UserDetails getUserDetails();
}
