package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Work run in a repository transaction (see {@link IPrimitiveTransactionService}).
 *
 * @param <T> the type of the work's result
 */
public interface ITransactionRunnable<T> {

	/**
	 * Does the work. The transaction commits if it returns, and rolls back if it throws.
	 */
	T run() throws TeamRepositoryException;
}
