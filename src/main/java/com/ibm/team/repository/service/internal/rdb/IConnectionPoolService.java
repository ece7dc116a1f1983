package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;

/**
 * The repository database: its provider, its connection pool, and work run with a connection of
 * the pool. The service property "connected" tells whether the pool is up.
 */
public interface IConnectionPoolService {

	IDbProvider getProvider();

	/**
	 * The pool that the with-methods take their connections from.
	 */
	IConnectionPool getConnectionPool();

	/**
	 * Runs with the connection of the current thread, opening one if the thread has none; an
	 * opened connection goes back to the pool afterwards.
	 */
	<E> E withCurrentConnection(IConnectionRunnable<E> runnable) throws TeamRepositoryException;

	/**
	 * Runs with a connection of its own, whatever connection the current thread has.
	 */
	<E> E withNewConnection(IConnectionRunnable<E> runnable) throws TeamRepositoryException;

	/**
	 * Runs with a provider of its own, which opens a connection only when asked for one.
	 */
	<E> E withNewDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException;

	/**
	 * Runs with the current thread's connection, or as {@link #withNewDeferredConnection} if it
	 * has none.
	 */
	<E> E withCurrentDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException;

	long getIdleTime();

	void setIdleTime(long ms);

	/**
	 * Unlike the canonical location, this form may differ between settings naming one database.
	 */
	String getLoggableDatabaseLocation();

	/**
	 * @return the database location in a form that is the same for every setting naming the same
	 *         database
	 */
	String getCanonicalDatabaseLocation() throws TeamRepositoryException;
}
