/*
 * As a Callable, call first picks the target tables and prepares every statement on the
 * connection. It then drains the storage one resource row at a time until the end is reported or
 * cancel is called, and closes its statements in every case. Each input row goes to each target
 * table in target order unless that table's filters drop it. With isBatch, the gathered writes are
 * flushed after each resource row and once more at the end. indexMap is shared with other
 * consumers; every other map here belongs to this consumer and is filled in prepare before any row
 * is read.
 */
package com.ibm.rational.datacollection.etl.consumer;

import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Takes the resource rows of a resource from the storage and writes each row into the resource's
 * tables of the map group through ETLExecutionUtil, on its own connection to the warehouse. It
 * prepares the statements ETLExecutionUtil reads: the insert and update of each table by its map
 * URI; the delivery statements by table and key (the key columns and the surrogate key joined by
 * _, with NULL_ before it for a row with a null key value), which select the surrogate key; the
 * lookups' statements by parent table and lookup key (the key names and the parent column), and
 * their place holders by &lt;parent table&gt;_&lt;lookup key&gt;. A resource row that fails is
 * counted as a failed resource of the status.
 */
public class DataConsumer implements Callable<Void> {

	private final DataStorage<ResourceRow> storage;
	private final ResourceGroup rg;
	private final List<TableMapping> tables;
	private final DCSResource resource;
	private final Connection con;
	private final DBType type;
	/**
	 * Next surrogate value by qualified table name, shared across consumers; seedIndex raises it,
	 * and it is passed to ETLExecutionUtil on every write.
	 */
	private final ConcurrentMap<String, AtomicInteger> indexMap;
	private final TaskStatus status;
	private final Logger logger;
	/**
	 * With true, call also runs executePreparedStatementBatch after each resource row and at the
	 * end.
	 */
	private final boolean isBatch;
	private final String startTime;
	/**
	 * Volatile because cancel sets it from another thread while call reads it before each row.
	 */
	private volatile boolean cancelled;

	/**
	 * By map URI: the insert alone, or the insert then the update when the table has delivery
	 * keys; tablePSStrMap holds the same SQL at the same positions.
	 */
	private final Map<String, PreparedStatement[]> tablePStmtMap = new HashMap<String, PreparedStatement[]>();
	private final Map<String, String[]> tablePSStrMap = new HashMap<String, String[]>();
	/**
	 * Two TRUE flags per map URI, set in prepareWrites and handed to ETLExecutionUtil.
	 */
	private final Map<String, Boolean[]> tableInsertOrUpdateMap = new HashMap<String, Boolean[]>();
	/**
	 * Placeholder inserts into lookup parents; phPSStrMap holds their SQL under the same keys.
	 */
	private final Map<String, PreparedStatement> phStmtMap = new HashMap<String, PreparedStatement>();
	private final Map<String, String> phPSStrMap = new HashMap<String, String>();
	/**
	 * Delivery and lookup selects by qualified table name, then by the key built in
	 * prepareDelivery or prepareLookup; tableDeliveryPSStrMap mirrors it with the SQL text.
	 */
	private final Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap = new HashMap<String, Map<String, PreparedStatement>>();
	private final Map<String, Map<String, String>> tableDeliveryPSStrMap = new HashMap<String, Map<String, String>>();
	/**
	 * These timers and the counters down to cacheMisses are keyed by map URI, and prepare gives
	 * each table a row can reach a zero entry.
	 */
	private final Map<String, AtomicLong> transformTime = new HashMap<String, AtomicLong>();
	private final Map<String, AtomicLong> lookUpQueryTime = new HashMap<String, AtomicLong>();
	private final Map<String, AtomicLong> lookUpLockTime = new HashMap<String, AtomicLong>();
	private final Map<String, AtomicLong> placeHolderTime = new HashMap<String, AtomicLong>();
	private final Map<String, AtomicLong> lockTime = new HashMap<String, AtomicLong>();
	private final Map<String, AtomicLong> checkDKTime = new HashMap<String, AtomicLong>();
	private final Map<String, AtomicLong> sqlTime = new HashMap<String, AtomicLong>();
	private final Map<String, AtomicInteger> inRows = new HashMap<String, AtomicInteger>();
	private final Map<String, AtomicInteger> upRows = new HashMap<String, AtomicInteger>();
	private final Map<String, AtomicInteger> cacheHits = new HashMap<String, AtomicInteger>();
	private final Map<String, AtomicInteger> cacheMisses = new HashMap<String, AtomicInteger>();
	/** CAST types of the columns, by table and column name. */
	private final Map<String, Map<String, String>> castTypes = new HashMap<String, Map<String, String>>();
	/**
	 * Every statement made by prepare(String), so that call's finally can close them all.
	 */
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();

	public DataConsumer(DataStorage<ResourceRow> storage, ResourceGroup rg, List<TableMapping> tables,
			DCSResource resource, Connection con, DBType type, ConcurrentMap<String, AtomicInteger> indexMap,
			TaskStatus status, Logger logger, boolean isBatch, String startTime) {
		this.storage = storage;
		this.rg = rg;
		this.tables = tables;
		this.resource = resource;
		this.con = con;
		this.type = type;
		this.indexMap = indexMap;
		this.status = status;
		this.logger = logger;
		this.isBatch = isBatch;
		this.startTime = startTime;
	}

	public Void call() throws Exception {
		// The order of targets is the order in which the tables are written for each input row.
		List<TableMapping> targets = getTargets();
		try {
			// Inside the try, so statements prepared before a failing prepare are still closed; a
			// SQLException here ends the task.
			prepare(targets);
			ResourceRow row;
			// take answers null only after the fetcher marks the end and the queue is empty. An
			// interrupt from cancel makes a waiting take throw InterruptedException, which leaves
			// the loop and the task.
			while (!cancelled && (row = storage.take()) != null) {
				// A failure on any table counts the whole resource row once, and the loop goes on
				// with the next row.
				try {
					for (InRow inRow : row.getInRows()) {
						for (TableMapping table : targets) {
							// Filters that reject the input columns skip only this input row for
							// only this table.
							if (ModelUtil.isInRowFilted(rg, ModelUtil.getFiltersFromTableMappings(table), inRow.getInColumns())) {
								continue;
							}
							ETLExecutionUtil.executePreparedStatement(con, type, resource, table, inRow.getInColumns(),
									indexMap, tablePStmtMap, tableInsertOrUpdateMap, phStmtMap, tableDeliveryPStmtMap, rg,
									status.getInsertedRows(), status.getUpdatedRows(), logger, transformTime,
									lookUpQueryTime, lookUpLockTime, placeHolderTime, lockTime, checkDKTime, sqlTime,
									inRows, upRows, cacheHits, cacheMisses, tablePSStrMap, tableDeliveryPSStrMap,
									phPSStrMap, isBatch, startTime);
						}
					}
					// Flush after each resource row, passing false; only the last flush passes
					// true.
					if (isBatch && !targets.isEmpty()) {
						ETLExecutionUtil.executePreparedStatementBatch(con, targets, tablePStmtMap, tableInsertOrUpdateMap,
								tablePSStrMap, inRows, upRows, sqlTime, transformTime, logger, false);
					}
				} catch (Exception e) {
					status.getFailedResources().incrementAndGet();
					logger.error("A row of the resource " + resource + " could not be loaded.", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// The final flush is skipped after a cancel and when there are no targets.
			if (isBatch && !cancelled && !targets.isEmpty()) {
				ETLExecutionUtil.executePreparedStatementBatch(con, targets, tablePStmtMap, tableInsertOrUpdateMap,
						tablePSStrMap, inRows, upRows, sqlTime, transformTime, logger, true);
			}
		} finally {
			// Only the statements are closed; the connection is left open.
			for (PreparedStatement ps : statements) {
				try {
					ps.close();
				} catch (SQLException e) {
					// closed with the connection
				}
			}
		}
		return null;
	}

	public <T> void cancel(Future<T> future) {
		cancelled = true;
		if (future != null) {
			future.cancel(true);
		}
	}

	/**
	 * The resource's tables of the map group, but partition tables, which go with their fact
	 * table: dimensions first, facts last.
	 */
	private List<TableMapping> getTargets() {
		// Partition tables named by any fact of the resource, whether or not that fact is in the
		// map group.
		Set<TableMapping> partitions = new LinkedHashSet<TableMapping>();
		for (TableMapping table : resource.getTableMappings()) {
			if (table instanceof FactTableMapping && ((FactTableMapping) table).getPartitionTableMapping() != null) {
				partitions.add(((FactTableMapping) table).getPartitionTableMapping());
			}
		}
		List<TableMapping> targets = new ArrayList<TableMapping>();
		// Rank 0 is dimensions, 2 is facts and 1 is everything else. For example, resource tables
		// F (a fact with partition P), O, D and P, all in the map group, give [D, O, F].
		for (int rank = 0; rank < 3; rank++) {
			for (TableMapping table : resource.getTableMappings()) {
				int tableRank = table instanceof DimensionTableMapping ? 0 : table instanceof FactTableMapping ? 2 : 1;
				// The contains check on targets drops a table the resource lists twice.
				if (tableRank == rank && tables.contains(table) && !partitions.contains(table) && !targets.contains(table)) {
					targets.add(table);
				}
			}
		}
		return targets;
	}

	private void prepare(List<TableMapping> targets) throws SQLException {
		// Partition tables are written along with their facts but are not targets, so they are
		// added here.
		Set<TableMapping> written = new LinkedHashSet<TableMapping>(targets);
		for (TableMapping table : targets) {
			if (table instanceof FactTableMapping && ((FactTableMapping) table).getPartitionTableMapping() != null) {
				written.add(((FactTableMapping) table).getPartitionTableMapping());
			}
		}
		// Lookup parents join only for metadata, counters and seeding; write and delivery
		// statements are prepared just for the written tables.
		Set<TableMapping> all = new LinkedHashSet<TableMapping>(written);
		for (TableMapping table : written) {
			for (ColumnMapping column : table.getColumnMappings()) {
				if (column instanceof LookupColumnMapping) {
					all.add(((LookupColumnMapping) column).getParentTableMapping());
				}
			}
		}
		// All metadata is read before any statement is built, because keyCondition needs the cast
		// types and nullability that readMetaData records.
		for (TableMapping table : all) {
			readMetaData(table);
			String map = table.getMapURI();
			// Each table gets fresh zero timers and counters under its map URI.
			for (Map<String, AtomicLong> times : new Map[] { transformTime, lookUpQueryTime, lookUpLockTime,
					placeHolderTime, lockTime, checkDKTime, sqlTime }) {
				times.put(map, new AtomicLong());
			}
			for (Map<String, AtomicInteger> counts : new Map[] { inRows, upRows, cacheHits, cacheMisses }) {
				counts.put(map, new AtomicInteger());
			}
			seedIndex(table);
		}
		// partition is true exactly for the partition tables added above, which were left out of
		// targets.
		for (TableMapping table : written) {
			boolean partition = !targets.contains(table);
			prepareWrites(table);
			// Both delivery forms are prepared: plain key equality, and the NULL_ form in which
			// nullable keys also match null.
			prepareDelivery(table, partition, false);
			prepareDelivery(table, partition, true);
			for (ColumnMapping column : table.getColumnMappings()) {
				if (column instanceof LookupColumnMapping) {
					prepareLookup((LookupColumnMapping) column);
				}
			}
		}
	}

	private void readMetaData(TableMapping table) throws SQLException {
		Map<String, String> casts = new HashMap<String, String>();
		// The map is registered before reading, so keyCondition finds one even when the database
		// reports no columns.
		castTypes.put(table.getQualifiedName(), casts);
		// The qualified name must contain a dot: S.T gives schema S, and a name without a dot
		// throws StringIndexOutOfBoundsException.
		String schema = table.getQualifiedName().substring(0, table.getQualifiedName().indexOf('.'));
		try (ResultSet rs = con.getMetaData().getColumns(null, schema, table.getName(), null)) {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME"); //$NON-NLS-1$
				int sqlType = rs.getInt("DATA_TYPE"); //$NON-NLS-1$
				int size = rs.getInt("COLUMN_SIZE"); //$NON-NLS-1$
				int scale = rs.getInt("DECIMAL_DIGITS"); //$NON-NLS-1$
				String cast = rs.getString("TYPE_NAME"); //$NON-NLS-1$
				// For example, VARCHAR of size 64 gives VARCHAR(64) and DECIMAL of size 10 with 2
				// digits gives DECIMAL(10, 2); other types keep the bare type name.
				if (sqlType == Types.CHAR || sqlType == Types.VARCHAR) {
					cast += "(" + size + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				} else if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
					cast += "(" + size + ", " + scale + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				casts.put(name, cast);
				// A column without a mapping still gets a cast type, but nothing is set on a
				// mapping.
				ColumnMapping column = ModelUtil.getColumnMappingByName(table.getColumnMappings(), name);
				if (column != null) {
					column.setSQLType(sqlType);
					column.setScale(scale);
					// Only columnNoNulls counts as not nullable; an unknown answer is treated as
					// nullable.
					column.setNullable(rs.getInt("NULLABLE") != java.sql.DatabaseMetaData.columnNoNulls); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Makes the table's surrogate counter at least one more than the largest key in the table.
	 */
	private void seedIndex(TableMapping table) throws SQLException {
		// Tables without a surrogate key get no counter.
		if (table.getSurrogateKey() == null) {
			return;
		}
		// MAX over an empty table is SQL NULL, which getInt reads as 0, so the counter starts at
		// 1; a largest key of 41 gives 42.
		int next = 1;
		try (Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT MAX(" + table.getSurrogateKey() + ") FROM " + table.getQualifiedName())) { //$NON-NLS-1$ //$NON-NLS-2$
			if (rs.next()) {
				next = rs.getInt(1) + 1;
			}
		}
		// The lock makes the check and the put one step, so two consumers seeding the same table
		// end with one counter. An existing counter only moves up: 50 against 42 stays 50.
		synchronized (indexMap) {
			AtomicInteger index = indexMap.get(table.getQualifiedName());
			if (index == null) {
				indexMap.put(table.getQualifiedName(), new AtomicInteger(next));
			} else {
				index.accumulateAndGet(next, Math::max);
			}
		}
	}

	private String valueOf(ColumnMapping column) {
		// A DB transformation's statement is written into the SQL as an expression, so that column
		// takes no parameter.
		if (column.getTransformation() != null && TransformType.DB == column.getTransformation().getType()) {
			return column.getTransformation().getStatement();
		}
		return "?"; //$NON-NLS-1$
	}

	private void prepareWrites(TableMapping table) throws SQLException {
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		// The surrogate key comes first in the insert and never appears in the update's SET.
		if (table.getSurrogateKey() != null) {
			names.append(table.getSurrogateKey());
			values.append('?');
		}
		StringBuilder sets = new StringBuilder();
		for (ColumnMapping column : table.getColumnMappings()) {
			// For example, surrogate key ID, key column A and column B give INSERT INTO S.T (ID,
			// A, B) VALUES (?, ?, ?) and, with A not nullable, UPDATE S.T SET A = ?, B = ? WHERE A
			// = ?.
			names.append(names.length() > 0 ? ", " : "").append(column.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			values.append(values.length() > 0 ? ", " : "").append(valueOf(column)); //$NON-NLS-1$ //$NON-NLS-2$
			sets.append(sets.length() > 0 ? ", " : "").append(column.getName()).append(" = ").append(valueOf(column)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		String insert = "INSERT INTO " + table.getQualifiedName() + " (" + names + ") VALUES (" + values + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String where = keyCondition(table, getKeyColumns(table), true);
		// Without delivery keys there is no WHERE to find a row by, so only the insert is prepared
		// and the array has one entry.
		if (where.length() == 0) {
			tablePSStrMap.put(table.getMapURI(), new String[] { insert });
			tablePStmtMap.put(table.getMapURI(), new PreparedStatement[] { prepare(insert) });
		} else {
			String update = "UPDATE " + table.getQualifiedName() + " SET " + sets + " WHERE " + where; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			tablePSStrMap.put(table.getMapURI(), new String[] { insert, update });
			tablePStmtMap.put(table.getMapURI(), new PreparedStatement[] { prepare(insert), prepare(update) });
		}
		tableInsertOrUpdateMap.put(table.getMapURI(), new Boolean[] { Boolean.TRUE, Boolean.TRUE });
	}

	private static List<ColumnMapping> getKeyColumns(TableMapping table) {
		List<ColumnMapping> keys = new ArrayList<ColumnMapping>();
		for (ColumnMapping column : table.getColumnMappings()) {
			// Delivery keys keep column order, which sets the order of their markers in every
			// WHERE built from them.
			if (column.isDeliveryKey()) {
				keys.add(column);
			}
		}
		return keys;
	}

	/**
	 * column = ? for each key column joined by AND; with nullSafe, a nullable column also matches
	 * a null value, which is bound twice.
	 */
	private String keyCondition(TableMapping table, List<ColumnMapping> keys, boolean nullSafe) {
		StringBuilder where = new StringBuilder();
		for (ColumnMapping key : keys) {
			where.append(where.length() > 0 ? " AND " : ""); //$NON-NLS-1$ //$NON-NLS-2$
			// For example, a nullable K of VARCHAR(64) gives (K = ? OR (K IS NULL AND CAST(? AS
			// VARCHAR(64)) IS NULL)); the cast type comes from readMetaData, which must already
			// have run for the table.
			if (nullSafe && key.isNullable()) {
				where.append('(').append(key.getName()).append(" = ? OR (").append(key.getName()) //$NON-NLS-1$
						.append(" IS NULL AND CAST(? AS ").append(castTypes.get(table.getQualifiedName()).get(key.getName())) //$NON-NLS-1$
						.append(") IS NULL))"); //$NON-NLS-1$
			} else {
				where.append(key.getName()).append(" = ?"); //$NON-NLS-1$
			}
		}
		return where.toString();
	}

	/**
	 * The statement that finds a row by its delivery key and selects its surrogate key; a
	 * partition table's key ends with its surrogate key, which holds its fact's.
	 */
	private void prepareDelivery(TableMapping table, boolean partition, boolean withNull) throws SQLException {
		List<ColumnMapping> keys = getKeyColumns(table);
		String sk = table.getSurrogateKey();
		// A table without delivery keys gets no delivery statement, unless it is a partition,
		// which is still found by its surrogate key.
		if (keys.isEmpty() && !partition) {
			return;
		}
		// For example, keys A and B with surrogate key ID give key A_B_ID and SELECT ID FROM S.T
		// WHERE A = ? AND B = ?; with withNull the key is NULL_A_B_ID.
		StringBuilder key = new StringBuilder(withNull ? "NULL_" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		for (ColumnMapping column : keys) {
			key.append(column.getName()).append('_');
		}
		String where = keyCondition(table, keys, withNull);
		// A partition with key A and surrogate key ID gets key A_ID_ID and WHERE A = ? AND ID = ?,
		// with its surrogate key appearing twice in the key.
		if (partition) {
			key.append(sk).append('_');
			where += (where.length() > 0 ? " AND " : "") + sk + " = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (sk != null) {
			key.append(sk).append('_');
		}
		// Drops the trailing underscore.
		key.setLength(key.length() - 1);
		// Without a surrogate key the select returns the constant 1, which shows only that a
		// matching row exists.
		putDelivery(table, key.toString(),
				"SELECT " + (sk != null ? sk : "1") + " FROM " + table.getQualifiedName() + " WHERE " + where); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private void putDelivery(TableMapping table, String key, String sql) throws SQLException {
		Map<String, PreparedStatement> statementMap = tableDeliveryPStmtMap.get(table.getQualifiedName());
		// Both nested maps are created together when a table is first used, so the SQL map exists
		// whenever the statement map does.
		if (statementMap == null) {
			statementMap = new HashMap<String, PreparedStatement>();
			tableDeliveryPStmtMap.put(table.getQualifiedName(), statementMap);
			tableDeliveryPSStrMap.put(table.getQualifiedName(), new HashMap<String, String>());
		}
		// The first statement under a key is kept; a later one with the same key is neither
		// prepared nor stored.
		if (!statementMap.containsKey(key)) {
			statementMap.put(key, prepare(sql));
			tableDeliveryPSStrMap.get(table.getQualifiedName()).put(key, sql);
		}
	}

	/**
	 * The lookup's statements: with AND one for all its keys, with OR one for each key.
	 */
	private void prepareLookup(LookupColumnMapping column) throws SQLException {
		List<List<LookupKey>> groups = new ArrayList<List<LookupKey>>();
		// For example, keys NAME and CODE give one group NAME, CODE with AND, or the two groups
		// NAME and CODE with OR.
		if (column.isLookupAndCondition()) {
			groups.add(column.getLookupKeys());
		} else {
			for (LookupKey key : column.getLookupKeys()) {
				List<LookupKey> one = new ArrayList<LookupKey>();
				one.add(key);
				groups.add(one);
			}
		}
		TableMapping parent = column.getParentTableMapping();
		for (List<LookupKey> group : groups) {
			StringBuilder key = new StringBuilder();
			StringBuilder where = new StringBuilder();
			StringBuilder names = new StringBuilder(String.valueOf(parent.getSurrogateKey()));
			StringBuilder values = new StringBuilder("?"); //$NON-NLS-1$
			for (LookupKey lookupKey : group) {
				key.append(lookupKey.getName()).append('_');
				where.append(where.length() > 0 ? " AND " : "").append(lookupKey.getName()).append(" = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				names.append(", ").append(lookupKey.getName()); //$NON-NLS-1$
				values.append(", ?"); //$NON-NLS-1$
			}
			// With parent column ID, the AND group gives key NAME_CODE_ID and SELECT ID FROM S.P
			// WHERE NAME = ? AND CODE = ?.
			key.append(column.getParentColumn());
			putDelivery(parent, key.toString(), "SELECT " + column.getParentColumn() + " FROM " + parent.getQualifiedName() //$NON-NLS-1$ //$NON-NLS-2$
					+ " WHERE " + where); //$NON-NLS-1$
			// In that example the placeholder key is S.P_NAME_CODE_ID, and its insert is INSERT
			// INTO S.P (ID, NAME, CODE) VALUES (?, ?, ?) when S.P has surrogate key ID.
			String phKey = parent.getQualifiedName() + "_" + key; //$NON-NLS-1$
			// A parent without a surrogate key gets lookup selects but no placeholder insert; an
			// insert already prepared under the key is kept.
			if (parent.getSurrogateKey() != null && !phStmtMap.containsKey(phKey)) {
				// A parent with soft-deleted rows takes one more column and marker at the end.
				if (parent.containSoftDeleted()) {
					names.append(", ").append(StringConstants.ISSOFTDELETEDCOLUMN); //$NON-NLS-1$
					values.append(", ?"); //$NON-NLS-1$
				}
				String sql = "INSERT INTO " + parent.getQualifiedName() + " (" + names + ") VALUES (" + values + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				phStmtMap.put(phKey, prepare(sql));
				phPSStrMap.put(phKey, sql);
			}
		}
	}

	/**
	 * Every statement goes through here so that it is tracked for closing.
	 */
	private PreparedStatement prepare(String sql) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		statements.add(ps);
		return ps;
	}
}
