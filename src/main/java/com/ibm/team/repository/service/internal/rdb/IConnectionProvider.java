package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;

import java.sql.Connection;

/**
 * Gives the database connection of a unit of work.
 */
public interface IConnectionProvider {

	/**
	 * @return the connection, or null if there is none
	 * @throws InternalRepositoryException if a connection could not be had
	 */
	Connection getConnection() throws InternalRepositoryException;

	/**
	 * @return whether the provider holds a connection now
	 */
	boolean isConnectionAvailable();

	/**
	 * @return this provider as a deferred one
	 * @throws ClassCastException if it is not one
	 */
	IDeferredConnectionProvider assertDeferred() throws ClassCastException;
}
