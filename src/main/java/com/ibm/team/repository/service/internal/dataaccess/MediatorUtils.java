package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helpers of the mediator services: reading rows of a query, and reducing an item to the
 * properties asked for. Parameters and columns are typed with the TYPE_ numbers.
 */
public final class MediatorUtils {

	/**
	 * The TYPE_ numbers pick the JDBC setter in setParameters and the getter in readColumn; any
	 * other number is refused.
	 */
	public static final int TYPE_INT = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_LONG = 2;
	public static final int TYPE_TIMESTAMP = 3;

	/**
	 * The SQL state of a statement that creates an object that already exists.
	 */
	private static final String ALREADY_EXISTS = "X0Y32"; //$NON-NLS-1$

	private MediatorUtils() {
	}

	/**
	 * Runs the statements that create tables and indexes, in order; if one finds its object
	 * created already, at the same time by another transaction, the rest are not run.
	 */
	public static void createTables(Connection connection, String... ddl) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			// A statement failing with any other SQL state is rethrown. The statements already run
			// are not undone here.
			for (String sql : ddl) {
				statement.execute(sql);
			}
		} catch (SQLException e) {
			// created at the same time by another transaction
			if (!ALREADY_EXISTS.equals(e.getSQLState())) {
				throw e;
			}
		} finally {
			// The statement is closed on every path, including the rethrow.
			statement.close();
		}
	}

	/**
	 * Sets the parameters of a statement; a null value is set as an SQL NULL of its type.
	 */
	static void setParameters(PreparedStatement ps, int[] parmTypes, Object[] parms) throws SQLException {
		for (int i = 0; i < parms.length; i++) {
			Object value = parms[i];
			// Without types, every parameter is bound as a string. Given types must be at least as
			// many as the parameters.
			int type = parmTypes == null ? TYPE_STRING : parmTypes[i];
			switch (type) {
			case TYPE_INT:
				if (value == null) {
					ps.setNull(i + 1, Types.INTEGER);
				} else {
					// Any Number is accepted; intValue narrows it, so a long beyond the int range
					// wraps.
					ps.setInt(i + 1, ((Number) value).intValue());
				}
				break;
			case TYPE_LONG:
				if (value == null) {
					ps.setNull(i + 1, Types.BIGINT);
				} else {
					ps.setLong(i + 1, ((Number) value).longValue());
				}
				break;
			case TYPE_TIMESTAMP:
				if (value == null) {
					ps.setNull(i + 1, Types.TIMESTAMP);
				} else {
					// The value must be a Timestamp; a plain Date fails the cast.
					ps.setTimestamp(i + 1, (Timestamp) value);
				}
				break;
			case TYPE_STRING:
				if (value == null) {
					ps.setNull(i + 1, Types.VARCHAR);
				} else {
					// Any other non-null object is bound as its toString.
					ps.setString(i + 1, value.toString());
				}
				break;
			default:
				throw new SQLException(NLS.bind("Unknown parameter type {0}", Integer.valueOf(type))); //$NON-NLS-1$
			}
		}
	}

	static Object readColumn(ResultSet rs, int column, int type) throws SQLException {
		switch (type) {
		case TYPE_INT: {
			int value = rs.getInt(column);
			// getInt gives 0 for SQL NULL; wasNull tells the two apart, so a NULL reads as null.
			return rs.wasNull() ? null : Integer.valueOf(value);
		}
		case TYPE_LONG: {
			long value = rs.getLong(column);
			return rs.wasNull() ? null : Long.valueOf(value);
		}
		case TYPE_TIMESTAMP:
			// getTimestamp and getString already give null for SQL NULL.
			return rs.getTimestamp(column);
		case TYPE_STRING:
			return rs.getString(column);
		default:
			throw new SQLException(NLS.bind("Unknown column type {0}", Integer.valueOf(type))); //$NON-NLS-1$
		}
	}

	/**
	 * Runs a query and reads its rows.
	 *
	 * @param resultTypes the types of the columns to read, the first columns of the query
	 * @param maxRows the most rows to read, 0 for all
	 * @return the rows, each an Object[] of the columns read
	 */
	public static List<Object[]> fetchData(Connection conn, String query, int[] parmTypes, Object[] parms, final int[] resultTypes, int maxRows) throws InternalRepositoryException {
		// The anonymous FetchRows fills this list while execute reads the rows.
		final List<Object[]> rows = new ArrayList<Object[]>();
		FetchRows fetcher;
		try {
			fetcher = new FetchRows(conn, query, parmTypes, parms) {
				@Override
				protected void processRow() throws SQLException {
					Object[] row = new Object[resultTypes.length];
					for (int i = 0; i < resultTypes.length; i++) {
						// Only columns 1 to resultTypes.length are read; any further columns of
						// the query are ignored.
						row[i] = readColumn(getResultSet(), i + 1, resultTypes[i]);
					}
					rows.add(row);
				}
			};
		} catch (SQLException e) {
			// Only the SQLException of the constructor is wrapped here.
			throw new InternalRepositoryException(NLS.bind("Failed to prepare the query: {0}", query), e); //$NON-NLS-1$
		}
		// 0 or a negative value leaves the number of rows unbounded.
		if (maxRows > 0) {
			fetcher.setMaxRows(maxRows);
		}
		fetcher.execute();
		return rows;
	}

	/**
	 * @param properties the names of the features to keep
	 * @return a copy of the item with only the given features and its ids; the copy is marked as
	 *         not complete
	 */
	public static Item reduceItemToRequestedProperties(Item item, String[] properties) {
		// With null, the item itself comes back, not a copy, and its complete flag is unchanged.
		if (properties == null) {
			return item;
		}
		Set<String> keep = new HashSet<String>(Arrays.asList(properties));
		RepositoryPackage p = RepositoryPackage.eINSTANCE;
		// The caller's item is never changed; features are unset on the copy only.
		Item copy = (Item) EcoreUtil.copy((EObject) item);
		for (EStructuralFeature feature : copy.eClass().getEAllStructuralFeatures()) {
			// The item and state ids and transient features are always kept. An empty properties
			// array keeps only these.
			if (feature == p.getItemHandle_ItemId() || feature == p.getItemHandle_StateId() || feature.isTransient() || keep.contains(feature.getName())) {
				continue;
			}
			copy.eUnset(feature);
		}
		// The copy is marked as partial so it is not taken for a full state.
		copy.eSet(p.getItem_Complete(), Boolean.FALSE);
		return copy;
	}
}
