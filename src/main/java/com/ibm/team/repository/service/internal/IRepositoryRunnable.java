package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Work run in a repository transaction with the transaction's data mediator (see
 * {@link IInternalPrimitiveTransactionService#runInTransaction(boolean, IRepositoryRunnable)}).
 *
 * @param <T> the type of the work's result
 */
public interface IRepositoryRunnable<T> {

	/**
	 * Does the work. The transaction commits if it returns, and rolls back if it throws.
	 *
	 * @param txMediator the data mediator of the transaction, working on its connection
	 */
	T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException;
}
