package com.fenvolio.dm.client.api;

/**
 * Represents the top level interface returned to an
 * invoker via a request to resolve a Generic DTC into
 * an interface to use.
 *
 * The interface is bound to the ClientId in order to
 * gain usage context.
 */
public interface Service {

	/**
	 * Obtain a handle to the associated session with which
	 * this service is bound to.
	 *
	 * @return A ServiceSession instance
	 */
	public ServiceSession getSession();
}
