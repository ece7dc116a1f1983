package com.ibm.team.repository.service.userregistry.provider;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Raised when a user registry knows a user that is to be added.
 */
public class DuplicateUserException extends TeamRepositoryException {

	/**
	 * The version of the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	public DuplicateUserException(String message) {
		super(message);
	}
}
