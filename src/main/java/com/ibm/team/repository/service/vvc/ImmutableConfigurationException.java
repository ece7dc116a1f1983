package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when a configuration that cannot change is asked to.
 */
public class ImmutableConfigurationException extends TeamRepositoryException {

	/**
	 * The version of the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	public ImmutableConfigurationException(String message) {
		super(message);
	}
}
