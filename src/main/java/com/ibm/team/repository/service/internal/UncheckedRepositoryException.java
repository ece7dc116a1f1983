package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Carries a repository exception through code that cannot throw checked exceptions, such as
 * iterators and callbacks. The cause is the repository exception.
 */
public class UncheckedRepositoryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedRepositoryException(TeamRepositoryException cause) {
		super(cause);
	}

	@Override
	public synchronized TeamRepositoryException getCause() {
		return (TeamRepositoryException) super.getCause();
	}
}
