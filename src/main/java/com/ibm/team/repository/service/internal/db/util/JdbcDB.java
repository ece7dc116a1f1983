package com.ibm.team.repository.service.internal.db.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A database reached through a JDBC connection, as the schema builders use it.
 */
public class JdbcDB {

	private final Connection connection;

	public JdbcDB(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void execute(String sql) throws SQLException {
		// The statement is closed even when the SQL fails.
		Statement statement = connection.createStatement();
		try {
			statement.execute(sql);
		} finally {
			statement.close();
		}
	}

	/**
	 * @param schemaName the name of the schema, matched without regard to case
	 */
	public boolean schemaExists(String schemaName) throws SQLException {
		// The result set is closed in the finally block, also when a match returns early.
		ResultSet rs = connection.getMetaData().getSchemas();
		try {
			while (rs.next()) {
				// Case is ignored because the database may keep the name in another case than the
				// one given.
				if (schemaName.equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) { //$NON-NLS-1$
					return true;
				}
			}
			return false;
		} finally {
			rs.close();
		}
	}
}
