package com.fenvolio.dm.client.api;

/**
 * A service session interface that is used to resolve service API's from generic DTC's
 * stored within the directory exposed by the message broker that the client is connected to.
 */
public interface ServiceSession extends Session {

	/**
	 * Obtain a service reference interface
	 *
	 * @return The implementing service interface
	 */
	public Service getService(Class serviceInterfaceClass);
}
