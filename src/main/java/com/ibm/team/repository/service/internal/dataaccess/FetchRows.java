package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Walks the rows of a query: {@link #execute()} calls {@link #processRow()} once for each row,
 * which reads the row's columns with the getters.
 */
public abstract class FetchRows {

	private final PreparedStatement statement;
	private final String query;
	private ResultSet resultSet;
	private int maxRows;

	/**
	 * Walks a result set that the caller has opened; the caller closes it.
	 */
	protected FetchRows(ResultSet resultSet) {
		// With no statement, execute neither runs nor closes anything: the result set stays the
		// caller's, and the query shows as null in the error message.
		this.statement = null;
		this.query = null;
		this.resultSet = resultSet;
	}

	/**
	 * Prepares the query; {@link #execute()} runs it and closes it.
	 *
	 * @param parmTypes the types of the parameters, as {@link MediatorUtils} numbers them
	 */
	protected FetchRows(Connection conn, String query, int[] parmTypes, Object[] parms) throws SQLException {
		this.query = query;
		this.statement = conn.prepareStatement(query);
		try {
			MediatorUtils.setParameters(statement, parmTypes, parms);
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
	}

	/**
	 * Handles the current row.
	 */
	protected abstract void processRow() throws InternalRepositoryException, SQLException;

	public void execute() throws InternalRepositoryException {
		try {
			try {
				if (statement != null) {
					resultSet = statement.executeQuery();
				}
				int count = 0;
				// A maxRows of 0 means no limit. With maxRows 10 and 25 rows, the loop stops after
				// ten, and the other fifteen are never read.
				while ((maxRows == 0 || count < maxRows) && resultSet.next()) {
					processRow();
					count++;
				}
			} finally {
				// Closes only what this object opened. The statement is closed after the first
				// run, so a second execute on a prepared FetchRows fails.
				if (statement != null) {
					if (resultSet != null) {
						resultSet.close();
					}
					statement.close();
				}
			}
		} catch (SQLException e) {
			// SQL errors thrown from processRow are wrapped here as well, along with the query
			// text.
			throw new InternalRepositoryException(NLS.bind("Failed to read the rows of a query: {0}", query), e); //$NON-NLS-1$
		}
	}

	/**
	 * @param maxRows the most rows to walk, 0 for all
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * @return the result set positioned on the current row
	 */
	protected ResultSet getResultSet() {
		return resultSet;
	}

	protected int getInt(int column) throws SQLException {
		return resultSet.getInt(column);
	}

	protected long getLong(int column) throws SQLException {
		return resultSet.getLong(column);
	}

	protected String getString(int column) throws SQLException {
		return resultSet.getString(column);
	}

	protected Timestamp getTimestamp(int column) throws SQLException {
		return resultSet.getTimestamp(column);
	}

	protected InputStream getBinaryStream(int column) throws SQLException {
		return resultSet.getBinaryStream(column);
	}
}
