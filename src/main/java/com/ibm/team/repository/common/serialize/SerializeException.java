package com.ibm.team.repository.common.serialize;

/**
 * Raised when a value cannot be serialized.
 */
public class SerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerializeException(String message) {
		super(message);
	}

	/**
	 * The primitive handlers pass the unreadable text as the message.
	 */
	public SerializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
