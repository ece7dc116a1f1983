package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.util.Collections;

/**
 * Brings the URL hashes in the hash columns of the item tables up to date with the queryable
 * mappings: a hash of a JPI becomes the hash of the URL the JPI is mapped to (the least, if it is mapped
 * to several). Used only where the
 * provider hashes URLs.
 */
public class QueryableItemURLUpdateHelper extends AbstractQueryableJPIMappingHelper {

	private final MediatorDependencies dependencies;
	private final String mappingTable;
	private final String jpiColumn;
	private final String urlColumn;

	public QueryableItemURLUpdateHelper(MediatorDependencies dependencies, String mappingTable, String jpiColumn, String urlColumn) {
		this.dependencies = dependencies;
		this.mappingTable = mappingTable;
		this.jpiColumn = jpiColumn;
		this.urlColumn = urlColumn;
	}

	@Override
	public boolean isHelperForHashURLs() {
		return true;
	}

	@Override
	public void execute(Connection connection, MediatorDependencies mediatorDependencies, String tableName, String columnName) throws TeamRepositoryException {
		// The provider comes from the dependencies given to the constructor, not from those passed
		// to execute.
		IDbProvider provider = dependencies.getDbProvider();
		// T is the item table and M the mapping table.
		String value = "T." + columnName; //$NON-NLS-1$
		String urlHash = provider.getSqlConvertToHash("M." + urlColumn, false); //$NON-NLS-1$
		String match = " FROM " + mappingTable + " M WHERE M." + jpiColumn + " = " + value; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A row changes only if its hash is a JPI with at least one mapped URL whose hash differs.
		// It then gets the least hash of those URLs. The EXISTS keeps MIN from setting rows that
		// have no mapping to null.
		String sql = "UPDATE " + tableName + " T SET " + columnName + " = (SELECT MIN(" + urlHash + ')' + match + ')' //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " WHERE EXISTS (SELECT 1" + match + " AND " + urlHash + " <> " + value + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		executeUpdate(connection, sql, Collections.<String> emptyList());
	}
}
