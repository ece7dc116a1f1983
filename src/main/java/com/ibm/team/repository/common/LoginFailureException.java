/*
 * Checked repository exception built from a message alone, with no cause.
 */
package com.ibm.team.repository.common;

public class LoginFailureException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public LoginFailureException(String message) {
		super(message);
	}
}
