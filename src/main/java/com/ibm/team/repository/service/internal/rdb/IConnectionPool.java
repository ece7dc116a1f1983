package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * A pool of connections to the repository database.
 */
public interface IConnectionPool {

	/**
	 * @return a connection that the caller gives back with {@link #releaseConnection(Connection)}
	 * @throws TeamRepositoryException if no connection could be had
	 */
	Connection getConnection() throws TeamRepositoryException;

	/**
	 * Afterwards the connection may be closed or handed to another caller, so the caller must not
	 * use it further.
	 */
	void releaseConnection(Connection connection);

	/**
	 * Closes the pool's connections and lets go of the database.
	 */
	void close();

	/**
	 * @return how long a connection may stay unused in the pool before it is closed, in
	 *         milliseconds
	 */
	long getIdleTime();

	/**
	 * In milliseconds; the JDBC pool takes 0 or less as no limit.
	 */
	void setIdleTime(long ms);

	String getLoggableDatabaseLocation();
}
