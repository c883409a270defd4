package com.fenvolio.dm;

/**
 * The unchecked exception through which the Digital Markets client reports failures to callers
 * that have no checked exception to catch, such as service proxies.
 */
public class DigitalMarketsRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DigitalMarketsRuntimeException(String message) {
		super(message);
	}

	public DigitalMarketsRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public DigitalMarketsRuntimeException(Throwable cause) {
		super(cause);
	}
}
