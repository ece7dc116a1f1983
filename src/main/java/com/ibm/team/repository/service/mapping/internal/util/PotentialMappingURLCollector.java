package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects the URLs stored in the repository that a server rename might have to map: the
 * distinct values of the URL columns of the item tables, and the URIs of the links between
 * items, except those starting with one of the prefixes to ignore. Each URL is collected once.
 */
public class PotentialMappingURLCollector extends AbstractQueryableJPIMappingHelper {

	/** The schema of the tables of the links component. */
	private static final String LINKS_SCHEMA = "LINKS"; //$NON-NLS-1$

	private final Collection<String> ignorePrefixes;
	private final String urlDescription;
	/**
	 * Keyed by URL, so each URL is kept once across all the columns this instance collects.
	 * Insertion order is the order getCollectedUrls returns.
	 */
	private final Map<String, URLInfo> collected = new LinkedHashMap<String, URLInfo>();

	/**
	 * @param urlDescription the description given to each URL collected
	 */
	public PotentialMappingURLCollector(MediatorDependencies dependencies, Collection<String> ignorePrefixes, String urlDescription) {
		this.ignorePrefixes = ignorePrefixes;
		this.urlDescription = urlDescription;
	}

	@Override
	public boolean isHelperForHashURLs() {
		return false;
	}

	@Override
	public void execute(Connection connection, MediatorDependencies dependencies, String tableName, String columnName) throws TeamRepositoryException {
		collect(connection, tableName, columnName);
	}

	/**
	 * Collects the URIs of the links between items: the values of the URI columns of the tables
	 * of the links component, if the repository has that component.
	 */
	public void executeForAuditableLinks(Connection connection, MediatorDependencies dependencies) throws TeamRepositoryException {
		// All the columns are read and the metadata result set closed before any query of them
		// runs.
		List<String[]> uriColumns = new ArrayList<String[]>();
		try {
			// Every column of every table in the LINKS schema is read. If the repository has no
			// tables there, no rows come and nothing is collected.
			ResultSet rs = connection.getMetaData().getColumns(null, LINKS_SCHEMA, "%", "%"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME"); //$NON-NLS-1$
					// Locale.ENGLISH keeps the upper-casing independent of the default locale,
					// where Turkish, for example, would upper-case 'i' to a dotted capital and
					// miss "URI".
					String upper = column.toUpperCase(Locale.ENGLISH);
					if (upper.endsWith("URI") || upper.endsWith("URL")) { //$NON-NLS-1$ //$NON-NLS-2$
						// The table is qualified with its schema, so collect can query it as it
						// is.
						uriColumns.add(new String[] { LINKS_SCHEMA + '.' + rs.getString("TABLE_NAME"), column }); //$NON-NLS-1$
					}
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException("Failed to read the columns of the links component", e); //$NON-NLS-1$
		}
		for (String[] column : uriColumns) {
			collect(connection, column[0], column[1]);
		}
	}

	/**
	 * @return the URLs collected, in the order they were found
	 */
	public List<URLInfo> getCollectedUrls() {
		// Returns a copy, so collecting more later does not change a list already returned.
		return new ArrayList<URLInfo>(collected.values());
	}

	private void collect(Connection connection, String tableName, String columnName) throws TeamRepositoryException {
		// DISTINCT and IS NOT NULL give each non-null value once per column. The map drops values
		// already found in earlier columns.
		String sql = "SELECT DISTINCT " + columnName + " FROM " + tableName + " WHERE " + columnName + " IS NOT NULL"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						String url = rs.getString(1);
						// A URL already collected keeps the entry made when it was first found.
						if (!isIgnored(url) && !collected.containsKey(url)) {
							collected.put(url, new URLInfo(url, urlDescription));
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to read the URLs of {0}.{1}", tableName, columnName), e); //$NON-NLS-1$
		}
	}

	private boolean isIgnored(String url) {
		for (String prefix : ignorePrefixes) {
			// Any one matching prefix ignores the URL. An empty prefix ignores every URL.
			if (url.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
