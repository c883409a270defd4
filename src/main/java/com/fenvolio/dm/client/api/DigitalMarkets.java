package com.fenvolio.dm.client.api;

import com.fenvolio.dm.DigitalMarketsException;

import java.io.IOException;
import java.util.Properties;

/**
 * The main client-side entry point into a Digital Markets ServiceBroker implementation. This is the interface that
 * is used by the client to find and create the resources that it requires via services exposed through the directory.
 *
 * A client would typically perform the following after retrieving the interface via the
 * {@link DigitalMarketsFactory} class:
 *
 * 1. Set connection parameters - either by passing in the name of a client properties file or
 *    a Properties instance. configure(...)
 * 2. Connect to the digital markets message broker - connect()
 * 3. Obtain service sessions, through which services are accessed via the
 *    ServiceSession.getService(Class) method - getServiceSession(...)
 * 4. When you no longer need the connection to DigitalMarkets, you can disconnect via disconnect().
 *
 * Recommended usage patterns for natural connection and disconnection events:-
 *
 * Interactive desktop clients - If possible, call connect() once at the application entry point (main() perhaps)
 * and only disconnect above that at application shutdown.
 *
 * Stateless server-side services; 1) should call connect() in the servlet init() method or each time in the service()
 * method before doing any work to perform and disconnect() after each task
 *
 * Stateful server-side services - 1) keep the connection open during a logical user session (either managed by
 * an appserver or otherwise).
 *
 * Generally if you need to continuously perform things from a non-interactive (headless) process such as feeding
 * positions into a risk system, simply leave the connection open and periodically poll the connection state, reattempting
 * a connection after a prescribed delay as necessary once the connection is lost.
 */
public interface DigitalMarkets {

    /**
    * This method is used to load client configuration from the provided properties.
    *
    * @param properties - The properties for the client. These properties
    * allow you to specify which broker / directory url.
    **/
   public void configure(Properties properties);

   /**
    * This method is used to load client configuration from a provided properties file.
    *
    * @param filename - The name of the properties file path to configure.
    */

   public void configure(String filename) throws IOException;

	/**
	 * This method attempts to connect to the broker/directory references contained through the
	 * client properties files.
	 */
	public void connect();

	/**
	 * Disconnect from the message broker.
	 *
	 * @exception DigitalMarketsException
	 */
	public void disconnect() throws DigitalMarketsException;

    /**
    * Return a handle in to the service session associated with the User Details
    * populated from the Client Properties indicated.
    *
    * @param sessionServiceName
    * @return A handle to the service session
    */
   public ServiceSession getServiceSession(String sessionServiceName) throws SessionException;

}
