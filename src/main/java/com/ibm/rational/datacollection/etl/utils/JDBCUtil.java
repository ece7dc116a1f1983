package com.ibm.rational.datacollection.etl.utils;

import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.OutRow;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The JDBC work of the ETL: binding and running the statements the consumers prepare, values of
 * columns, and the bookkeeping table DCS_ETL_INFO of the warehouse, which holds the modified-since
 * time and the load type (F full, D delta) of each resource of a resource group, by the group's
 * URL, and the start of each run of a map group.
 */
public class JDBCUtil {

	private static final String ETL_INFO = "DCS_ETL_INFO"; //$NON-NLS-1$
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS"; //$NON-NLS-1$

	private JDBCUtil() {
	}

	public static List<String> getSelectedColumnsFromPreparedStatement(PreparedStatement ps) throws SQLException {
		List<String> columns = new ArrayList<String>();
		ResultSetMetaData metaData = ps.getMetaData();
		// getMetaData may return null when the driver cannot tell, which gives an empty list.
		for (int i = 1; metaData != null && i <= metaData.getColumnCount(); i++) {
			columns.add(metaData.getColumnLabel(i));
		}
		return columns;
	}

	/**
	 * Runs the statements as one batch; the rows they changed.
	 */
	public static int executeStatementBatch(Statement stmt, List<String> sqls, String name, Logger logger)
			throws SQLException {
		if (sqls == null || sqls.isEmpty()) {
			return 0;
		}
		for (String sql : sqls) {
			stmt.addBatch(sql);
		}
		int rows = 0;
		for (int count : stmt.executeBatch()) {
			// SUCCESS_NO_INFO (-2) and EXECUTE_FAILED (-3) count as 0. For example, counts {3, -2,
			// 1} give 4.
			rows += Math.max(count, 0);
		}
		if (logger != null) {
			logger.debug("The " + sqls.size() + " statements of " + name + " changed " + rows + " rows."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return rows;
	}

	public static void executePreparedBatch(PreparedStatement ps, String psStr) throws ETLException {
		try {
			ps.executeBatch();
		} catch (SQLException e) {
			throw new ETLException("JDBCUTIL_ERROR_EXECUTE", e, new Object[] { psStr }); //$NON-NLS-1$
		}
	}

	/**
	 * Inserts (psArray[0]: the id first when there is one, then the row's values) or updates
	 * (psArray[1]: the row's values, then its delivery keys' values, a nullable key's twice) the
	 * row; in a batch the row is added to it.
	 */
	public static void executeInsertOrUpdateOutRow(PreparedStatement[] psArray, OutRow outRow, boolean isInsert,
			Integer id, String[] psStrs, boolean isBatch) throws ETLException {
		// psArray[0] is the insert and psArray[1] is the update.
		PreparedStatement ps = psArray[isInsert ? 0 : 1];
		try {
			// Cleared so that no value of the previous row stays bound.
			ps.clearParameters();
			int index = 1;
			if (isInsert && id != null) {
				ps.setInt(index++, id.intValue());
			}
			for (Object value : outRow.getValues()) {
				index = bindValue(ps, index, value);
			}
			if (!isInsert) {
				// The update must have, after the SET values, one marker per delivery key in
				// column order, and two for a nullable key. For example, values a, b, c with b a
				// nullable key bind a, b, c, b, b to markers 1 to 5.
				for (int i = 0; i < outRow.getColumns().size(); i++) {
					ColumnMapping column = outRow.getColumns().get(i);
					if (column.isDeliveryKey()) {
						index = bindValue(ps, index, outRow.getValues().get(i));
						if (column.isNullable()) {
							index = bindValue(ps, index, outRow.getValues().get(i));
						}
					}
				}
			}
			// Batched rows run only when executePreparedBatch is called.
			if (isBatch) {
				ps.addBatch();
			} else {
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ETLException("JDBCUTIL_ERROR_EXECUTE", e, new Object[] { psStrs == null ? null : psStrs[isInsert ? 0 : 1] }); //$NON-NLS-1$
		}
	}

	/**
	 * Inserts a place holder: the id, the lookup values and, with the soft-deleted column, 0.
	 */
	public static void executeInsertPlaceholder(PreparedStatement ps, List<Object> values, Integer id, boolean softDeleted)
			throws ETLException {
		List<Object> all = new ArrayList<Object>();
		// The id goes first even when it is null; a null is bound with the parameter's own type.
		all.add(id);
		all.addAll(values);
		if (softDeleted) {
			all.add(Integer.valueOf(0));
		}
		try {
			bind(ps, all);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new ETLException("JDBCUTIL_ERROR_EXECUTE", e, new Object[] { all }); //$NON-NLS-1$
		}
	}

	/**
	 * Whether the delivery statement finds a row for the values; false without a statement.
	 */
	public static boolean isDeliveryKeyExisted(PreparedStatement ps, List<Object> values, String deliveryKey, String psStr)
			throws ETLException {
		// A row whose column is SQL NULL still counts as found, because query returns NO_VALUE for
		// it and null only when there is no row.
		return ps != null && query(ps, values, psStr) != null;
	}

	/**
	 * The column the delivery statement selects for the values, as the type and scale give it;
	 * null if there is no row.
	 */
	public static Object getSelectedColumnValueFromDeliveryKeys(PreparedStatement ps, List<Object> values, int sqlType,
			int scale, String psStr, String keys) throws ETLException {
		if (ps == null) {
			return null;
		}
		Object value = query(ps, values, psStr);
		// Both no row and a NULL column give null here.
		return value == NO_VALUE ? null : convert(value, sqlType, scale);
	}

	/**
	 * Tells a found row with a NULL column apart from no row at all.
	 */
	private static final Object NO_VALUE = new Object();

	private static Object query(PreparedStatement ps, List<Object> values, String psStr) throws ETLException {
		try {
			bind(ps, values);
			// Only the result set is closed; the statement stays open for the caller to reuse.
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Object value = rs.getObject(1);
				return value == null ? NO_VALUE : value;
			}
		} catch (SQLException e) {
			throw new ETLException("JDBCUTIL_ERROR_EXECUTE", e, new Object[] { psStr }); //$NON-NLS-1$
		}
	}

	private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
		ps.clearParameters();
		int index = 1;
		for (Object value : values) {
			index = bindValue(ps, index, value);
		}
	}

	/**
	 * Binds the value at the index, a list's members one after another; the next index.
	 */
	private static int bindValue(PreparedStatement ps, int index, Object value) throws SQLException {
		// A list fills consecutive markers. For example, [x, y] at index 3 binds 3 and 4 and
		// returns 5.
		if (value instanceof List) {
			for (Object member : (List<?>) value) {
				index = bindValue(ps, index, member);
			}
			return index;
		}
		if (value == null) {
			// setNull needs a type. The parameter's own type is asked for, and VARCHAR is used
			// when the driver cannot tell.
			int type = Types.VARCHAR;
			try {
				type = ps.getParameterMetaData().getParameterType(index);
			} catch (SQLException e) {
				// the driver does not tell: VARCHAR
			}
			ps.setNull(index, type);
		} else {
			ps.setObject(index, value);
		}
		return index + 1;
	}

	/**
	 * The text as a value of the SQL type: a number, a timestamp, else the text; an empty text is
	 * null for any type but characters.
	 */
	private static Object convert(Object value, int sqlType, int scale) {
		if (value == null) {
			return null;
		}
		String text = value.toString();
		switch (sqlType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			// Blank text is null. The fraction is cut off ("12.7" gives 12). Text that is not a
			// number throws NumberFormatException.
			return text.trim().length() == 0 ? null : (Object) Integer.valueOf(new BigDecimal(text.trim()).intValue());
		case Types.BIGINT:
			return text.trim().length() == 0 ? null : (Object) Long.valueOf(new BigDecimal(text.trim()).longValue());
		case Types.DECIMAL:
		case Types.NUMERIC:
			// Rounded half up to the scale: "1.005" at scale 2 gives 1.01.
			return text.trim().length() == 0 ? null : new BigDecimal(text.trim()).setScale(scale, RoundingMode.HALF_UP);
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return text.trim().length() == 0 ? null : (Object) Double.valueOf(text.trim());
		case Types.TIMESTAMP:
		case Types.DATE:
			// A Date or Timestamp is kept as it is.
			if (value instanceof Date) {
				return value;
			}
			Date date = DateUtil.parseDate(new StringBuilder(text));
			// Text that does not parse as a date is kept as text unless it is blank.
			return date == null ? (text.trim().length() == 0 ? null : text) : new Timestamp(date.getTime());
		default:
			// Character and other types keep the value, even empty text.
			return value;
		}
	}

	/**
	 * The column's default, as a value of its type.
	 */
	public static Object getDefaultValue(LookupColumnMapping column) {
		return convert(column.getDefaultValue(), column.getSQLType(), column.getScale());
	}

	/**
	 * The value of a column (or, with a predicate, of a lookup key whose parent column is
	 * keyColumn, if mapped) for the row: its local transform's, else its predicate's, else its
	 * default; as a value of the column's type.
	 */
	public static Object getRealValue(DBType type, ColumnMapping column, Transformation transformation,
			Map<String, InColumn> inColumnMap, ResourceGroup rg, Predicate predicate, ColumnMapping keyColumn,
			String startTime, Connection con, Logger logger) throws ETLException {
		String value;
		if (transformation != null && TransformType.LOCAL == transformation.getType()) {
			value = ETLExecutionUtil.getLocalTransformValue(transformation.getStatement(), inColumnMap,
					column.getPredicates(), transformation.getReferObjs(), rg, type, column, con, startTime, logger);
		} else {
			Predicate source = predicate;
			// Without a given predicate, the column's first predicate is the source.
			if (source == null && !column.getPredicates().isEmpty()) {
				source = column.getPredicates().get(0);
			}
			// This path needs a resource group.
			value = ModelUtil.getValueFromInColumnMap(source, inColumnMap, rg.getType());
		}
		// The default applies only to the column's own value, never to a lookup key.
		if (value == null && predicate == null) {
			value = column.getDefaultValue();
		}
		ColumnMapping target = predicate != null ? keyColumn : column;
		// A lookup key is converted by keyColumn's type. Without a target column the text stays
		// unconverted.
		return target == null ? value : convert(value, target.getSQLType(), target.getScale());
	}

	// ----- DCS_ETL_INFO

	private static synchronized void createETLInfo(Connection con) throws SQLException {
		try (ResultSet rs = con.getMetaData().getTables(null, null, ETL_INFO, null)) {
			if (rs.next()) {
				return;
			}
		}
		try (Statement stmt = con.createStatement()) {
			stmt.executeUpdate("CREATE TABLE " + ETL_INFO + " (RG_URL VARCHAR(1024) NOT NULL, RESOURCE_NAME VARCHAR(512) NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
					+ "MODIFIED_SINCE VARCHAR(30), LOAD_TYPE CHAR(1))"); //$NON-NLS-1$
		}
		// The DDL is committed when the connection does not commit by itself.
		if (!con.getAutoCommit()) {
			con.commit();
		}
	}

	/**
	 * The modified-since time and load type of the resource of the group URL; null if none is kept.
	 */
	public static String[] getResourceModifiedSince(Connection con, String url, String resource) throws ETLException {
		try {
			createETLInfo(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT MODIFIED_SINCE, LOAD_TYPE FROM " + ETL_INFO //$NON-NLS-1$
					+ " WHERE RG_URL = ? AND RESOURCE_NAME = ?")) { //$NON-NLS-1$
				ps.setString(1, url);
				ps.setString(2, resource);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
				}
			}
		} catch (SQLException e) {
			throw new ETLException("JDBCUTIL_ERROR_EXECUTE", e, new Object[] { ETL_INFO }); //$NON-NLS-1$
		}
	}

	public static String[] getResourceModifiedSince(Connection con, String url, DCSResource resource) throws ETLException {
		return getResourceModifiedSince(con, url, resource.getName());
	}

	/**
	 * Keeps the modified-since time and load type of the resource of the group URL (with
	 * keepLoadType, a load type already kept stays); whether it is kept.
	 */
	public static boolean updateResourceModifiedSince(Connection con, DBType type, String url, String resource,
			String modifiedSince, String loadType, boolean keepLoadType) {
		try {
			createETLInfo(con);
			int rows;
			// Update first and insert only when no row changed.
			try (PreparedStatement ps = con.prepareStatement("UPDATE " + ETL_INFO + " SET MODIFIED_SINCE = ?" //$NON-NLS-1$ //$NON-NLS-2$
					+ (keepLoadType ? "" : ", LOAD_TYPE = ?") + " WHERE RG_URL = ? AND RESOURCE_NAME = ?")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				int index = 1;
				ps.setString(index++, modifiedSince);
				if (!keepLoadType) {
					ps.setString(index++, loadType);
				}
				ps.setString(index++, url);
				ps.setString(index, resource);
				rows = ps.executeUpdate();
			}
			// The insert always writes loadType, so keepLoadType only protects the load type of a
			// row that already exists.
			if (rows == 0) {
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + ETL_INFO //$NON-NLS-1$
						+ " (RG_URL, RESOURCE_NAME, MODIFIED_SINCE, LOAD_TYPE) VALUES (?, ?, ?, ?)")) { //$NON-NLS-1$
					ps.setString(1, url);
					ps.setString(2, resource);
					ps.setString(3, modifiedSince);
					ps.setString(4, loadType);
					rows = ps.executeUpdate();
				}
			}
			if (!con.getAutoCommit()) {
				con.commit();
			}
			return rows > 0;
		} catch (SQLException e) {
			// A SQL error never propagates; callers learn of it only from false.
			return false;
		}
	}

	public static boolean updateResourceModifiedSince(Connection con, DBType type, String url, DCSResource resource,
			String modifiedSince, String loadType, boolean keepLoadType) {
		return updateResourceModifiedSince(con, type, url, resource.getName(), modifiedSince, loadType, keepLoadType);
	}

	/**
	 * Keeps the start of the task's run of the map group for the resource group, with its load
	 * type, under the map group's name.
	 */
	public static void updateETLInfo(DBType type, String jdbcStr, MapGroup mg, TaskStatus status, ResourceGroup rg,
			boolean fullLoad) throws ETLException {
		updateETLInfo(type, jdbcStr, mg, status, rg, fullLoad, ""); //$NON-NLS-1$
	}

	/**
	 * As the other form, under the map group's name with the suffix.
	 */
	public static void updateETLInfo(DBType type, String jdbcStr, MapGroup mg, TaskStatus status, ResourceGroup rg,
			boolean fullLoad, String suffix) throws ETLException {
		Connection con = ConnectionPool.createConnection(type, jdbcStr, false, null);
		try {
			// TIME_PATTERN gives 23 characters, which fits MODIFIED_SINCE VARCHAR(30).
			String start = new SimpleDateFormat(TIME_PATTERN).format(new Date(status.getStartTime()));
			// The map group's name (plus suffix) is kept as a resource name under the resource
			// group's URL.
			updateResourceModifiedSince(con, type, rg.getURL(), mg.getName() + suffix, start, fullLoad ? "F" : "D", false); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			ConnectionPool.closeConection(con);
		}
	}

	/**
	 * The latest modified-since time kept for the named resources, or null.
	 */
	public static String getDCSLastModifiedSince(Connection con, List<Object> resources) throws ETLException {
		// MAX compares the VARCHAR as text. That matches time order only while every value uses
		// the same zero-padded pattern.
		StringBuilder sql = new StringBuilder("SELECT MAX(MODIFIED_SINCE) FROM ").append(ETL_INFO).append(" WHERE RESOURCE_NAME IN ("); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < resources.size(); i++) {
			// One marker per resource: three give IN (?, ?, ?).
			sql.append(i == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			createETLInfo(con);
			try (PreparedStatement ps = con.prepareStatement(sql.append(')').toString())) {
				for (int i = 0; i < resources.size(); i++) {
					// String.valueOf binds a null name as the text "null".
					ps.setString(i + 1, String.valueOf(resources.get(i)));
				}
				try (ResultSet rs = ps.executeQuery()) {
					// MAX over no matching rows gives one row with NULL, so null.
					return rs.next() ? rs.getString(1) : null;
				}
			}
		} catch (SQLException e) {
			throw new ETLException("JDBCUTIL_ERROR_EXECUTE", e, new Object[] { sql }); //$NON-NLS-1$
		}
	}

	// ----- dates of the warehouse

	/**
	 * The id of the day of a time: yyyyMMdd.
	 */
	public static String getETLDateID(Connection con, DBType type, String time) {
		// A null time is parsed as empty text. Text that does not parse gives a null id.
		Date date = DateUtil.parseDate(new StringBuilder(time == null ? "" : time)); //$NON-NLS-1$
		return date == null ? null : new SimpleDateFormat("yyyyMMdd").format(date); //$NON-NLS-1$
	}

	/**
	 * The id of the day that stands for no end.
	 */
	public static String getEndDateID(Connection con, DBType type) {
		// The same eight digits whatever the connection or type.
		return "99991231"; //$NON-NLS-1$
	}

	/**
	 * Today, without its time.
	 */
	public static String getTruncateDate(Connection con) {
		return DateUtil.getCurrentDate("yyyy-MM-dd"); //$NON-NLS-1$
	}

	/**
	 * No table has a replace process here: the warehouse tables are written in place.
	 */
	public static void executeReplaceProcess(Connection con, DBType type, String table) throws ETLException {
		// Always throws.
		throw new ETLException("JDBCUTIL_ERROR_REPLACE_UNAVAILABLE", new Object[] { table }); //$NON-NLS-1$
	}
}
