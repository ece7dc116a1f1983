package com.ibm.team.repository.common;

/**
 * Raised when a contributor and its user in the user registry disagree.
 */
public class UnsynchronizedDataException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public UnsynchronizedDataException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as cause, next to the message.
	 */
	public UnsynchronizedDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
