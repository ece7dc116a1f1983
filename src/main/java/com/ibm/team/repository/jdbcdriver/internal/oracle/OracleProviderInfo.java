package com.ibm.team.repository.jdbcdriver.internal.oracle;

import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;

import java.sql.SQLException;

public class OracleProviderInfo implements IDbProviderInfo {

	@Override
	public boolean isPossibleTransactionLogOverflowException(SQLException e) {
		// Matches on the message prefix, not the error code; throws if the message is null.
		// Oracle prints the code with five digits ("ORA-01652: unable to extend temp segment").
		return e.getMessage().startsWith("ORA-01652");  //$NON-NLS-1$
	}

	@Override
	public String getDummyTable() {
		// Oracle's single-row table.
		return "DUAL"; //$NON-NLS-1$
	}

}
