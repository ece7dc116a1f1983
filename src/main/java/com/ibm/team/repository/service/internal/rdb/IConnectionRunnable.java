package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * Work done with a database connection.
 */
public interface IConnectionRunnable<E> {

	/**
	 * The result is what the with-method running this work returns.
	 */
	E run(Connection connection) throws TeamRepositoryException;
}
