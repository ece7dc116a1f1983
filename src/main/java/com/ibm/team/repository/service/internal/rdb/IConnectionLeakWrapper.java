package com.ibm.team.repository.service.internal.rdb;

import java.sql.Connection;

/**
 * A pooled connection with what the pool knows of it: when it was opened, when it was last
 * handed out or given back, and who holds it, so connections that are not given back can be
 * found.
 */
public interface IConnectionLeakWrapper {

	/**
	 * Returns the same object on every call; the pool keys connections in use by it.
	 */
	Connection getConnection();

	/**
	 * @return when the connection was opened, in milliseconds since the epoch
	 */
	long getCreationTime();

	/**
	 * @return when the connection was last handed out or given back
	 */
	long getLastUsedTime();

	/**
	 * Records that the current thread takes the connection.
	 *
	 * @param trace where it was taken, or null if traces are not kept
	 */
	void allocated(Throwable trace);

	/**
	 * Records that the connection was given back.
	 */
	void released();

	/**
	 * @return who holds the connection, since when and, with traces kept, from where
	 */
	String getAllocationReport();
}
