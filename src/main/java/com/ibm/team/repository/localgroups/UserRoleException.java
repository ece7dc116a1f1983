package com.ibm.team.repository.localgroups;

/**
 * Raised when the roles of users cannot be read.
 */
public class UserRoleException extends Exception {

	/**
	 * Fixed at 1. Change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public UserRoleException(String message, Throwable cause) {
		super(message, cause);
	}
}
