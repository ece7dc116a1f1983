package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;

import java.sql.Connection;

/**
 * A connection provider that takes a connection from the pool only when it is first asked for
 * one.
 */
public interface IDeferredConnectionProvider extends IConnectionProvider {

	/**
	 * Prepares a connection that a deferred provider has just taken from the pool.
	 */
	public interface IRunnable {

		/**
		 * Runs on a connection just taken from the pool, before the work gets it.
		 */
		void run(Connection connection) throws InternalRepositoryException;
	}
}
