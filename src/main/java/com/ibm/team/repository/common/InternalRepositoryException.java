/*
 * Repository exception that can be built from a message, a message with a cause, or a cause alone.
 */
package com.ibm.team.repository.common;

public class InternalRepositoryException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public InternalRepositoryException(String message) {
		super(message);
	}

	public InternalRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public InternalRepositoryException(Throwable cause) {
		super(cause);
	}
}
