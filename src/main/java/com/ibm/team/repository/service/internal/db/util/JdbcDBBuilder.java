package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;

import java.sql.SQLException;
import java.util.List;

/**
 * Creates the tables and indices of a schema in a database, leaving alone those that exist; the
 * statements and the checks of what exists come from the subclass.
 */
public abstract class JdbcDBBuilder {

	private final JdbcDB db;
	private final ISchema schema;

	protected JdbcDBBuilder(JdbcDB db, ISchema schema) {
		this.db = db;
		this.schema = schema;
	}

	public JdbcDB getDB() {
		return db;
	}

	public ISchema getSchema() {
		return schema;
	}

	/**
	 * Creates the schema if it does not exist, then the tables that do not exist with their
	 * indices, and the indices missing from the tables that exist.
	 *
	 * @return whether a table was created
	 */
	public boolean createOnlyNewTables() throws SQLException {
		// The schema has to exist before any table can be created in it.
		if (!db.schemaExists(schema.getName())) {
			db.execute(getCreateSchemaStatement());
		}
		boolean created = false;
		for (ITable table : schema.getTables()) {
			if (!tableExists(table)) {
				// Statements run in list order. A failure stops the build, and the statements
				// already run stay in effect.
				for (String statement : getCreateTableStatements(table)) {
					db.execute(statement);
				}
				// Only tables count; a new schema or new indices alone still return false.
				created = true;
			}
			// This also runs for a table just created. Indices its create statements already made
			// are skipped by indexExists.
			createOnlyNewIndicesForTable(table);
		}
		return created;
	}

	/**
	 * Creates the indices of the table that do not exist.
	 */
	public void createOnlyNewIndicesForTable(ITable table) throws SQLException {
		for (IIndex index : table.getIndices()) {
			if (!indexExists(index)) {
				db.execute(getCreateIndexStatement(index));
			}
		}
	}

	protected abstract String getCreateSchemaStatement();

	protected abstract boolean tableExists(ITable table) throws SQLException;

	protected abstract List<String> getCreateTableStatements(ITable table) throws SQLException;

	protected abstract boolean indexExists(IIndex index) throws SQLException;

	protected abstract String getCreateIndexStatement(IIndex index);
}
