package com.ibm.team.repository.jdbcdriver.internal.derby;

import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;

import java.sql.SQLException;

public class DerbyProviderInfo implements IDbProviderInfo {

	/** Derby's state for a failed write of the transaction log, most often a full disk. */
	private static final String LOG_WRITE_FAILED = "XSLA4"; //$NON-NLS-1$

	@Override
	public boolean isPossibleTransactionLogOverflowException(SQLException e) {
		// Walks the chain linked by getNextException, because the log write failure need not be
		// the first exception reported; getCause is not followed.
		for (SQLException next = e; next != null; next = next.getNextException()) {
			if (LOG_WRITE_FAILED.equals(next.getSQLState())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDummyTable() {
		// Derby's single-row table.
		return "SYSIBM.SYSDUMMY1"; //$NON-NLS-1$
	}
}
