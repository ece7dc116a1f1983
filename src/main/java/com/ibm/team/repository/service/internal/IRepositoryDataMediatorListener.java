package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Follows the end of the transaction of a repository data mediator. A listener is added for one
 * transaction; the mediator drops its listeners when the transaction ends.
 */
public interface IRepositoryDataMediatorListener {

	/**
	 * Called before the changes deferred to the end of the transaction are written; a failure
	 * fails the commit.
	 */
	void preTransactionCommit() throws TeamRepositoryException;

	/**
	 * Called once the deferred changes are written, before the commit; a failure fails the
	 * commit.
	 */
	void writtenPendingChanges() throws TeamRepositoryException;

	/**
	 * Called once the transaction has committed.
	 */
	void transactionCommitted();

	/**
	 * Called once the transaction has rolled back.
	 */
	void transactionRolledBack();
}
