/*
 * Gives DB2 answers to the database provider questions: SQL code -964, a full transaction log,
 * counts as a possible overflow, and the system dummy table is named.
 */
package com.ibm.team.repository.jdbcdriver.internal.db2;

import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;

import java.sql.SQLException;

public class Db2ProviderInfo implements IDbProviderInfo {

	@Override
	public boolean isPossibleTransactionLogOverflowException(SQLException e) {
		if (e.getErrorCode() == -964) {
			return true;
		}
		return false;
	}

	@Override
	public String getDummyTable() {
		return "sysibm.sysdummy1"; //$NON-NLS-1$
	}

}
