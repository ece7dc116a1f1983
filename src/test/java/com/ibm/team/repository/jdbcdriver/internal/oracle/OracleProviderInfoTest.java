/*
 * Checks that the Oracle provider info treats a SQL exception with vendor code 1652 (a temp
 * segment that could not grow) as a possible transaction log overflow, but a unique constraint
 * violation with code 1 as not one.
 */
package com.ibm.team.repository.jdbcdriver.internal.oracle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class OracleProviderInfoTest {

	@Test
	public void tempSegmentFailureIsAPossibleLogOverflow() {
		OracleProviderInfo info = new OracleProviderInfo();
		assertTrue(info.isPossibleTransactionLogOverflowException(
				new SQLException("ORA-01652: unable to extend temp segment by 128 in tablespace TEMP", "72000", 1652)));
		assertFalse(info.isPossibleTransactionLogOverflowException(
				new SQLException("ORA-00001: unique constraint (JAZZ.PK) violated", "23000", 1)));
	}
}
