package com.fenvolio.dm.client.api;

import com.fenvolio.dm.DigitalMarketsException;

/**
 * Exception that wraps around an underlying exception caused whilst attempting to
 * invoke a method on a digital markets session service.
 */
public class SessionException extends DigitalMarketsException {

	/**
	 * Constructs a SessionException with null
	 * as its error detail message.
	 */
	public SessionException() {
		// Leaves message and cause null.
		super();
	}

	/**
	 * Constructs a SessionException with
	 * the specified detail message.
	 *
	 * @param message
	 *            Failure message explaining the error.
	 */
	public SessionException(String message) {
		// Cause stays unset.
		super(message);
	}

	/**
	 * Constructs a SessionException with
	 * the specified detail message and root cause.
	 *
	 * @param message
	 *            Failure message explaining the error.
	 * @param cause
	 *            Root cause.
	 */
	public SessionException(String message, Throwable cause) {
		// Both values go straight to DigitalMarketsException. This class adds no state of its own.
		super(message, cause);
	}
}
