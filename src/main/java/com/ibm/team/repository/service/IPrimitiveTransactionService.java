package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Runs work in transactions of the repository database. The items saved and deleted in a
 * transaction are written when it commits; the reads of the transaction see them at once.
 */
public interface IPrimitiveTransactionService {

	/**
	 * Runs the work in the transaction the current thread runs, or, if it runs none, in a new
	 * transaction that commits when the work returns and rolls back when it throws.
	 *
	 * @param readOnly whether a new transaction only reads; a read-only transaction cannot write
	 * @return the work's result
	 */
	<T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;
}
