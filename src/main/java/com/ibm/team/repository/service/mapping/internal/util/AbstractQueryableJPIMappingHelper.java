package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Works on the URLs stored in the URL columns of the item tables, one column at a time, for the
 * queryable URL mappings: the table of JPI to URL mappings that queries on URLs join to find
 * items by the URLs they are reached by now.
 */
public abstract class AbstractQueryableJPIMappingHelper {

	/**
	 * @return whether the helper works on the columns that hold hashes of URLs, rather than on
	 *         the columns that hold URLs
	 */
	public abstract boolean isHelperForHashURLs();

	/**
	 * Works on one URL column of an item table.
	 * 
	 * @param tableName the qualified name of the table
	 * @param columnName the name of the column
	 */
	public abstract void execute(Connection connection, MediatorDependencies dependencies, String tableName, String columnName)
			throws TeamRepositoryException;

	/**
	 * @return the number of rows changed
	 */
	protected static int executeUpdate(Connection connection, String sql, List<String> parameters) throws TeamRepositoryException {
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// JDBC parameters count from 1, so list entry i goes to parameter i + 1. The list
				// must have one entry for each '?' in the SQL, in order.
				for (int i = 0; i < parameters.size(); i++) {
					ps.setString(i + 1, parameters.get(i));
				}
				return ps.executeUpdate();
			} finally {
				// The statement is closed whether or not the update throws.
				ps.close();
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to update the queryable URL mappings: {0}", sql), e); //$NON-NLS-1$
		}
	}

	/**
	 * @return the pattern of LIKE that matches the strings starting with the prefix, with '!' as
	 *         the escape character
	 */
	protected static String startsWithPattern(String prefix) {
		StringBuilder sb = new StringBuilder(prefix.length() + 8);
		for (int i = 0; i < prefix.length(); i++) {
			char c = prefix.charAt(i);
			// The LIKE wildcards and the escape character itself are escaped, so the prefix
			// matches literally. For example, "50%_a" becomes "50!%!_a%".
			if (c == '%' || c == '_' || c == '!') {
				sb.append('!');
			}
			sb.append(c);
		}
		// The trailing '%' matches any rest. An empty prefix gives "%", which matches every
		// non-null value.
		return sb.append('%').toString();
	}
}
