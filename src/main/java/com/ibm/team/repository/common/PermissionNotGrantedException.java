/*
 * Checked repository exception whose only constructor takes a message, leaving the cause unset.
 */
package com.ibm.team.repository.common;

public class PermissionNotGrantedException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public PermissionNotGrantedException(String message) {
		super(message);
	}
}
