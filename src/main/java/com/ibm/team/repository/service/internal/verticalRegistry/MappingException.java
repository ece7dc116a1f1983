package com.ibm.team.repository.service.internal.verticalRegistry;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The mapping of a model class or feature to the tables and columns of the repository database
 * is missing or broken.
 */
public class MappingException extends TeamRepositoryException {

	/**
	 * Kept at 1 so serialized instances stay readable between builds.
	 */
	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}
}
