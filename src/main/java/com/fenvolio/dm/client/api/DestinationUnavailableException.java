package com.fenvolio.dm.client.api;

import com.fenvolio.dm.util.logging.Logger;

/**
 * Exception that wraps around an underlying exception caused whilst attempting to
 * invoke a method on a digital markets session service.
 */
public class DestinationUnavailableException extends SessionException {

    private static final Logger LOG = Logger.getLogger(DestinationUnavailableException.class);

	public static final String VERSION_ID = "$Id: DestinationUnavailableException.java 36879 2006-06-19 11:15:23Z devuser $";

	/**
	 * Kept fixed so serialized instances stay readable across builds while the class shape stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a DestinationUnavailableException with null
	 * as its error detail message.
	 */
	public DestinationUnavailableException() {
		// Message and cause both stay null.
		super();
	}

	/**
	 * Constructs a DestinationUnavailableException with
	 * the specified detail message.
	 *
	 * @param message
	 *            Failure message explaining the error.
	 */
	public DestinationUnavailableException(String message) {
		// No cause is set.
		super(message);
	}

	/**
	 * Constructs a DestinationUnavailableException with
	 * the specified detail message and root cause.
	 *
	 * @param message
	 *            Failure message explaining the error.
	 * @param cause
	 *            Root cause.
	 */
	public DestinationUnavailableException(String message, Throwable cause) {
		// The cause is handed up the SessionException chain unchanged.
		super(message, cause);
	}
}
