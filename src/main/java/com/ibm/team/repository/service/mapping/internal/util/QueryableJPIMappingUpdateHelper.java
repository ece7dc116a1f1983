package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies the URL changes of one mapping event to the queryable URL mappings, in the order of
 * the event: each mapped URL starting with the old URL of a change then starts with its new URL
 * instead.
 */
public class QueryableJPIMappingUpdateHelper {

	private final IDbProvider provider;
	private final String urlChangesTable;
	private final String oldURLColumn;
	private final String newURLColumn;
	private final String parentKeyColumn;
	private final String positionColumn;
	private final String mappingEventId;

	/**
	 * @param dependencies the mediator dependencies, of the same provider; the statements are
	 *            built for the provider
	 * @param urlChangesTable the qualified name of the table of the URL changes of mapping events
	 * @param parentKeyColumn the column of the URL changes that holds the id of their event
	 * @param positionColumn the column that holds the position of a change in its event
	 */
	public QueryableJPIMappingUpdateHelper(IDbProvider provider, MediatorDependencies dependencies, String urlChangesTable, String oldURLColumn,
			String newURLColumn, String parentKeyColumn, String positionColumn, String mappingEventId) {
		this.provider = provider;
		this.urlChangesTable = urlChangesTable;
		this.oldURLColumn = oldURLColumn;
		this.newURLColumn = newURLColumn;
		this.parentKeyColumn = parentKeyColumn;
		this.positionColumn = positionColumn;
		this.mappingEventId = mappingEventId;
	}

	/**
	 * Reads the URL changes of the event and queues one update of the mappings for each.
	 */
	public void execute(IRowReceiver rowReceiver, Connection connection) throws TeamRepositoryException {
		String sql = "SELECT " + oldURLColumn + ", " + newURLColumn + " FROM " + urlChangesTable //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " WHERE " + parentKeyColumn + " = ? ORDER BY " + positionColumn; //$NON-NLS-1$ //$NON-NLS-2$
		// All changes are read and the statement closed before any update is queued.
		List<String[]> changes = new ArrayList<String[]>();
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				ps.setString(1, mappingEventId);
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						changes.add(new String[] { rs.getString(1), rs.getString(2) });
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to read the URL changes of the mapping event {0}", mappingEventId), e); //$NON-NLS-1$
		}
		for (String[] change : changes) {
			// Each change is queued as its own update, in the order read.
			rowReceiver.receiveUpdate(new MappedURLUpdate(change[0], change[1]), 0, false);
		}
	}

	/**
	 * The update of the mapped URLs that start with the old URL of a change.
	 */
	private class MappedURLUpdate implements IRow {

		private final String oldURL;
		private final String newURL;

		MappedURLUpdate(String oldURL, String newURL) {
			this.oldURL = oldURL;
			this.newURL = newURL;
		}

		public String getStatement() {
			// The URL becomes newURL followed by the rest of the old URL after oldURL. SQL
			// substring positions start at 1.
			return "UPDATE {REPOSITORY.JPI_MAPPING} SET {URL} = ? " + provider.getConcatOperator() + ' ' //$NON-NLS-1$
					+ provider.getSubstringOperator() + "({URL}, ?) WHERE {URL} LIKE ? ESCAPE '!'"; //$NON-NLS-1$
		}

		public void setParameters(PreparedStatement ps, IDbProvider dbProvider) throws SQLException {
			ps.setString(1, newURL);
			ps.setInt(2, oldURL.length() + 1);
			// The pattern matches URLs that start with oldURL taken literally. The length above
			// counts oldURL unescaped, as it stands in the column.
			ps.setString(3, AbstractQueryableJPIMappingHelper.startsWithPattern(oldURL));
		}

		public IItemHandle getItemHandle() {
			return null;
		}
	}
}
