package com.ibm.team.datawarehouse.service.internal.validation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * The checks of the validation snapshot, over the tables of the ODS schema. A rule (see
 * resources/validation.map) names, for a link name: the source table with its key, id and URL
 * columns, the same of the target table, and the link table with its source and target key
 * columns; a twelfth field names the link table's column holding the link name, and a leading
 * thirteenth labels the rule in the log.
 */
public class ValidationUtil {

	/**
	 * Whether the rule's tables and columns exist in the ODS schema; each missing one is logged.
	 */
	public static boolean validateMapping(Connection con, String odsSchema, String sourceTable, String sourceKey, String sourceId, String sourceUrl, String targetTable, String targetKey,
			String targetId, String targetUrl, String linkTable, String linkSource, String linkTarget, Log log) throws SQLException {
		// Passes no link-name column; hasColumns skips nulls.
		return validateMapping(con, odsSchema, sourceTable, sourceKey, sourceId, sourceUrl, targetTable, targetKey, targetId, targetUrl, linkTable, linkSource, linkTarget, null, log);
	}

	public static boolean validateMapping(Connection con, String odsSchema, String sourceTable, String sourceKey, String sourceId, String sourceUrl, String targetTable, String targetKey,
			String targetId, String targetUrl, String linkTable, String linkSource, String linkTarget, String linkName, Log log) throws SQLException {
		// & instead of && checks all three tables, so every missing table or column is logged in
		// one pass.
		boolean valid = hasColumns(con, odsSchema, sourceTable, log, sourceKey, sourceId, sourceUrl);
		valid &= hasColumns(con, odsSchema, targetTable, log, targetKey, targetId, targetUrl);
		return valid & hasColumns(con, odsSchema, linkTable, log, linkSource, linkTarget, linkName);
	}

	/**
	 * Whether the link's source and target rows are found, by id or by URL, and a row of the link
	 * table joins their keys; a failure is logged.
	 */
	public static boolean validateLink(Connection con, String odsSchema, String sourceTable, String sourceKey, String sourceId, String sourceUrl, String targetTable, String targetKey,
			String targetId, String targetUrl, String linkTable, String linkSource, String linkTarget, String name, String sourceUuid, String sourceURI, String targetUuid,
			String targetURI, Log log, Timestamp lastModified) throws SQLException {
		// No link-name column and no label.
		return validateLink(con, odsSchema, sourceTable, sourceKey, sourceId, sourceUrl, targetTable, targetKey, targetId, targetUrl, linkTable, linkSource, linkTarget, null, null, name,
				sourceUuid, sourceURI, targetUuid, targetURI, log, lastModified);
	}

	public static boolean validateLink(Connection con, String odsSchema, String sourceTable, String sourceKey, String sourceId, String sourceUrl, String targetTable, String targetKey,
			String targetId, String targetUrl, String linkTable, String linkSource, String linkTarget, String linkName, String name, String sourceUuid, String sourceURI,
			String targetUuid, String targetURI, Log log, Timestamp lastModified) throws SQLException {
		// No label; the log then names the link by name alone.
		return validateLink(con, odsSchema, sourceTable, sourceKey, sourceId, sourceUrl, targetTable, targetKey, targetId, targetUrl, linkTable, linkSource, linkTarget, linkName, null, name,
				sourceUuid, sourceURI, targetUuid, targetURI, log, lastModified);
	}

	/**
	 * @param label the rule's label in the log, or null
	 */
	public static boolean validateLink(Connection con, String odsSchema, String sourceTable, String sourceKey, String sourceId, String sourceUrl, String targetTable, String targetKey,
			String targetId, String targetUrl, String linkTable, String linkSource, String linkTarget, String linkName, String label, String name, String sourceUuid,
			String sourceURI, String targetUuid, String targetURI, Log log, Timestamp lastModified) throws SQLException {
		// With a label, the log shows "label (name)"; otherwise it shows the name.
		String link = (label == null ? name : label + " (" + name + ')') + " from " + sourceURI + " to " + targetURI + ", modified " + lastModified; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Object source = findKey(con, odsSchema, sourceTable, sourceKey, sourceId, sourceUrl, sourceUuid, sourceURI);
		if (source == null) {
			log.warn("Link " + link + ": its source is not in " + odsSchema + '.' + sourceTable); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		Object target = findKey(con, odsSchema, targetTable, targetKey, targetId, targetUrl, targetUuid, targetURI);
		if (target == null) {
			log.warn("Link " + link + ": its target is not in " + odsSchema + '.' + targetTable); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		// The link-name condition is added only when that column is given, and then its
		// placeholder is the third and takes name.
		String sql = "SELECT COUNT(*) FROM " + odsSchema + '.' + linkTable + " WHERE " + linkSource + " = ? AND " + linkTarget + " = ?" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ (linkName == null ? "" : " AND " + linkName + " = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PreparedStatement statement = con.prepareStatement(sql);
		try {
			statement.setObject(1, source);
			statement.setObject(2, target);
			if (linkName != null) {
				statement.setString(3, name);
			}
			ResultSet rs = statement.executeQuery();
			// COUNT(*) yields one row. The link passes when that count is above zero.
			if (rs.next() && rs.getLong(1) > 0) {
				return true;
			}
		} finally {
			statement.close();
		}
		log.warn("Link " + link + ": no row of " + odsSchema + '.' + linkTable + " joins its ends"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return false;
	}

	/**
	 * The key of the row whose id column holds the id, or whose URL column holds the URI.
	 */
	private static Object findKey(Connection con, String odsSchema, String table, String keyColumn, String idColumn, String urlColumn, String id, String uri) throws SQLException {
		// Only the first row's key is used. A null id or URI matches nothing in SQL, so the lookup
		// then rests on the other value.
		PreparedStatement statement = con.prepareStatement("SELECT " + keyColumn + " FROM " + odsSchema + '.' + table + " WHERE " + idColumn + " = ? OR " + urlColumn + " = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		try {
			statement.setString(1, id);
			statement.setString(2, uri);
			ResultSet rs = statement.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			statement.close();
		}
	}

	/**
	 * Whether the table has the columns (null ones are not checked), names compared in any case.
	 */
	private static boolean hasColumns(Connection con, String schema, String table, Log log, String... columns) throws SQLException {
		Set<String> existing = new HashSet<String>();
		// The schema and table are looked up in upper case, for databases that store unquoted
		// names that way. Locale.ROOT keeps case mapping the same in every locale.
		ResultSet rs = con.getMetaData().getColumns(null, schema.toUpperCase(Locale.ROOT), table.toUpperCase(Locale.ROOT), null);
		try {
			while (rs.next()) {
				existing.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT)); //$NON-NLS-1$
			}
		} finally {
			rs.close();
		}
		// A table with no columns found counts as missing.
		if (existing.isEmpty()) {
			log.error("Invalid mapping: no table " + schema + '.' + table); //$NON-NLS-1$
			return false;
		}
		boolean valid = true;
		for (String column : columns) {
			// Null columns are optional parts of a rule and are not checked.
			if (column != null && !existing.contains(column.toUpperCase(Locale.ROOT))) {
				log.error("Invalid mapping: no column " + column + " in " + schema + '.' + table); //$NON-NLS-1$ //$NON-NLS-2$
				valid = false;
			}
		}
		return valid;
	}
}
