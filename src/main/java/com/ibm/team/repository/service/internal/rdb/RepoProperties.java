/*
 * Reads and writes string values by key with prepared statements on the one connection held from
 * construction. Every SQL text writes its table and column names in braces and passes through the
 * query rewriter before it is prepared. The query helper gathers the first column of each result
 * row into a list, the update helper returns the count of changed rows, and both turn an
 * SQLException into an InternalRepositoryException.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The named values of the table JAZZ.PROPERTIES, read and written on a connection of the current
 * transaction. The rewriter must know the JAZZ schema.
 */
public class RepoProperties {

	private final RepositoryQueryRewriter queryRewriter;
	private final Connection connection;

	public RepoProperties(RepositoryQueryRewriter queryRewriter, Connection connection) {
		this.queryRewriter = queryRewriter;
		this.connection = connection;
	}

	/**
	 * @return the value of the key, or the default if it has none
	 */
	public String get(String key, String defaultValue) throws InternalRepositoryException {
		List<String> values = query("SELECT {PROP_VALUE} FROM {JAZZ.PROPERTIES} WHERE {PROP_KEY} = ?", key); //$NON-NLS-1$
		// A missing row and a row whose value is SQL NULL both give the default; with several
		// matching rows, the first one returned wins.
		return values.isEmpty() || values.get(0) == null ? defaultValue : values.get(0);
	}

	public void put(String key, String value) throws InternalRepositoryException {
		// Updates first and inserts only when no row matched; for a new key the update changes 0
		// rows, so the insert adds the key with its value.
		if (update("UPDATE {JAZZ.PROPERTIES} SET {PROP_VALUE} = ? WHERE {PROP_KEY} = ?", value, key) == 0) { //$NON-NLS-1$
			update("INSERT INTO {JAZZ.PROPERTIES} ({PROP_KEY}, {PROP_VALUE}) VALUES (?, ?)", key, value); //$NON-NLS-1$
		}
	}

	public void remove(String key) throws InternalRepositoryException {
		update("DELETE FROM {JAZZ.PROPERTIES} WHERE {PROP_KEY} = ?", key); //$NON-NLS-1$
	}

	public List<String> getKeyNames() throws InternalRepositoryException {
		return query("SELECT {PROP_KEY} FROM {JAZZ.PROPERTIES}"); //$NON-NLS-1$
	}

	private List<String> query(String sql, String... args) throws InternalRepositoryException {
		try (PreparedStatement ps = connection.prepareStatement(queryRewriter.rewriteQuery(sql))) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameter indexes start at 1, so args[0] binds the first question mark.
				ps.setString(i + 1, args[i]);
			}
			List<String> values = new ArrayList<String>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getString(1));
				}
			}
			return values;
		} catch (SQLException e) {
			throw new InternalRepositoryException("Failed to read JAZZ.PROPERTIES", e); //$NON-NLS-1$
		}
	}

	private int update(String sql, String... args) throws InternalRepositoryException {
		try (PreparedStatement ps = connection.prepareStatement(queryRewriter.rewriteQuery(sql))) {
			for (int i = 0; i < args.length; i++) {
				ps.setString(i + 1, args[i]);
			}
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new InternalRepositoryException("Failed to write JAZZ.PROPERTIES", e); //$NON-NLS-1$
		}
	}
}
