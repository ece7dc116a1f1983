package com.ibm.team.repository.service.internal.db.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helpers of JDBC statements.
 */
public class DbUtil {

	private DbUtil() {
	}

	/**
	 * Closes the statements that are not null, ignoring failures.
	 */
	public static void close(Statement... statements) {
		// Null entries are skipped, so statements that were never created can be passed in. A
		// failed close does not stop the rest being closed.
		for (Statement statement : statements) {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// closed as far as it can be
				}
			}
		}
	}

	/**
	 * Sets the parameters of the statement, in order, and adds them to its batch.
	 */
	public static void addBatch(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			// JDBC parameters start at 1, so values[0] goes to parameter 1.
			ps.setObject(i + 1, values[i]);
		}
		ps.addBatch();
	}
}
