package com.ibm.team.repository.common;

/**
 * Raised when a user registry does not know a user.
 */
public class UnknownUserException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is carried here. Client data goes through the base's setData.
	 */
	public UnknownUserException(String message) {
		super(message);
	}
}
