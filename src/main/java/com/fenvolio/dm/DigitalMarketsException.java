package com.fenvolio.dm;

/**
 * The checked exception at the root of the Digital Markets client's exceptions.
 */
public class DigitalMarketsException extends Exception {

	private static final long serialVersionUID = 1L;

	public DigitalMarketsException() {
		super();
	}

	public DigitalMarketsException(String message) {
		super(message);
	}

	public DigitalMarketsException(String message, Throwable cause) {
		super(message, cause);
	}

	public DigitalMarketsException(Throwable cause) {
		super(cause);
	}
}
