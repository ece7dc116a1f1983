/*
 * Gives SQL Server answers to the provider questions: error 9002, a full transaction log, counts
 * as a possible overflow.
 */
package com.ibm.team.repository.jdbcdriver.internal.sqlserver;

import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;

import java.sql.SQLException;

public class SqlServerProviderInfo implements IDbProviderInfo {

	@Override
	public boolean isPossibleTransactionLogOverflowException(SQLException e) {
		if (e.getErrorCode() == 9002) {
			return true;
		}
		return false;
	}

	@Override
	public String getDummyTable() {
		// No dummy table is named for SQL Server, so callers get null.
		return null;
	}
}
