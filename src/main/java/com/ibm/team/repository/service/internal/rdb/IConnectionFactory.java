package com.ibm.team.repository.service.internal.rdb;

import java.sql.SQLException;

/**
 * Opens connections to one database.
 */
public interface IConnectionFactory<T> {

	/**
	 * Each call opens another connection.
	 */
	T createConnection() throws SQLException;

	/**
	 * @return the database location as it may be written to the log (without passwords)
	 */
	String getLoggableDatabaseLocation();

	/**
	 * Lets go of the database once no connection of this factory is used any more.
	 */
	void close();
}
