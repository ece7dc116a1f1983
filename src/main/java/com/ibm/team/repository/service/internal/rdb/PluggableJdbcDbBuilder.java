/*
 * Fits the generic JDBC schema builder to a database provider: table and index existence checks,
 * table statements and index statements come from the provider, while the schema statement is
 * fixed text. Provider failures, which are TeamRepositoryExceptions, are rethrown as SQLExceptions
 * with the same message and the original as cause, so the base builder only meets the SQL errors
 * its methods declare.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a schema with the statements of the database provider plugged in for the database.
 */
public class PluggableJdbcDbBuilder extends JdbcDBBuilder {

	private final IDbProvider provider;

	public PluggableJdbcDbBuilder(JdbcDB db, ISchema schema, IDbProvider provider) {
		super(db, schema);
		this.provider = provider;
	}

	@Override
	protected String getCreateSchemaStatement() {
		return "CREATE SCHEMA " + getSchema().getName(); //$NON-NLS-1$
	}

	@Override
	protected boolean tableExists(ITable table) throws SQLException {
		try {
			// The check runs on the connection of the JdbcDB given to the constructor, the same
			// one the builder's statements use.
			return provider.doesTableExist(table, getDB().getConnection());
		} catch (TeamRepositoryException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	protected List<String> getCreateTableStatements(ITable table) throws SQLException {
		try {
			// One table may need several statements; the array comes back as a fixed-size list
			// view.
			return Arrays.asList(provider.getCreateTableStatements(table));
		} catch (TeamRepositoryException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	protected boolean indexExists(IIndex index) throws SQLException {
		try {
			return provider.doesIndexExist(index, getDB().getConnection());
		} catch (TeamRepositoryException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	protected String getCreateIndexStatement(IIndex index) {
		return provider.createIndex(index).getStatement();
	}
}
