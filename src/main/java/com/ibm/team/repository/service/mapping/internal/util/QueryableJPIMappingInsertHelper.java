package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adds to the queryable mappings a mapping for each URL stored in a URL column that has none
 * yet: its JPI (the hash of the URL where the provider hashes URLs, else the URL) mapped to the
 * URL itself, until a server rename maps it to another URL. URL-to-URL mappings map the URL as
 * it is to itself. Given JPI prefixes, only the URLs that start with one of them are mapped.
 */
public class QueryableJPIMappingInsertHelper extends AbstractQueryableJPIMappingHelper {

	private final IDbProvider provider;
	private final String mappingTable;
	private final String jpiColumn;
	private final String urlColumn;
	private final boolean urlToUrl;
	private final List<String> jpiPrefixes;

	/**
	 * @param urlToUrl whether to add URL-to-URL mappings
	 */
	public QueryableJPIMappingInsertHelper(IDbProvider provider, String mappingTable, String jpiColumn, String urlColumn, boolean urlToUrl) {
		// Without prefixes, every URL of the column is mapped.
		this(provider, mappingTable, jpiColumn, urlColumn, urlToUrl, Collections.<String> emptyList());
	}

	/**
	 * @param newJPIMappings the JPI prefixes of new mappings: only URLs starting with one of them
	 *            are mapped
	 */
	public QueryableJPIMappingInsertHelper(IDbProvider provider, String mappingTable, String jpiColumn, String urlColumn, String[] newJPIMappings) {
		// These mappings are never URL-to-URL, so their JPI is the provider's hash expression of
		// the URL.
		this(provider, mappingTable, jpiColumn, urlColumn, false, Arrays.asList(newJPIMappings));
	}

	private QueryableJPIMappingInsertHelper(IDbProvider provider, String mappingTable, String jpiColumn, String urlColumn, boolean urlToUrl,
			List<String> jpiPrefixes) {
		this.provider = provider;
		this.mappingTable = mappingTable;
		this.jpiColumn = jpiColumn;
		this.urlColumn = urlColumn;
		this.urlToUrl = urlToUrl;
		this.jpiPrefixes = jpiPrefixes;
	}

	@Override
	public boolean isHelperForHashURLs() {
		return false;
	}

	@Override
	public void execute(Connection connection, MediatorDependencies dependencies, String tableName, String columnName) throws TeamRepositoryException {
		String value = "T." + columnName; //$NON-NLS-1$
		// The JPI is the column value itself for URL-to-URL mappings, else the provider's hash
		// expression of it. The same expression keys the NOT EXISTS below.
		String jpi = urlToUrl ? value : provider.getSqlConvertToHash(value, true);
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(mappingTable).append(" (").append(jpiColumn).append(", ").append(urlColumn).append(") "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		sql.append("SELECT DISTINCT ").append(jpi).append(", ").append(value).append(" FROM ").append(tableName).append(" T"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		sql.append(" WHERE ").append(value).append(" IS NOT NULL"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> parameters = new ArrayList<String>();
		// Each prefix adds one LIKE joined by OR, with its pattern as a parameter. Prefixes a and
		// b give (T.c LIKE ? ESCAPE '!' OR T.c LIKE ? ESCAPE '!') with 'a%' and 'b%'.
		if (!jpiPrefixes.isEmpty()) {
			sql.append(" AND ("); //$NON-NLS-1$
			for (int i = 0; i < jpiPrefixes.size(); i++) {
				if (i > 0) {
					sql.append(" OR "); //$NON-NLS-1$
				}
				sql.append(value).append(" LIKE ? ESCAPE '!'"); //$NON-NLS-1$
				// Patterns are added in the order of their '?', as executeUpdate binds them.
				parameters.add(startsWithPattern(jpiPrefixes.get(i)));
			}
			sql.append(')');
		}
		// Only URLs whose JPI has no mapping yet are inserted, so running this again for the same
		// column adds nothing.
		sql.append(" AND NOT EXISTS (SELECT 1 FROM ").append(mappingTable).append(" M WHERE M.").append(jpiColumn).append(" = ").append(jpi); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sql.append(')');
		executeUpdate(connection, sql.toString(), parameters);
	}
}
