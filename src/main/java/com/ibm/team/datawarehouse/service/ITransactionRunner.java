package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * Runs work on a connection to a warehouse database.
 */
public interface ITransactionRunner {

	/**
	 * Work on a connection.
	 */
	interface IRunnable {
		/**
		 * Whatever this returns, read returns. The connection is closed once run ends, so nothing
		 * may keep using it afterwards.
		 */
		Object run(Connection connection) throws TeamRepositoryException;
	}

	/**
	 * Runs the work on a connection of its own, closed afterwards, and returns what it returned.
	 */
	Object read(IRunnable runnable) throws TeamRepositoryException;
}
