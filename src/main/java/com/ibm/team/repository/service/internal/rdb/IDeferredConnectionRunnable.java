package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Work that may need a database connection: it asks the provider for one only when it does.
 */
public interface IDeferredConnectionRunnable<E> {

	/**
	 * If the work never asks the provider, no connection is taken.
	 */
	E run(IDeferredConnectionProvider connectionProvider) throws TeamRepositoryException;
}
