package com.ibm.team.repository.service.db.provider.internal;

import java.sql.SQLException;

/**
 * Facts about the database vendor that code without access to the provider asks for.
 */
public interface IDbProviderInfo {

	/**
	 * @return whether the exception may mean that the database ran out of transaction log
	 */
	boolean isPossibleTransactionLogOverflowException(SQLException e);

	/**
	 * @return the vendor's single-row table for queries that need a FROM clause, or null if the
	 *         vendor does not need one
	 */
	String getDummyTable();
}
