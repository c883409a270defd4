package com.fenvolio.dm.client.api;

/**
 * This listener is registered against the ServiceSession interface and is called
 * upon connectivity issues when using the interfaces, and also receives a notification upon successful
 * (re)connection.
 */
public interface SessionListener {


	/**
	 * Invoked on some connectivity error
	 *
	 * @param ex the connection error
	 */
	public void onConnectionError(SessionException ex);

	/**
	 * Invoked when a connection is established.
	 */
	public void onConnectionOK();

	/**
	 * Invoked periodically as a heartbeat of the session connection.
	 */
	public void onConnectionHeartbeat();

}
