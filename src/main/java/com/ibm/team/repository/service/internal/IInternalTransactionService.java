package com.ibm.team.repository.service.internal;

/**
 * What the server's own parts need to know of the transactions of the transaction service.
 */
public interface IInternalTransactionService {

	/**
	 * The outermost transaction the current thread runs, or null if it runs none. Its callbacks
	 * run when it commits or rolls back.
	 */
	ITransactionStatus getCurrentTransactionStatus();
}
