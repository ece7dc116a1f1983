package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IPrimitiveTransactionService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

/**
 * The transactions of the repository as the data layer uses them.
 */
public interface IInternalPrimitiveTransactionService extends IPrimitiveTransactionService {

	/**
	 * Runs the work in a transaction of its own, which commits or rolls back with the work
	 * whatever becomes of the transaction the current thread runs.
	 *
	 * @param readOnly whether the transaction only reads
	 * @return the work's result
	 */
	<T> T runInNewTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;

	/**
	 * As {@link #runInTransaction(boolean, ITransactionRunnable)}, handing the work the data
	 * mediator of the transaction.
	 */
	<T> T runInTransaction(boolean readOnly, IRepositoryRunnable<T> runnable) throws TeamRepositoryException;

	/**
	 * The database the repository's transactions run on.
	 */
	RepositoryDatabase getRepositoryDatabase();
}
