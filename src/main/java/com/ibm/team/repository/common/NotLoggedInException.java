/*
 * Repository exception built only from a message; it declares no other state.
 */
package com.ibm.team.repository.common;

public class NotLoggedInException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public NotLoggedInException(String message) {
		super(message);
	}
}
