package com.obradex.hexamobrecoverylite.c;

/**
 * Checked exception: callers must catch or declare it.
 */
public class RecoveryException extends Exception {

	/**
	 * Construct a new {@link RecoveryException} without a detail message.
	 */
	public RecoveryException() {
		super();
	}

	/**
	 * Construct a new {@link RecoveryException} with a detail message.
	 * 
	 * @param detailMessage
	 *            The detail message of this exception.
	 */
	public RecoveryException(final String detailMessage) {
		super(detailMessage);
	}

}
