package com.fenvolio.dm.client.api;

import com.fenvolio.dm.client.api.impl.DigitalMarketsServiceBrokerImpl;

/**
 * This is the main class to create client connections into a DigitalMarkets message broker.
 *
 * This class delegates to DigitalMarkets API instances. See the {@link DigitalMarkets} interface
 * to find out details on how to configure and access the interface itself (which is the entry point
 * into DigitalMarkets).
 */
public class DigitalMarketsFactory {

	private static DigitalMarkets instance;

	static {
		// Created once at class load. getInstance always returns this same object, so
		// configuration and connection state are shared by every caller.
		instance = new DigitalMarketsServiceBrokerImpl();
	}
	/**
	 * This class has only static methods by design
	 */
	private DigitalMarketsFactory() {
		super();
	}

	/**
	 * Get the DigitalMarkets interface implementation
	 *
	 * @return An implementation of the DigitalMarkets interface
	 */
	public final static DigitalMarkets getInstance() {
		return instance;
	}
}
