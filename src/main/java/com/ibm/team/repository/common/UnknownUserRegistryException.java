package com.ibm.team.repository.common;

/**
 * Raised when no user registry can answer.
 */
public class UnknownUserRegistryException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is carried here. Client data goes through the base's setData.
	 */
	public UnknownUserRegistryException(String message) {
		super(message);
	}
}
