package com.fenvolio.dm.client.api;

import com.fenvolio.dm.DigitalMarketsException;

/**
 * This listener is registered against the DigitalMarkets API interface (the initial
 * starting point into DigitalMarkets). This is notified of the connection state
 * while establishing a connection (as opposed to after the connection is established).
 * This includes connections to the directory service initially, and also connecting to
 * resources exposed by the directory.
 */
public interface ConnectionListener {
	/**
	 * Invoked on successful connection
	 */
	public void onConnectionOK();

	/**
	 * Invoked on connectivity issues
	 *
	 * @param ex the connection error
	 */
	public void onConnectionError(DigitalMarketsException ex);
}
