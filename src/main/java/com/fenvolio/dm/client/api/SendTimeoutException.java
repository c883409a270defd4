package com.fenvolio.dm.client.api;

import com.fenvolio.dm.util.logging.Logger;

/**
 * Exception that wraps around an underlying exception caused whilst attempting to
 * invoke a method on a digital markets session service.
 */

public class SendTimeoutException extends SessionException {

    private static final Logger LOG = Logger.getLogger(SendTimeoutException.class);

	public static final String VERSION_ID = "$Id: SendTimeoutException.java 36879 2006-06-19 11:15:23Z devuser $";

	/**
	 * Kept fixed so serialized instances stay readable across builds while the class shape stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a SendTimeoutException with null
	 * as its error detail message.
	 */
	public SendTimeoutException() {
		// Message and cause both stay null.
		super();
	}

	/**
	 * Constructs a SendTimeoutException with
	 * the specified detail message.
	 *
	 * @param message
	 *            Failure message explaining the error.
	 */
	public SendTimeoutException(String message) {
		// No cause is set.
		super(message);
	}

	/**
	 * Constructs a SendTimeoutException with
	 * the specified detail message and root cause.
	 *
	 * @param message
	 *            Failure message explaining the error.
	 * @param cause
	 *            Root cause.
	 */
	public SendTimeoutException(String message, Throwable cause) {
		// The cause is handed up to SessionException unchanged.
		super(message, cause);
	}
}
