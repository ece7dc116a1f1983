package com.ibm.rational.datacollection.etl.utils;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.OutRow;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.regex.Matcher;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.log4j.Logger;

/**
 * The Utility class for executing SQL statements and retrieving the lookup
 * and local function values.
 *
 */
public class ETLExecutionUtil {
	/**
	 * The thread-safe interface for execute prepared statement with an OutRow
	 * object to the target database table. The method will check whether target row is existed or not
	 * based on the delivery type and the delivery keys.
	 * <p>
	 * If the delivery type is <code>DeliveryType.APPEND</code>,
	 * the method will <code>insert a row</code> directly.
	 * <p>
	 * If the delivery type is <code>DeliveryType.INSERT</code>,
	 * the method will check whether the delivery key is already existed in the database or not.
	 * <p>
	 * If it is not existed, it will <code>insert a row</code>,
	 * otherwise, it will <code>do nothing</code> for the row.
	 * <p>
	 * If the delivery type is <code>DeliveryType.UPDATE</code>,
	 * the method will check whether the delivery key is already existed in the database or not.
	 * <p>
	 * If it is existed, it will <code>update the row</code>,
	 * otherwise, it will <code>do nothing</code> for the row.
	 * <p>
	 * For the other delivery types, the method will check whether the delivery key is already
	 * existed in the database or not.
	 * <p>
	 * If it is existed, it will <code>update the row</code>,
	 * otherwise, it will <code>insert a row</code>.
	 *
	 * <p>
	 * After <code>insert a row</code>,
	 * the method will update the <code>inserted rows count</code>
	 * and the <code>inserted rows count</code> for the target table.
	 * <p>
	 * After <code>update the row</code>,
	 * the method will update the <code>updated rows count</code>
	 * and the <code>updated rows count</code> for the target table.
	 * <p>
	 * If the table needs a lock, the write lock of the table is held while
	 * checking and writing the row.
	 *
	 * @param con the database connection to the target database.
	 * @param type the database type of the target database.
	 * @param resource the resource URI.
	 * @param table the target table mapping.
	 * @param inColumnMap a map holding all incoming data.
	 * @param indexMap a map holding all surrogate indexes for all target tables.
	 * @param tablePStmtMap a map holding all prepared statements for all target tables.
	 * @param tableInsertOrUpdateMap a map holding the insert and update batch flags for all target tables.
	 * @param phStmtMap a map holding all place-holder prepared statements for all tables.
	 * @param tableDeliveryPStmtMap a map holding all delivery prepared statements for all tables.
	 * @param rg the resource group.
	 * @param insertedRows the object storing all inserted rows.
	 * @param updatedRows the object storing all updated rows.
	 * @param logger the logger.
	 * @param tableTransformTimeMap a map holding the transformation time for all target tables.
	 * @param tableTransformLookUpQueryTimeMap a map holding the look-up transformation time for all target tables.
	 * @param tableTransformLookUpLockTimeMap a map holding the lock time for look-up for all target tables.
	 * @param tableTransformPHTimeMap a map holding the place-holder transformation time for all target tables.
	 * @param tableTransformLockTimeMap a map holding the lock time for transformation for all target tables.
	 * @param tableTransformCheckDKTimeMap a map holding the checking time for delivery keys for all target tables.
	 * @param tableSQLTimeMap a map holding the SQL total time for all target tables.
	 * @param tableInRowsMap a map holding the inserted rows for all target tables.
	 * @param tableUpRowsMap a map holding the updated rows for all target tables.
	 * @param tableQueryCacheHitMap a map holding the query cache hits for all target tables.
	 * @param tableQueryCacheMissMap a map holding the query cache misses for all target tables.
	 * @param tablePSStrMap a map holding all SQL template strings for all target tables.
	 * @param tableDeliveryPSStrMap a map holding all SQL template strings for all delivery prepared statements for all target tables.
	 * @param phPSStrMap a map holding all SQL template strings for all place-holder prepared statements.
	 * @param isBatch a boolean flag to indicate whether it is for batch
	 * processing. If the table is needed to lock, the batch is always
	 * disabled.
	 * @param startTime the start time of the resource group.
	 * @throws ParseException if it fails to parse the date string.
	 * @throws ETLException when the method fails to execute the insert or
	 * update statement.
	 * @throws SQLException if it fails to commit the connection.
	 */
	public static void executePreparedStatement(Connection con, DBType type,
			DCSResource resource, TableMapping table,
			Map<String, InColumn> inColumnMap,
			ConcurrentMap<String, AtomicInteger> indexMap,
			Map<String, PreparedStatement[]> tablePStmtMap,
			Map<String, Boolean[]> tableInsertOrUpdateMap,
			Map<String, PreparedStatement> phStmtMap,
			Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap,
			ResourceGroup rg,
			AtomicLong insertedRows, AtomicLong updatedRows, Logger logger,
			Map<String, AtomicLong> tableTransformTimeMap,
			Map<String, AtomicLong> tableTransformLookUpQueryTimeMap,
			Map<String, AtomicLong> tableTransformLookUpLockTimeMap,
			Map<String, AtomicLong> tableTransformPHTimeMap,
			Map<String, AtomicLong> tableTransformLockTimeMap,
			Map<String, AtomicLong> tableTransformCheckDKTimeMap,
			Map<String, AtomicLong> tableSQLTimeMap,
			Map<String, AtomicInteger> tableInRowsMap,
			Map<String, AtomicInteger> tableUpRowsMap,
			Map<String, AtomicInteger> tableQueryCacheHitMap,
			Map<String, AtomicInteger> tableQueryCacheMissMap,
			Map<String, String[]> tablePSStrMap,
			Map<String, Map<String, String>> tableDeliveryPSStrMap,
			Map<String, String> phPSStrMap, boolean isBatch, String startTime)
			throws ParseException, ETLException, SQLException {
		if (con == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "con",
									"executeSQLAndInsertToMap" }));
		}
		if (rg == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "rg", "executeSQLAndInsertToMap" }));
		}
		if (resource == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "resource",
									"executeSQLAndInsertToMap" }));
		}
		if (table == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "table",
									"executeSQLAndInsertToMap" }));
		}
		if (inColumnMap == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "inColumnMap",
									"executeSQLAndInsertToMap" }));
		}
		if (tablePStmtMap == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "tablePStmtMap",
									"executeSQLAndInsertToMap" }));
		}
		if (tableDeliveryPStmtMap == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "tableDeliveryPStmtMap",
									"executeSQLAndInsertToMap" }));
		}

		// A table that needs a lock always runs unbatched, so each row is committed before the
		// table write lock is released below.
		if (table.needLock() && isBatch) {
			isBatch = false;
		}

		// transformation for the top table
		long transStartT = System.nanoTime();
		logger.trace(new StringBuilder(
				"Begins to process the resource \"").append(resource)
				.append("\":\n\t").append(inColumnMap).toString());
		String tableMap = table.getMapURI();
		AtomicLong transTimeTemp = tableTransformTimeMap.get(tableMap);
		AtomicLong lockTimeTemp = tableTransformLockTimeMap.get(tableMap);
		AtomicLong checkDKTimeTemp = tableTransformCheckDKTimeMap.get(tableMap);
		AtomicLong sqlTimeTemp = tableSQLTimeMap.get(tableMap);
		AtomicInteger inCountTemp = tableInRowsMap.get(tableMap);
		AtomicInteger upCountTemp = tableUpRowsMap.get(tableMap);

		String tableName = table.getQualifiedName();
		List<ColumnMapping> columns = table.getColumnMappings();
		StringBuilder deliveryKeyBuilder = new StringBuilder();
		List<Object> deliveryList = new ArrayList<Object>();
		OutRow outRow = generateOutRow(columns, deliveryKeyBuilder,
				deliveryList, tableMap, tableName, transStartT, transTimeTemp,
				con, type, resource, table, inColumnMap, indexMap, phStmtMap,
				tableDeliveryPStmtMap, rg, insertedRows, logger,
				tableTransformTimeMap, tableTransformLookUpQueryTimeMap,
				tableTransformLookUpLockTimeMap, tableTransformPHTimeMap,
				tableSQLTimeMap, tableInRowsMap, tableQueryCacheHitMap,
				tableQueryCacheMissMap, tableDeliveryPSStrMap, phPSStrMap,
				startTime);
		// A null row means a REJECT lookup found no match; the incoming row is dropped and nothing
		// is written or counted.
		if (outRow == null) {
			return;
		}
		// The surrogate key name is appended to the delivery key, so prepared statements are
		// looked up by names such as "COL1_COL2_ID". The trailing underscore is removed next.
		String surrogateKey = table.getSurrogateKey();
		if (surrogateKey != null) {
			deliveryKeyBuilder.append(surrogateKey).append("_");
		}
		// Drops the trailing "_". The check guards an empty builder when no delivery key column
		// and no surrogate key exist.
		if (deliveryKeyBuilder.length() > 1) {
			deliveryKeyBuilder.deleteCharAt(deliveryKeyBuilder.length() - 1);
		}
		String deliveryKey = deliveryKeyBuilder.toString();
		PreparedStatement[] psArray = tablePStmtMap.get(tableMap);
		Boolean[] tableInsertOrUpdate = null;
		if (isBatch && tableInsertOrUpdateMap != null) {
			tableInsertOrUpdate = tableInsertOrUpdateMap.get(tableMap);
		}
		Map<String, PreparedStatement> deliveryPSMap = tableDeliveryPStmtMap
				.get(tableName);
		PreparedStatement deliveryPS = null;
		if (deliveryPSMap != null) {
			deliveryPS = deliveryPSMap.get(deliveryKey);
		}
		boolean rowExisted = false;
		String deliveryPSStr = null;
		Map<String, String> deliveryPSStrMap = tableDeliveryPSStrMap
				.get(tableName);
		if (deliveryPSStrMap != null) {
			deliveryPSStr = deliveryPSStrMap.get(deliveryKey);
		}
		// Initial data
		TableMapping partitionTable = null;

		OutRow pOutRow = null;
		List<ColumnMapping> pColumns = null;
		StringBuilder pDeliveryKeyBuilder = null;
		List<Object> pDeliveryList = null;
		String pTableMap = null;
		String pTableName = null;
		boolean pRowExisted = false;
		PreparedStatement pDeliveryPS = null;
		String pDeliveryPSStr = null;
		String pDeliveryKey = null;
		Boolean[] pTableInsertOrUpdate = null;
		PreparedStatement[] pPSArray = null;
		String[] pPSStrs = null;
		DeliveryType pTableDeliveryType = null;
		AtomicInteger pInCountTemp = null;
		AtomicInteger pUpCountTemp = null;

		// Processes all columns for the partition table
		if (table instanceof FactTableMapping) {
			partitionTable = ((FactTableMapping) table)
					.getPartitionTableMapping();
			if (partitionTable != null) {
				// Initial values for the partition table
				pColumns = partitionTable.getColumnMappings();
				pDeliveryKeyBuilder = new StringBuilder();
				pDeliveryList = new ArrayList<Object>();
				pTableMap = partitionTable.getMapURI();
				pTableName = partitionTable.getQualifiedName();

				pOutRow = generateOutRow(pColumns, pDeliveryKeyBuilder,
						pDeliveryList, pTableMap, pTableName, transStartT,
						transTimeTemp, con, type, resource, partitionTable,
						inColumnMap, indexMap, phStmtMap,
						tableDeliveryPStmtMap, rg, insertedRows, logger,
						tableTransformTimeMap,
						tableTransformLookUpQueryTimeMap,
						tableTransformLookUpLockTimeMap,
						tableTransformPHTimeMap, tableSQLTimeMap,
						tableInRowsMap, tableQueryCacheHitMap,
						tableQueryCacheMissMap, tableDeliveryPSStrMap,
						phPSStrMap, startTime);

				if (pOutRow != null) {
					// The partition key is built as the delivery columns followed by the surrogate
					// key name twice, for example "C1_ID_ID". This must match the key the
					// partition delivery statements were stored under.
					pDeliveryKeyBuilder.append(partitionTable.getSurrogateKey())
							.append("_")
							.append(partitionTable.getSurrogateKey());
					pDeliveryKey = pDeliveryKeyBuilder.toString();
					pPSArray = tablePStmtMap.get(pTableMap);
					pPSStrs = tablePSStrMap.get(pTableMap);

					Map<String, PreparedStatement> pDeliveryPSMap = tableDeliveryPStmtMap
							.get(pTableName);
					if (pDeliveryPSMap != null) {
						pDeliveryPS = pDeliveryPSMap.get(pDeliveryKey);
					}
					Map<String, String> pDeliveryPSStrMap = tableDeliveryPSStrMap
							.get(pTableName);
					if (pDeliveryPSStrMap != null) {
						pDeliveryPSStr = pDeliveryPSStrMap.get(pDeliveryKey);
					}
					if (isBatch && tableInsertOrUpdateMap != null) {
						pTableInsertOrUpdate = tableInsertOrUpdateMap
								.get(pTableMap);
					}
					pTableDeliveryType = partitionTable.getDeliveryType();
					// Process the in and up count
					pInCountTemp = tableInRowsMap.get(pTableMap);
					pUpCountTemp = tableUpRowsMap.get(pTableMap);
				}
			}
		}

		ReadWriteLock tableLock = null;
		boolean needLock = table.needLock();
		boolean writeLock = false; // need unlock or not
		boolean writeUnLock = false;
		DeliveryType tableDeliveryType = table.getDeliveryType();
		// Transformation time is recorded before locking, so lock waits are counted only in the
		// lock time.
		transTimeTemp.addAndGet(DateUtil.getDurationNano(transStartT));
		if (needLock) {
			long lockTimeStart = System.nanoTime();
			tableLock = MapGroupStorage.getTableLock(tableName);
			tableLock.writeLock().lock();
			writeLock = true;
			lockTimeTemp.addAndGet(DateUtil.getDurationNano(lockTimeStart));
		}

		// Stays 0 unless a write succeeds; the finally block adds delivery-check time only when
		// this was set.
		long checkDKTStart1 = 0; // start time to record the checking delivery
									// keys
		try {
			long checkDKTStart = System.nanoTime();
			try {
				// APPEND never checks, so rowExisted stays false and the row is always inserted.
				if (DeliveryType.APPEND != tableDeliveryType) {
					rowExisted = JDBCUtil.isDeliveryKeyExisted(deliveryPS,
							deliveryList, deliveryKey, deliveryPSStr);

				}
			} catch (Exception e) {
				throw new ETLException(null, e);
			}
			logger.trace(new StringBuilder(
					"Checked the row existed (").append(rowExisted)
					.append(") for the table ").append(tableName)
					.append(" through the SQL:\n").append(deliveryPSStr)
					.append("\n\tAnd the parameters for it is :")
					.append(deliveryList).toString());
			String[] psStrs = tablePSStrMap.get(tableMap);
			// Insert when the row is not existed, unless the delivery type is
			// UPDATE
			if (!rowExisted && (DeliveryType.UPDATE != tableDeliveryType)) {
				Integer id = null;
				// The surrogate id is taken from the shared per-table counter before the insert
				// and is not returned on failure, so ids can have gaps.
				if (surrogateKey != null) {
					AtomicInteger index = indexMap.get(tableName);
					id = index.getAndIncrement();
				}
				checkDKTimeTemp.addAndGet(DateUtil
						.getDurationNano(checkDKTStart));
				long sqlStartT = System.nanoTime();

				String psStr = null;
				if (psStrs != null && psStrs.length > 0) {
					psStr = psStrs[0];
				}
				try {
					JDBCUtil.executeInsertOrUpdateOutRow(psArray, outRow, true,
							id, psStrs, isBatch);
				} catch (Exception e) {
					if (logger != null) {
						logger.error(ETLMessages.getServerString(
								"CONSUMER_ERROR_INSERT_STATEMENT", new Object[] {
										psStr, id, outRow.toString(), inColumnMap.toString(), tableMap, tableName,
										resource.toString() }));
					}
					sqlTimeTemp.addAndGet(DateUtil.getDurationNano(sqlStartT));
					throw new ETLException(null, e);
				}

				// Process the partition table
				String pPSStr = null;
				if (pOutRow != null) {
					// The partition row's delivery check and insert use the parent's new surrogate
					// id as an extra key value.
					pDeliveryList.add(id);
					if (pTableDeliveryType != null
							&& DeliveryType.APPEND != pTableDeliveryType) {
						pRowExisted = JDBCUtil.isDeliveryKeyExisted(pDeliveryPS,
								pDeliveryList, pDeliveryKey, pDeliveryPSStr);
					}
					if (!pRowExisted) {
						if (pPSStrs != null && pPSStrs.length > 0) {
							pPSStr = pPSStrs[0];
						}
						try {
							JDBCUtil.executeInsertOrUpdateOutRow(pPSArray, pOutRow, true,
									id, pPSStrs, isBatch);
						} catch (Exception e) {
							if (logger != null) {
								logger.error(ETLMessages.getServerString(
										"CONSUMER_ERROR_INSERT_STATEMENT", new Object[] {
												pPSStr, id, pOutRow.toString(), inColumnMap.toString(), pTableMap, pTableName,
												resource.toString() }));
							}
							sqlTimeTemp.addAndGet(DateUtil.getDurationNano(sqlStartT));
							throw new ETLException(null, e);
						}
						logger.trace(new StringBuilder(
								"Inserted the row to the mapping table ").append(pTableMap).append(
								" from the resource \"").append(resource).append("\" and the ")
								.append("database table ").append(pTableName).append(
								" through the SQL:\n\t").append(pPSStr).append("\n\t")
								.append("And the values for the parameters are:\n\t").append(
								pOutRow).append("And the incoming rows is ")
								.append("the following:").append(inColumnMap.toString()).toString());
						insertedRows.incrementAndGet();
						pInCountTemp.incrementAndGet();
						if (!isBatch && pInCountTemp.get() % 1000 == 0) {
							logger.info(ETLMessages.getServerString(
									"ETLEXECUTIONUTIL_INFO_INSERTED_1000",
									new Object[] { Integer.valueOf(pInCountTemp.get()),
											pTableName }));
						}
						if (isBatch && pTableInsertOrUpdate != null
								&& pTableInsertOrUpdate.length > 0
								&& pTableInsertOrUpdate[0]) {
							pTableInsertOrUpdate[0] = false;
						}

					} else {
						// INSERT OR UPDATE
						if (DeliveryType.INSERT != pTableDeliveryType
								&& pRowExisted && pPSArray != null
								&& pPSArray.length == 2) {
							if (pPSStrs != null && pPSStrs.length == 2) {
								pPSStr = pPSStrs[1];
							}
							try {
								JDBCUtil.executeInsertOrUpdateOutRow(pPSArray, pOutRow, false, null,
										pPSStrs, isBatch);
							} catch (ETLException e) {
								if (logger != null) {
									logger.error(ETLMessages.getServerString(
											"CONSUMER_ERROR_UPDATE_STATEMENT", new Object[] {
													pPSStr, pOutRow.toString(), inColumnMap.toString(), pTableMap, pTableName,
													resource.toString() }));
								}

								throw e;

							}
							logger.trace(new StringBuilder(
									"Update the mapping table ").append(pTableMap).append(
									" from the resource \"")
									.append(resource)
									.append("\" and the ").append("database table ")
									.append(pTableName)
									.append(" through the SQL:\n\t")
									.append(pPSStr)
									.append("\n\t")
									.append("And the values for the parameters are:\n\t")
									.append(pOutRow)
									.append("And the incoming rows is ")
									.append("the following:")
									.append(inColumnMap.toString()).toString());
							updatedRows.incrementAndGet();
							pUpCountTemp.incrementAndGet();

							if (!isBatch && pUpCountTemp.get() % 1000 == 0) {
								logger.info(ETLMessages.getServerString(
										"ETLEXECUTIONUTIL_INFO_UPDATED_1000",
										new Object[] { Integer.valueOf(pUpCountTemp.get()),
												pTableName }));
							}
							if (isBatch && pTableInsertOrUpdate != null
									&& pTableInsertOrUpdate.length > 1
									&& pTableInsertOrUpdate[1]) {
								pTableInsertOrUpdate[1] = false;
							}
						}
					}
				}

				sqlTimeTemp.addAndGet(DateUtil.getDurationNano(sqlStartT));
				// Ensure every time we commit after we add a row to database
				if (needLock && tableLock != null) {
					long lockTimeStart = System.nanoTime();
					if (!con.isClosed() && !con.getAutoCommit()) {
						con.commit();
					}
					tableLock.writeLock().unlock();
					writeUnLock = true;
					lockTimeTemp.addAndGet(DateUtil.getDurationNano(lockTimeStart));
				}
				checkDKTStart1 = System.nanoTime();

				if (surrogateKey != null) {
					logger.trace(new StringBuilder(
							"Inserted the row to the mapping table ").append(tableMap).append(
							" from the resource \"").append(resource).append("\" and the ")
							.append("database table ").append(tableName).append(
							" with the surrogate key ").append(id).append(" through the SQL:")
							.append("\n\t").append(psStr).append("\n\t").append("And the values for ")
							.append("the parameters are:\n\t").append(outRow).append("And the ")
							.append("incoming rows is the following:").append(
							inColumnMap.toString()).toString());
				} else {
					logger.trace(new StringBuilder(
							"Inserted the row to the mapping table ").append(tableMap).append(
							" from the resource \"").append(resource).append("\" and the ")
							.append("database table ").append(tableName).append(
							" through the SQL:\n\t").append(psStr).append("\n\t").append("And the values for ")
							.append("the parameters are:\n\t").append(outRow).append("And the ")
							.append("incoming rows is the following:").append(
									inColumnMap.toString()).toString());
				}
				insertedRows.incrementAndGet();
				inCountTemp.incrementAndGet();
				if (!isBatch && inCountTemp.get() % 1000 == 0) {
					logger.info(ETLMessages.getServerString(
							"ETLEXECUTIONUTIL_INFO_INSERTED_1000",
							new Object[] { Integer.valueOf(inCountTemp.get()), tableName }));
				}
				if (isBatch && tableInsertOrUpdate != null
						&& tableInsertOrUpdate.length > 0
						&& tableInsertOrUpdate[0]) {
					tableInsertOrUpdate[0] = false;
				}
			} else {
				// INSERT OR UPDATE
				if (DeliveryType.INSERT != tableDeliveryType && rowExisted
						&& psArray != null && psArray.length == 2) {
					String psStr = null;
					if (psStrs != null && psStrs.length == 2) {
						psStr = psStrs[1];
					}
					checkDKTimeTemp.addAndGet(DateUtil
							.getDurationNano(checkDKTStart));
					long sqlStartT = System.nanoTime();
					try {
						JDBCUtil.executeInsertOrUpdateOutRow(psArray, outRow, false, null,
								psStrs, isBatch);
					} catch (ETLException e) {
						if (logger != null) {
							logger.error(ETLMessages.getServerString(
									"CONSUMER_ERROR_UPDATE_STATEMENT", new Object[] {
											psStr, outRow.toString(), inColumnMap.toString(), tableMap, tableName,
											resource.toString() }));
						}

						throw e;

					}

					// Process the partition table
					if (pOutRow != null) {
						// The partition row's delivery check uses the existing parent's surrogate id,
						// which the parent's delivery statement selects, as an extra key value.
						pDeliveryList.add(JDBCUtil.getSelectedColumnValueFromDeliveryKeys(deliveryPS,
								deliveryList, Types.INTEGER, 0, deliveryPSStr, deliveryKey));
						if (pTableDeliveryType != null
								&& DeliveryType.APPEND != pTableDeliveryType) {
							pRowExisted = JDBCUtil.isDeliveryKeyExisted(pDeliveryPS,
									pDeliveryList, pDeliveryKey, pDeliveryPSStr);
						}
						if (DeliveryType.INSERT != pTableDeliveryType
								&& pRowExisted && pPSArray != null
								&& pPSArray.length == 2) {
							String pPSStr = null;
							if (pPSStrs != null && pPSStrs.length == 2) {
								pPSStr = pPSStrs[1];
							}
							try {
								JDBCUtil.executeInsertOrUpdateOutRow(pPSArray, pOutRow, false, null,
										pPSStrs, isBatch);
							} catch (ETLException e) {
								if (logger != null) {
									logger.error(ETLMessages.getServerString(
											"CONSUMER_ERROR_UPDATE_STATEMENT", new Object[] {
													pPSStr, pOutRow.toString(), inColumnMap.toString(), pTableMap, pTableName,
													resource.toString() }));
								}

								throw e;

							}
							logger.trace(new StringBuilder(
									"Update the mapping table ").append(pTableMap).append(
									" from the resource \"")
									.append(resource)
									.append("\" and the ").append("database table ")
									.append(pTableName)
									.append(" through the SQL:\n\t")
									.append(pPSStr)
									.append("\n\t")
									.append("And the values for the parameters are:\n\t")
									.append(pOutRow)
									.append("And the incoming rows is ")
									.append("the following:")
									.append(inColumnMap.toString()).toString());
							updatedRows.incrementAndGet();
							pUpCountTemp.incrementAndGet();

							if (!isBatch && pUpCountTemp.get() % 1000 == 0) {
								logger.info(ETLMessages.getServerString(
										"ETLEXECUTIONUTIL_INFO_UPDATED_1000",
										new Object[] { Integer.valueOf(pUpCountTemp.get()),
												pTableName }));
							}
							if (isBatch && pTableInsertOrUpdate != null
									&& pTableInsertOrUpdate.length > 1
									&& pTableInsertOrUpdate[1]) {
								pTableInsertOrUpdate[1] = false;

							}
						}
					}

					sqlTimeTemp.addAndGet(DateUtil.getDurationNano(sqlStartT));
					// Ensure every time we commit after we add a row to
					// database
					if (needLock && tableLock != null) {
						long lockTimeStart = System.nanoTime();
						if (!con.isClosed() && !con.getAutoCommit()) {
							con.commit();
						}
						tableLock.writeLock().unlock();
						writeUnLock = true;
						lockTimeTemp.addAndGet(DateUtil.getDurationNano(lockTimeStart));
					}
					checkDKTStart1 = System.nanoTime();
					logger.trace(new StringBuilder(
							"Update the mapping table ").append(tableMap).append(
							" from the resource \"")
							.append(resource)
							.append("\" and the ").append("database table ")
							.append(tableName).append(
							" through the SQL:\n\t").append(psStr).append("\n\t")
							.append("And the values for the parameters are:\n\t").append(
							outRow).append("And the incoming rows is ").append("the following:")
							.append(inColumnMap.toString()).toString());
					updatedRows.incrementAndGet();
					upCountTemp.incrementAndGet();
					if (!isBatch
							&& upCountTemp.get() % 1000 == 0) {
						logger.info(ETLMessages.getServerString(
								"ETLEXECUTIONUTIL_INFO_UPDATED_1000",
								new Object[] { Integer.valueOf(upCountTemp.get()), tableName }));
					}
					if (isBatch && tableInsertOrUpdate != null
							&& tableInsertOrUpdate.length > 1
							&& tableInsertOrUpdate[1]) {
						tableInsertOrUpdate[1] = false;
					}
				}
			}
			logger.trace(new StringBuilder(
					"Finishes to process the resource \"").append(resource)
					.append("\":\n\t").append(inColumnMap).toString());
		} finally {
			if (checkDKTStart1 > 0) {
				checkDKTimeTemp.addAndGet(DateUtil
						.getDurationNano(checkDKTStart1));
			}
			// Ensures unlock the lock by fail to execute the SQL
			if (needLock && tableLock != null && writeLock && !writeUnLock) {
				long lockTimeStart = System.nanoTime();
				if (!con.isClosed() && !con.getAutoCommit()) {
					con.commit();
				}
				tableLock.writeLock().unlock();
				lockTimeTemp.addAndGet(DateUtil.getDurationNano(lockTimeStart));
			}

		}

	}

	/**
	 * Retrieves some generated values with local transformation for none
	 * reference type of the transformation.
	 *
	 * @param statement the id of the local transformation.
	 * @param inColumnMap an input column map holding the mapping relationship of
	 *            column URI and the attribute value for one input resource.
	 * @param predicates a list of predicates applied for the current column.
	 * @param referObjs an object list of objects which includes all
	 *            referencable objects of the local transformation. The type of
	 *            the objects should be <code>Predicate</code> or
	 *            <code>String</code>. If it is <code>Predicate</code> type, the
	 *            method will retrieve the real value in the input resource
	 *            based on the predicate. If it is <code>String</code> type, the
	 *            method will regard it as a pure string.
	 * @param rg the resource group.
	 * @param dbType the database type; the type of the resource group is used if it is null.
	 * @param columnMapping the column mapping.
	 * @param con the database connection.
	 * @param startTime the start time of the resource group.
	 * @param logger a logger to record running detail traces.
	 * @return the generated value with the local transformation.
	 * @throws ETLException if the transformation fails.
	 */
	public static String getLocalTransformValue(String statement,
			Map<String, InColumn> inColumnMap, List<Predicate> predicates,
			List<Object> referObjs, ResourceGroup rg, DBType dbType,
			ColumnMapping columnMapping, Connection con, String startTime,
			Logger logger) throws ETLException {
		String result = null;
		if (statement == null) {
			return result;
		}
		RGType type = null;
		if (rg != null) {
			type = rg.getType();
		}
		DBType tempDBType = dbType;
		if (tempDBType == null && rg != null) {
			tempDBType = rg.getDBType();
		}
		// MD5 needs at least one predicate; otherwise no branch matches and null is returned.
		if ("MD5".equalsIgnoreCase(statement) && predicates != null
				&& predicates.size() > 0) {
			result = getValueFromLocalTranfomMD5(inColumnMap, referObjs,
					predicates, type);
		} else if ("currentTimestamp".equalsIgnoreCase(statement)) {
			result = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
		} else if ("getsourceid".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomGetSourceID(columnMapping, rg);
		} else if ("truncate".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomTruncate(inColumnMap, referObjs,
					type);
		} else if ("concat".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomConcat(inColumnMap, predicates,
					referObjs, rg, columnMapping, con, startTime, logger);
		} else if ("subfromlastchar".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomSubFromLastChar(inColumnMap,
					referObjs, type);
		} else if ("case".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomCase(inColumnMap, predicates,
					referObjs, rg, tempDBType, columnMapping, con, startTime,
					logger);
		} else if ("extractfromcqkeys".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomExtractFromCQKeys(inColumnMap,
					referObjs, type);
		} else if ("getparameter".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomGetParameter(referObjs, rg);
		} else if ("getdcslastmodifiedtime".equalsIgnoreCase(statement)) {
			result = getDCSLastModifiedTime(con, referObjs);
		} else if ("subtochar".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomSubToChar(inColumnMap, referObjs,
					type);
		} else if ("currentResourceGroupStartTime".equalsIgnoreCase(statement)) {
			// Without a start time the current time is used, so values differ from call to call.
			if (startTime == null) {
				result = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
			} else {
				result = startTime;
			}

		} else if ("getdbschemaprefix".equalsIgnoreCase(statement)) {
			result = StringUtil.getDBSchemaPrefix();
		} else if ("getdateid".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTransformGetDateID(inColumnMap, referObjs,
					type, tempDBType, startTime, con, logger);
			// Returns directly, which is the same as falling through to the final return.
			return result;
		} else if ("gettruncatedate".equalsIgnoreCase(statement)) {
			result = JDBCUtil.getTruncateDate(con);
		} else if ("getenddateid".equalsIgnoreCase(statement)) {
			result = JDBCUtil.getEndDateID(con, tempDBType);
		} else if ("countstr".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomCountStr(inColumnMap, referObjs,
					type);
		} else if ("timesheetstartday".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomtTimesheetStartDay(inColumnMap,
					predicates, type);
		} else if ("getdatefromtimestamp".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomtDateFromTimestamp(inColumnMap,
					predicates, type);
		} else if ("getdayofweek".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomtDayOfWeek(inColumnMap, predicates,
					type);
		} else if ("artifactdeletedifnull".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomArtifactDeletedIfNull(inColumnMap,
					referObjs, type);
		} else if ("unassignedifnull".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomUnassignedIfNull(inColumnMap,
					referObjs, type);
		} else if ("parseboolean".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomParseBoolean(inColumnMap,
					referObjs, type);
		} else if ("stategroupid".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomStateGroupID(inColumnMap,
					referObjs, type);
		} else if ("stategroupname".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomStateGroupName(inColumnMap,
					referObjs, type);
		} else if ("oslctypeid".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomOslcTypeId(inColumnMap, referObjs,
					type);
		} else if ("artifactdeletedifpurged".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomArtifactDeletedIfPurged(
					inColumnMap, referObjs, type);
		} else if ("enumorvalue".equalsIgnoreCase(statement)) {
			result = getValueFromLocalTranfomEnumOrValue(inColumnMap,
					referObjs, type);
		}
		return result;
	}

	/**
	 * The thread-safe interface for retrieving any lookup column value for an
	 * output column.
	 * <p>
	 * If the lookup is an AND condition, all lookup keys are used together to
	 * look up the parent table. Otherwise each lookup key is tried in turn
	 * until a value is found.
	 * <p>
	 * The value is first searched in the query cache, then in the parent
	 * database table. If it is not found and the not-match type is
	 * <code>NotMatchType.INSERT</code>, a place holder is inserted and its
	 * surrogate key is returned.
	 *
	 * @param con the database connection.
	 * @param type the database type.
	 * @param indexMap the index for all tables.
	 * @param lookupColumn the output column.
	 * @param tableName the table name.
	 * @param inColumnMap a map holding all incoming data.
	 * @param phStmtMap a map holding all place-holder prepared statements for
	 *            all tables.
	 * @param tableDeliveryPStmtMap a map holding all delivery prepared
	 *            statements for all tables.
	 * @param rg the resource group.
	 * @param insertedRows the object storing all inserted rows.
	 * @param tableTransformTimeMap a map holding the transformation time for
	 *            all target tables.
	 * @param tableTransformLookUpQueryTimeMap a map holding the look-up
	 *            transformation time for all target tables.
	 * @param tableTransformLookUpLockTimeMap a map holding the lock time for look-up for all target tables.
	 * @param tableTransformPHTimeMap a map holding the place-holder
	 *            transformation time for all target tables.
	 * @param tableSQLTimeMap a map holding the SQL total time for all target
	 *            tables.
	 * @param tableInRowsMap a map holding the inserted rows for all target
	 *            tables.
	 * @param tableQueryCacheHitMap a map holding the query cache hits for all target tables.
	 * @param tableQueryCacheMissMap a map holding the query cache misses for all target tables.
	 * @param logger the logger.
	 * @param tableDeliveryPSStrMap a map holding all delivery prepared
	 *            statement strings for all tables.
	 * @param phPSStrMap a map holding all place-holder prepared statement
	 *            strings for all tables.
	 * @param startTime the start time of the resource group.
	 * @return the lookup value for the column.
	 * @throws GeneralException if it fails to insert a place-holder.
	 */
	public static Object getLookupValue(Connection con, DBType type,
			ConcurrentMap<String, AtomicInteger> indexMap,
			LookupColumnMapping lookupColumn, String tableName,
			Map<String, InColumn> inColumnMap,
			Map<String, PreparedStatement> phStmtMap,
			Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap,
			ResourceGroup rg, AtomicLong insertedRows,
			Map<String, AtomicLong> tableTransformTimeMap,
			Map<String, AtomicLong> tableTransformLookUpQueryTimeMap,
			Map<String, AtomicLong> tableTransformLookUpLockTimeMap,
			Map<String, AtomicLong> tableTransformPHTimeMap,
			Map<String, AtomicLong> tableSQLTimeMap,
			Map<String, AtomicInteger> tableInRowsMap,
			Map<String, AtomicInteger> tableQueryCacheHitMap,
			Map<String, AtomicInteger> tableQueryCacheMissMap, Logger logger,
			Map<String, Map<String, String>> tableDeliveryPSStrMap,
			Map<String, String> phPSStrMap, String startTime)
			throws GeneralException {
		Object result = null;
		if (lookupColumn == null || indexMap == null || inColumnMap == null
				|| rg == null || tableDeliveryPStmtMap == null) {
			return result;
		}
		TableMapping parentTable = lookupColumn.getParentTableMapping();
		String parentColumn = lookupColumn.getParentColumn();
		boolean lookupAndCondition = lookupColumn.isLookupAndCondition();
		List<LookupKey> lookupKeys = lookupColumn.getLookupKeys();
		String parentTableName = parentTable.getQualifiedName();
		boolean needLock = true;
		// A lookup into the table being written is not locked here, because
		// executePreparedStatement may already hold that table's write lock and the lock would be
		// taken a second time on the same thread.
		if (tableName.equals(parentTableName)) {
			needLock = false;
		}
		StringBuilder lookupKeyBuilder = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		List<Object> phValues = new ArrayList<Object>();
		// With the AND condition every key must yield a value. One filtered or empty key ends the
		// whole lookup with null, and the key string joins all names, for example "A_B_PARENT".
		if (lookupAndCondition) {
			NotMatchType notMatchType = lookupColumn.getNotMatchType();
			// Throws a NullPointerException if the lookup column has no lookup keys.
			for (LookupKey lookupKey : lookupKeys) {
				if (ModelUtil.isInRowFilted(rg, lookupKey.getDataFilters(),
						inColumnMap)) {
					return result;
				}
				String name = lookupKey.getName();
				ColumnMapping lookupKeyColumn = ModelUtil.getColumnMappingByName(
						parentTable.getColumnMappings(), name);
				Predicate predicate = lookupKey.getPredicate();
				Object value = null;
				try {
					value = JDBCUtil.getRealValue(type, lookupColumn,
							lookupKey.getTransformation(), inColumnMap, rg,
							predicate, lookupKeyColumn, startTime, con, logger);
				} catch (Exception e) {
					throw new ETLException(null, e);
				}
				if (value == null || (value != null && value instanceof String
						&& ((String) value).length() == 0)) {
					return result;
				} else {
					lookupKeyBuilder.append(name).append("_");
					values.add(value);
					phValues.add(value);
				}
			}
			if (parentColumn != null) {
				lookupKeyBuilder.append(parentColumn).append("_");
			}
			if (lookupKeyBuilder.length() > 1) {
				lookupKeyBuilder.deleteCharAt(lookupKeyBuilder.length() - 1);
			}
			result = getLookupValueForOneColumn(indexMap, parentTable,
					parentTableName, parentColumn, lookupKeyBuilder.toString(),
					values, phValues, phStmtMap, tableDeliveryPStmtMap,
					needLock, notMatchType, lookupColumn.getSQLType(),
					lookupColumn.getScale(), insertedRows,
					tableTransformTimeMap, tableTransformLookUpQueryTimeMap,
					tableTransformLookUpLockTimeMap, tableTransformPHTimeMap,
					tableSQLTimeMap, tableInRowsMap, tableQueryCacheHitMap,
					tableQueryCacheMissMap, logger, tableDeliveryPSStrMap,
					phPSStrMap);
		} else {
			// With the OR condition each key is tried alone, in list order. Filtered or empty keys
			// are skipped, and the first non-null result wins.
			for (LookupKey lookupKey : lookupKeys) {
				if (ModelUtil.isInRowFilted(rg, lookupKey.getDataFilters(),
						inColumnMap)) {
					continue;
				}
				String name = lookupKey.getName();
				ColumnMapping lookupKeyColumn = ModelUtil.getColumnMappingByName(
						parentTable.getColumnMappings(), name);
				Predicate predicate = lookupKey.getPredicate();
				Object value = null;
				try {
					value = JDBCUtil.getRealValue(type, lookupColumn,
							lookupKey.getTransformation(), inColumnMap, rg,
							predicate, lookupKeyColumn, startTime, con, logger);
				} catch (Exception e) {
					throw new ETLException(e);
				}

				if (value != null) {
					if (value instanceof String
							&& ((String) value).length() == 0) {
						continue;
					}
				} else {
					continue;
				}
				// The builder and value lists are reset for each key, so a key name such as "A"
				// with parent column "ID" gives "A_ID".
				lookupKeyBuilder.delete(0, lookupKeyBuilder.length());
				lookupKeyBuilder.append(name).append("_");
				if (parentColumn != null) {
					lookupKeyBuilder.append(parentColumn).append("_");
				}
				if (lookupKeyBuilder.length() > 1) {
					lookupKeyBuilder.deleteCharAt(lookupKeyBuilder.length() - 1);
				}
				values.clear();
				phValues.clear();
				values.add(value);
				phValues.add(value);
				result = getLookupValueForOneColumn(indexMap, parentTable,
						parentTableName, parentColumn,
						lookupKeyBuilder.toString(), values, phValues, phStmtMap,
						tableDeliveryPStmtMap, needLock,
						lookupKey.getNotMatchType(), lookupColumn.getSQLType(),
						lookupColumn.getScale(), insertedRows,
						tableTransformTimeMap, tableTransformLookUpQueryTimeMap,
						tableTransformLookUpLockTimeMap, tableTransformPHTimeMap,
						tableSQLTimeMap, tableInRowsMap, tableQueryCacheHitMap,
						tableQueryCacheMissMap, logger, tableDeliveryPSStrMap,
						phPSStrMap);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Retrieves the last modified time of the DCS.
	 *
	 * @param con the database connection to the tracking tables.
	 * @param referObjs a list of columns which has been searched to get the last modified time.
	 * @return the DCS last modified time.
	 * @throws ETLException if it fails to query the last modified time.
	 */
	public static String getDCSLastModifiedTime(Connection con,
			List<Object> referObjs) throws ETLException {
		String result = null;
		if (con == null || referObjs == null || referObjs.size() == 0) {
			return result;
		}
		result = JDBCUtil.getDCSLastModifiedSince(con, referObjs);
		if (result == null) {
			// When no last modified time is recorded, "1899-12-31" is returned so that queries
			// still get a lower bound.
			result = "1899-12-31";
		}
		return result;
	}

	/**
	 * Iterates all parameter of the resource group to initialize all parameters
	 * which are refer to local tranforms.
	 *
	 * @param rg the resource group.
	 * @param logger the logger to output message.
	 * @throws ETLException if it fails to initialize a parameter.
	 */
	public static void initializeRGParams(ResourceGroup rg, Logger logger)
			throws ETLException {
		if (rg == null) {
			return;
		}
		List<DCSParameter> params = rg.getDCSParameters();
		if (params == null || params.size() == 0) {
			return;
		}
		Connection con = null;
		try {
			// A connection is opened only for DB resource groups; for other types the parameters
			// are initialized with a null connection.
			if (RGType.DB == rg.getType()) {
				con = ConnectionPool.createConnection(rg.getDBType(),
						rg.getURL(), rg.getUser(), rg.getPassword(), false,
						true, logger);
			}
			initializeParams(params, con, rg, rg.getDBType(), null, logger);
		} finally {
			if (con != null) {
				ConnectionPool.closeConection(con);
			}
		}
	}

	/**
	 * Iterates all parameter of the map group to initialize all parameters which are
	 * refer to local tranforms.
	 *
	 * @param mg the map group.
	 * @param con the database connection.
	 * @param type the database type.
	 * @param startTime the start time of the resource group.
	 * @param logger the logger to output message.
	 * @throws ETLException if it fails to initialize a parameter.
	 */
	public static void initializeMGParams(SQLMapGroup mg, Connection con,
			DBType type, String startTime, Logger logger) throws ETLException {
		if (mg == null) {
			return;
		}
		List<DCSParameter> params = mg.getDCSParameters();
		if (params == null || params.size() == 0) {
			return;
		}
		initializeParams(params, con, null, type, startTime, logger);
	}

	/**
	 * Iterates all parameter to initialize all parameters which are refer to
	 * local tranforms.
	 *
	 * @param params the parameter list.
	 * @param con the database connection to the tracking tables.
	 * @param rg the resource group.
	 * @param dbType the database type.
	 * @param startTime the start time of the resource group.
	 * @param logger the logger to output message.
	 * @throws ETLException if it fails to initialize a parameter.
	 */
	public static void initializeParams(List<DCSParameter> params,
			Connection con, ResourceGroup rg, DBType dbType, String startTime,
			Logger logger) throws ETLException {
		if (params == null || params.size() == 0) {
			return;
		}
		for (DCSParameter param : params) {
			Transformation transform = param.getTransformation();
			if (transform != null && TransformType.LOCAL == transform.getType()) {
				String value = getLocalTransformValue(transform.getStatement(),
						transform.getReferObjs(), dbType, con, startTime, logger);
				param.setValue(value);
			}
		}
	}

	/**
	 * Retrieves some generated values with local transformation for none
	 * reference type of the transformation.
	 *
	 * @param statement the id of the local transformation.
	 * @param referObjs an object list of objects which includes all
	 *            referencable objects of the local transformation. The type of
	 *            the objects should be <code>Predicate</code> or
	 *            <code>String</code>. If it is <code>Predicate</code> type, the
	 *            method will retrieve the real value in the input resource
	 *            based on the predicate. If it is <code>String</code> type, the
	 *            method will regard it as a pure string.
	 * @param dbType the database type.
	 * @param con the database connection.
	 * @param startTime the start time of the resource group.
	 * @param logger a logger to record running detail traces.
	 * @return the generated value with the local transformation.
	 * @throws ETLException if the transformation fails.
	 */
	public static String getLocalTransformValue(String statement,
			List<Object> referObjs, DBType dbType, Connection con,
			String startTime, Logger logger) throws ETLException {

		return getLocalTransformValue(statement, null, null, referObjs, null,
				dbType, null, con, startTime, logger);

	}

	/**
	 * Updates the SQL statement with the parameter values contained in the
	 * parameter list.
	 *
	 * @param params the parameter list.
	 * @param statement the SQL statement including the placeholder for
	 *            parameter.
	 * @param modifiedSince the value for the <code>MODIFIED_SINCE</code> parameter.
	 * @return the updated SQL statement.
	 * @throws ETLException if it fails to update the statement.
	 */
	public static String setParamsValuesForStatement(List<DCSParameter> params,
			String statement, String modifiedSince)
			throws ETLException {
		String result = null;
		if (statement == null || statement.length() == 0) {
			return result;
		}
		StringBuffer sb = new StringBuffer();
		Matcher paramMatch = StringUtil.getMatcher(statement,
				"\\{\\$([^()${},;\\s'=/\\\"]+)\\}");
		while (paramMatch.find()) {
			String name = paramMatch.group(1);
			String value = null;
			if (name != null) {
				name = name.trim();
				Object obj;
				// MODIFIED_SINCE defaults to "1899-12-31" when absent. Any other unknown parameter
				// becomes an empty string.
				if (name.equals("MODIFIED_SINCE")) {
					if (modifiedSince == null) {
						obj = "1899-12-31";
					} else {
						obj = modifiedSince;
					}
				} else {
					obj = ModelUtil.getParamValueByName(params, name);
				}
				value = obj == null ? "" : obj.toString();
			}
			if(value == null){
				value = "";
			}
			// quoteReplacement keeps "$" and "\" in values from being read as group references.
			paramMatch.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		paramMatch.appendTail(sb);
		result = sb.toString();
		return result;
	}

	/**
	 * Executes the <code>PreparedStatement.executeBatch()</code> function to
	 * process the database records inserted or updated by the consumer.
	 * <p>
	 *
	 * @param con the database connection to the replicate tables.
	 * @param tables the table list including all table mappings.
	 * @param tablePStmtMap a map holding all prepared statements for all target
	 *            tables.
	 * @param tableInsertOrUpdateMap a map holding the insert and update batch
	 *            flags for all target tables.
	 * @param tablePSStrMap a map holding all statements for all target tables.
	 * @param tableInRowsMap a map holding the inserted rows for all tables.
	 * @param tableUpRowsMap a map holding the updated rows for all tables.
	 * @param tableSQLTimeMap a map holding the execution time for all target
	 *            tables.
	 * @param tableTransformTimeMap a map holding the transformation time for
	 *            all target tables.
	 * @param logger a logger to record running detail traces.
	 * @param isFinal the flag to indicate whether the batches should be
	 *            executed regardless of the batch size.
	 * @throws Exception if fails to execute a batch for any of the target tables.
	 */
	public static void executePreparedStatementBatch(Connection con,
			List<TableMapping> tables,
			Map<String, PreparedStatement[]> tablePStmtMap,
			Map<String, Boolean[]> tableInsertOrUpdateMap,
			Map<String, String[]> tablePSStrMap,
			Map<String, AtomicInteger> tableInRowsMap,
			Map<String, AtomicInteger> tableUpRowsMap,
			Map<String, AtomicLong> tableSQLTimeMap,
			Map<String, AtomicLong> tableTransformTimeMap, Logger logger,
			boolean isFinal) throws Exception {
		if (con == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "con",
									"executePreparedStatementBatch" }));
		}
		if (tables == null || tables.size() == 0) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "tables",
									"executePreparedStatementBatch" }));
		}
		if (tablePStmtMap == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "tablePStmtMap",
									"executePreparedStatementBatch" }));
		}
		if (tableInsertOrUpdateMap == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "tableInsertOrUpdateMap",
									"executePreparedStatementBatch" }));
		}
		long transStartT = System.nanoTime();
		// Check all tables if we need do batch processing
		boolean isBatchMax = false;
		// Batches run only when some table's insert or update count is a positive multiple of the
		// batch size, unless isFinal is set. The first matching table triggers all tables.
		if (!isFinal)
		{
			for (TableMapping table : tables) {
				String tableMap = table.getMapURI();
				AtomicLong transTime = tableTransformTimeMap.get(tableMap);
				AtomicInteger inCountTemp = tableInRowsMap.get(tableMap);
				if (inCountTemp.get() > 0
						&& inCountTemp.get()
								% ETLConstants.DEFAULT_ETL_DB2DB_SQL_BATCH_SIZE == 0) {
					isBatchMax = true;
					transTime
							.addAndGet(DateUtil.getDurationNano(transStartT));
					break;
				}
				AtomicInteger upCountTemp = tableUpRowsMap.get(tableMap);
				if (upCountTemp.get() > 0
						&& upCountTemp.get()
								% ETLConstants.DEFAULT_ETL_DB2DB_SQL_BATCH_SIZE == 0) {
					isBatchMax = true;
					transTime
							.addAndGet(DateUtil.getDurationNano(transStartT));
					break;
				}
				transTime.addAndGet(DateUtil.getDurationNano(transStartT));
			}
		} else {
			isBatchMax = true;
		}
		if (!isBatchMax) {
			return;
		}
		// Execute PreparedStatement.executeBatch()
		for (TableMapping table : tables) {
			transStartT = System.nanoTime();
			String tableMap = table.getMapURI();
			AtomicLong transTime = tableTransformTimeMap.get(tableMap);
			AtomicLong sqlTime = tableSQLTimeMap.get(tableMap);
			PreparedStatement[] psArray = tablePStmtMap.get(tableMap);
			String[] psStrArray = tablePSStrMap.get(tableMap);
			Boolean[] tableInsertOrUpdate = tableInsertOrUpdateMap
					.get(tableMap);
			
			PreparedStatement[] pPSArray = null;
			String[] pPSStrArray = null;
			Boolean[] pTableInsertOrUpdate = null;
			String pTableMap = null;
			
			FactTableMapping pTable = null;
			if (table instanceof FactTableMapping) {
				pTable = ((FactTableMapping) table)
						.getPartitionTableMapping();
				
				if(pTable != null){
					pTableMap = pTable.getMapURI();
					pPSArray = tablePStmtMap.get(pTableMap);
					pPSStrArray = tablePSStrMap.get(pTableMap);
					pTableInsertOrUpdate = tableInsertOrUpdateMap
							.get(pTableMap);
				}
			}
			
			long sqlTstart = 0;
			
			try {
				if (psArray != null
						&& psArray.length > 0
						&& !tableInsertOrUpdate[0]) {
					
					AtomicInteger inCountTemp = tableInRowsMap
							.get(tableMap);
					transTime
							.addAndGet(DateUtil.getDurationNano(transStartT));
					sqlTstart = System.nanoTime();
					
					JDBCUtil.executePreparedBatch(psArray[0], psStrArray[0]);
					logger
							.info(ETLMessages
									.getServerString(
											"ETLEXECUTIONUTIL_INFO_INSERT_EXECUTEDBATCH",
											new Object[] {
													inCountTemp.get(),
													table
															.getQualifiedName() }));
					tableInsertOrUpdate[0] = true;
				}
				if (psArray != null
						&& psArray.length > 1
						&& !tableInsertOrUpdate[1]) {
					
					AtomicInteger upCountTemp = tableUpRowsMap
							.get(tableMap);
					transTime
							.addAndGet(DateUtil.getDurationNano(transStartT));
					sqlTstart = System.nanoTime();
					JDBCUtil.executePreparedBatch(psArray[1], psStrArray[1]);
					logger
							.info(ETLMessages
									.getServerString(
											"ETLEXECUTIONUTIL_INFO_UPDATE_EXECUTEDBATCH",
											new Object[] {
													upCountTemp.get(),
													table
															.getQualifiedName() }));
					tableInsertOrUpdate[1] = true;
				}
				if (pTable != null
						&& pPSArray != null
						&& pPSArray.length > 0
						&& !pTableInsertOrUpdate[0]) {
					AtomicInteger inCountTemp = tableInRowsMap
							.get(pTableMap);
					transTime
							.addAndGet(DateUtil.getDurationNano(transStartT));
					sqlTstart = System.nanoTime();
					JDBCUtil.executePreparedBatch(pPSArray[0], pPSStrArray[0]);
					logger
							.info(ETLMessages
									.getServerString(
											"ETLEXECUTIONUTIL_INFO_INSERT_EXECUTEDBATCH",
											new Object[] {
													inCountTemp.get(),
													pTable
															.getQualifiedName() }));
					pTableInsertOrUpdate[0] = true;
				}
				if (pTable != null
						&& pPSArray != null
						&& pPSArray.length > 1
						&& !pTableInsertOrUpdate[1]) {
					
					AtomicInteger upCountTemp = tableUpRowsMap
							.get(pTableMap);
					transTime
							.addAndGet(DateUtil.getDurationNano(transStartT));
					sqlTstart = System.nanoTime();
					JDBCUtil.executePreparedBatch(pPSArray[1], pPSStrArray[1]);
					logger
							.info(ETLMessages
									.getServerString(
											"ETLEXECUTIONUTIL_INFO_UPDATE_EXECUTEDBATCH",
											new Object[] {
													upCountTemp.get(),
													pTable
															.getQualifiedName() }));
					pTableInsertOrUpdate[1] = true;
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (sqlTstart > 0) {
					sqlTime.addAndGet(DateUtil.getDurationNano(sqlTstart));
				}
			}
		}
	}

	/**
	 * Executes the <code>replace process</code> for the table if it has been
	 * modified during the process of the resource group.
	 * <p>
	 * If MapGroupStorage.getReplaceMap(...) is true, it will be changed to
	 * false, taking as that the table has been modified during the process of
	 * the resource group. Then we execute the replace process for the table
	 * while holding its write lock.
	 *
	 * @param con the database connection to the serving tables.
	 * @param type the database type of the target database.
	 * @param replaceTables the table list to be replaced.
	 * @throws ETLException if the replace process fails.
	 */
	public static void executeReplaceAction(Connection con, DBType type,
			List<String> replaceTables) throws ETLException {
		if (con == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "con",
									"executeReplaceAction" }));
		}
		if (type == null) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "type",
									"executeReplaceAction" }));
		}
		if (replaceTables == null || replaceTables.size() == 0) {
			throw new IllegalArgumentException(ETLMessages
					.getServerString("METHODS_ILLEGAL_PARAMETERS",
							new Object[] { "replaceTables",
									"executeReplaceAction" }));
		}

		for (String replaceTable : replaceTables) {
			AtomicBoolean replaceStatus = MapGroupStorage
					.getReplaceMap(replaceTable);
			// compareAndSet lets only one caller run the replace for a table that was marked as
			// modified, even with concurrent callers.
			if (replaceStatus.compareAndSet(true, false)) {
				ReadWriteLock tableLock = MapGroupStorage
						.getTableLock(replaceTable);
				tableLock.writeLock().lock();
				try {
					JDBCUtil.executeReplaceProcess(con, type, replaceTable);
				} catch (Exception e) {
					throw new ETLException(null, e);
				} finally {
					tableLock.writeLock().unlock();
				}
			}
		}
	}
	
	public static void clearCache(){
		synchronized (queryCache) {
			queryCache.clear();
		}
	}
	
	// Builds the output row for the table from the incoming data and collects
	// the delivery key names and values. Returns null if the row is rejected
	// by a lookup column.
	private static OutRow generateOutRow(List<ColumnMapping> columns,
			StringBuilder deliveryKeyBuilder, List<Object> deliveryList, String tableMap,
			String tableName, long transStartT, AtomicLong transTimeTemp, Connection con,
			DBType type, DCSResource resource, TableMapping table, Map<String, InColumn> inColumnMap,
			ConcurrentMap<String, AtomicInteger> indexMap, Map<String, PreparedStatement> phStmtMap,
			Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap, ResourceGroup rg,
			AtomicLong insertedRows, Logger logger, Map<String, AtomicLong> tableTransformTimeMap,
			Map<String, AtomicLong> tableTransformLookUpQueryTimeMap,
			Map<String, AtomicLong> tableTransformLookUpLockTimeMap, Map<String, AtomicLong> tableTransformPHTimeMap,
			Map<String, AtomicLong> tableSQLTimeMap, Map<String, AtomicInteger> tableInRowsMap,
			Map<String, AtomicInteger> tableQueryCacheHitMap,
			Map<String, AtomicInteger> tableQueryCacheMissMap, Map<String, Map<String, String>> tableDeliveryPSStrMap,
			Map<String, String> phPSStrMap, String startTime)
			throws ETLException {

		// Initial local data
		OutRow result = ModelUtil.createOutRow();
		List<Object> deliveryList2 = new ArrayList<Object>();
		boolean hasNull = false;
		// Processing columns
		for (ColumnMapping column : columns) {
			Transformation transform = column.getTransformation();
			if (transform != null && TransformType.DB == transform.getType()) {
				ModelUtil.putDBTransformOutColumn(result,
						transform.getReferObjs(), inColumnMap, column,
						rg.getType());
			} else {
				Object value = null;
				if (column instanceof LookupColumnMapping) {
					LookupColumnMapping lookupColumn = (LookupColumnMapping) column;
					Object lookupValue = null;
					try {
						lookupValue = getLookupValue(con, type, indexMap,
								lookupColumn, tableName, inColumnMap, phStmtMap,
								tableDeliveryPStmtMap, rg, insertedRows,
								tableTransformTimeMap,
								tableTransformLookUpQueryTimeMap,
								tableTransformLookUpLockTimeMap,
								tableTransformPHTimeMap, tableSQLTimeMap,
								tableInRowsMap, tableQueryCacheHitMap,
								tableQueryCacheMissMap, logger,
								tableDeliveryPSStrMap, phPSStrMap, startTime);
					} catch (Exception e) {
						transTimeTemp.addAndGet(DateUtil
								.getDurationNano(transStartT));
						throw new ETLException(null, e);
					}
					if (lookupValue == null) {
						if (NotMatchType.REJECT == lookupColumn
								.getNotMatchType()) {
							result = null;
							if (logger != null) {
								logger.trace(new StringBuilder(
										"The data is rejected when retrieving "
												+ "the lookup column mapping: "
												+ "\n\t")
										.append(lookupColumn).append(
												"\n\tFrom the ").append(
												"mapping table ").append(
												tableMap).append(
												" and the database ").append(
												"table ").append(tableName)
										.append(". And the rejected ")
										.append("incoming data:").append(
												"\n\t ").append(
												inColumnMap.toString())
										.toString());
							}
							transTimeTemp.addAndGet(DateUtil
									.getDurationNano(transStartT));
							return result;
						} else {
							value = JDBCUtil.getDefaultValue(lookupColumn);
						}
					} else {
						value = lookupValue;
					}
				} else {
					try {
						value = JDBCUtil.getRealValue(type, column, column
								.getTransformation(), inColumnMap, rg, null,
								null,	startTime, con, logger);
					} catch (Exception e) {
						if (logger != null) {
							logger.error(ETLMessages.getServerString(
									"CONSUMER_ERROR_GET_REAL_VALUE",
									new Object[] { column.getName(),
											tableMap, tableName,
											inColumnMap.toString() }));
						}
						transTimeTemp.addAndGet(DateUtil
								.getDurationNano(transStartT));
						throw new ETLException(null, e);
					}
				}
				ModelUtil.putOutColumn(result, column, value);

				Object deliveryValue = getDataInstanceOf(value);
				// Delivery key
				if (column.isDeliveryKey()) {
					deliveryKeyBuilder.append(column.getName()).append("_");
					// A lookup column only joins the delivery list when its
					// value is a number greater than -1
					if (column instanceof LookupColumnMapping
							&& !(((column instanceof LookupColumnMapping)
									&& ((deliveryValue instanceof Integer && (Integer) deliveryValue > -1)
											|| deliveryValue instanceof Double && (Double) deliveryValue > -1 || (deliveryValue instanceof Float && (Float) deliveryValue > -1)))))
						continue;
					deliveryList.add(value);
					deliveryList2.add(value);
					// Nullable key values are added twice to the second list, which is used only
					// when some key value is null, probably to fill both parts of an "IS NULL OR
					// =" style check.
					if (column.isNullable())
						deliveryList2.add(value);
					if (value == null)
						hasNull = true;
				}
			}
		}//for

		// When any key value is null, the doubled list replaces the plain one and "NULL_" prefixes
		// the key, selecting a separate delivery statement.
		if (hasNull) {
			// Recheck the delivery list
			deliveryList.clear();
			deliveryList.addAll(deliveryList2);
			deliveryKeyBuilder.insert(0, "NULL_");
		}
		return result;
	}

	/**
	 * Tries Integer, then Double, then Float parsing on strings. For example "5" gives 5 and "5.5"
	 * gives 5.5, while text that parses as none is returned unchanged. The Float step is only
	 * reached when Double parsing fails, which also fails Float.
	 */
	private static Object getDataInstanceOf(Object valueInput){
		Object valueInstance = null;
		if(valueInput == null)
			return valueInstance;
		
		if(valueInput instanceof String){
			try {
				valueInstance = new Integer(Integer.parseInt((String)valueInput));
			} catch (NumberFormatException e) {
				try {
					valueInstance = new Double(Double.parseDouble((String)valueInput));
				} catch (NumberFormatException e1) {
					try {
						valueInstance = new Float(Float.valueOf((String)valueInput));
					} catch (NumberFormatException e2) {
						return valueInput;
					}
				}
			}
		}else{
			return valueInput;
		}
		
		return valueInstance;
	}
	
	/**
	 * Soft keys and values let the garbage collector drop entries under memory pressure, so a miss
	 * never means the row is absent; all access goes through synchronized blocks because
	 * ReferenceMap itself is not thread-safe.
	 */
	private static Map<String, Object> queryCache = new ReferenceMap(
			ReferenceMap.SOFT, ReferenceMap.SOFT);
	// In one table level, one key has only one value
	private static Object getLookupValueForOneColumn(
			ConcurrentMap<String, AtomicInteger> indexMap,
			TableMapping parentTable, String parentTableName,
			String parentColumn, String lookupKeys, List<Object> lookupValues,
			List<Object> phValues, Map<String, PreparedStatement> phStmtMap,
			Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap,
			boolean needLock, NotMatchType notMatchType, int sqlType, int scale,
			AtomicLong insertedRows,
			Map<String, AtomicLong> tableTransformTimeMap,
			Map<String, AtomicLong> tableTransformLookUpQueryTimeMap,
			Map<String, AtomicLong> tableTransformLookUpLockTimeMap,
			Map<String, AtomicLong> tableTransformPHTimeMap,
			Map<String, AtomicLong> tableSQLTimeMap,
			Map<String, AtomicInteger> tableInRowsMap,
			Map<String, AtomicInteger> tableQueryCacheHitMap,
			Map<String, AtomicInteger> tableQueryCacheMissMap, Logger logger,
			Map<String, Map<String, String>> tableDeliveryPSStrMap,
			Map<String, String> phPSStrMap) throws ETLException {
		Object result = null;
		if (parentTable == null || parentTableName == null
				|| parentColumn == null || lookupKeys == null
				|| lookupKeys.length() == 0 || lookupValues == null
				|| lookupValues.size() == 0 || indexMap == null) {
			return result;
		}
		String parentTableMap = parentTable.getMapURI();
		String parentSurrogateKey = parentTable.getSurrogateKey();
		AtomicLong transTimeTemp = tableTransformTimeMap.get(parentTableMap);
		AtomicLong transLookUpQueryTimeTemp = tableTransformLookUpQueryTimeMap.get(parentTableMap);
		AtomicLong transLookupLockTimeTemp = tableTransformLookUpLockTimeMap.get(parentTableMap);
		AtomicLong transPHTimeTemp = tableTransformPHTimeMap.get(parentTableMap);
		
		AtomicInteger queryCacheHitTemp = tableQueryCacheHitMap.get(parentTableMap);
		AtomicInteger queryCacheMissTemp = tableQueryCacheMissMap.get(parentTableMap);
		
		long transStartT = System.nanoTime();
		AtomicLong sqlTimeTemp = tableSQLTimeMap.get(parentTableMap);
		AtomicInteger inCountTemp = tableInRowsMap.get(parentTableMap);
		Map<String, PreparedStatement> deliveryPSMap = tableDeliveryPStmtMap
				.get(parentTableName);
		PreparedStatement deliveryPS = null;
		if (deliveryPSMap != null) {
			deliveryPS = deliveryPSMap.get(lookupKeys);
		}
		String deliveryPSStr = null;
		Map<String, String> deliveryPSStrMap = tableDeliveryPSStrMap
				.get(parentTableName);
		if (deliveryPSStrMap != null) {
			deliveryPSStr = deliveryPSStrMap.get(lookupKeys);
		}
		ReadWriteLock tableLock = null;
		boolean writeLock = false; // need unlock or not
		long transStartT1 = 0; // start time to record the transformation time
		// after inserting a place holder
		try {
			long transLookUpQueryStartT1 = System.nanoTime();
			Object selectedValue = null;
			// The cache key is the MD5 of the delivery SQL text followed by the lookup values, so
			// the same values looked up through a different statement get a different entry.
			String key = generateQueryKey(deliveryPSStr, lookupValues);
			
			// Try the query cache first
			synchronized (queryCache) {
				selectedValue = queryCache.get(key);
			}
			if(selectedValue != null){
				transLookUpQueryTimeTemp.addAndGet(DateUtil
						.getDurationNano(transLookUpQueryStartT1));
				queryCacheHitTemp.incrementAndGet();
			} else {
				queryCacheMissTemp.incrementAndGet();
				// Needs to lock every time we insert one record to database
				if (needLock) {
					long transLookUpLockStartT1 = System.nanoTime();
					tableLock = MapGroupStorage.getTableLock(parentTableName);
					tableLock.writeLock().lock();
					writeLock = true;
					transLookupLockTimeTemp.addAndGet(DateUtil.getDurationNano(transLookUpLockStartT1));
				}
				// Request from database
				selectedValue = JDBCUtil
						.getSelectedColumnValueFromDeliveryKeys(deliveryPS,
								lookupValues, sqlType, scale, deliveryPSStr,
								lookupKeys);

				if (selectedValue != null) {
					// Lines for double check
					synchronized (queryCache) {
						Object o = queryCache.get(key);
						if (o == null) {
							queryCache.put(key, selectedValue);
						} else {
							selectedValue = o;
						}
					}
				}
				
				transLookUpQueryTimeTemp.addAndGet(DateUtil
						.getDurationNano(transLookUpQueryStartT1));
				// A place holder is inserted only when the looked-up column is the parent's
				// surrogate key and the not-match type is INSERT; otherwise a miss returns null.
				if (selectedValue == null
						&& parentColumn.equals(parentSurrogateKey)
						&& NotMatchType.INSERT == notMatchType) {
					// No row found: insert a place holder with a new surrogate key
					AtomicInteger index = indexMap.get(parentTableName);
					Integer id = index.getAndIncrement();
					StringBuilder keyBuilder = new StringBuilder();
					keyBuilder.append(parentTableName).append("_").append(
							lookupKeys);
					PreparedStatement ps = phStmtMap.get(keyBuilder.toString());
					String psStr = phPSStrMap.get(keyBuilder.toString());
					transTimeTemp.addAndGet(DateUtil
							.getDurationNano(transStartT));
					long sqlStartT = System.nanoTime();
					try {
						long phStartT = System.nanoTime();
	
						JDBCUtil.executeInsertPlaceholder(ps, phValues, id,
								parentTable.containSoftDeleted());
	
						transPHTimeTemp.addAndGet(DateUtil
								.getDurationNano(phStartT));
					} catch (ETLException e) {
						// Gives back the surrogate id taken above. This only restores the sequence
						// if no other thread took an id in between, which the write lock ensures
						// when needLock is true.
						index.decrementAndGet();
						if (logger != null) {
							logger.error(ETLMessages.getServerString(
									"CONSUMER_ERROR_INSERT_PLACEHOLDER_STATEMENT",
									new Object[] { psStr, id, phValues }));
						}
						throw new ETLException(null, e);
					}
					sqlTimeTemp.addAndGet(DateUtil
							.getDurationNano(sqlStartT));
					transStartT1 = System.nanoTime();
					// Release the table lock after the place holder is inserted
					if (needLock && tableLock != null) {
						long transLookUpLockStartT1 = System.nanoTime();
						tableLock.writeLock().unlock();
						writeLock = false;
						transLookupLockTimeTemp.addAndGet(DateUtil.getDurationNano(transLookUpLockStartT1));
					}
	
					selectedValue = id;
					logger
							.trace(new StringBuilder(
									"Inserted the place holder to the database ")
									.append("table ").append(parentTableName)
									.append(" with the surrogate key ").append(
											id).append(" through the SQL:")
									.append("\n\t").append(psStr).append("\n\t")
									.append("And the values for the parameters ")
									.append("are:").append(phValues).toString());
					insertedRows.incrementAndGet();
					inCountTemp.incrementAndGet();
				}
			}
			result = selectedValue;

		} finally {

			// Unlocks only if the write lock is still held, for example after a cache-missed
			// select that found a value or after a failed insert.
			if (needLock && tableLock != null) {
				long transLookUpLockStartT1 = System.nanoTime();
				if (writeLock) {
					tableLock.writeLock().unlock();
				}
				transLookupLockTimeTemp.addAndGet(DateUtil.getDurationNano(transLookUpLockStartT1));
			}
			if (transStartT1 > 0) {
				transTimeTemp.addAndGet(DateUtil.getDurationNano(transStartT1));
			}
		}
		return result;
	}
	
	private static String generateQueryKey(String queryTemplate,
			List<Object> queryValues) {
		StringBuffer sb = new StringBuffer(queryTemplate);
		for(Object o : queryValues){
			sb.append(o);
		}
		
		return StringUtil.getMD5(sb.toString());
	}

	// MD5 of the first predicate value
	private static String getValueFromLocalTranfomMD5(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			List<Predicate> predicates, RGType type) {
		String result = null;
		if (predicates == null || predicates.size() == 0) {
			return result;
		}
		String inValue = null;
		Predicate preObj = predicates.get(0);
		inValue = ModelUtil.getValueFromInColumnMap(preObj, inColumnMap, type);
		if (inValue != null) {
			result = StringUtil.getMD5(inValue);
		}
		return result;
	}

	// Repository item id of the resource group followed by the column default value
	private static String getValueFromLocalTranfomGetSourceID(
			ColumnMapping columnMapping, ResourceGroup rg) {
		String result = null;
		if (rg == null) {
			return result;
		}
		String repoItemId = rg.getRepoItemID();
		if (repoItemId != null) {
			StringBuilder valueBuilder = new StringBuilder();
			valueBuilder.append(repoItemId);
			String inValue = null;
			if (columnMapping != null) {
				inValue = columnMapping.getDefaultValue();
			}
			if (inValue == null) {
				inValue = "";
			}
			valueBuilder.append(inValue);
			result = valueBuilder.toString();
		}
		return result;
	}

	// Get parameter
	private static String getValueFromLocalTranfomGetParameter(
			List<Object> referObjs, ResourceGroup rg) {
		String result = null;
		if (rg == null || referObjs == null || referObjs.size() != 1) {
			return result;
		}
		String paraName = null;
		paraName = (String) referObjs.get(0);
		Object value = ModelUtil.getParamValueByName(rg
				.getDCSThreadLocalParameters(), paraName);
		if (value != null) {
			result = value.toString();
		}
		return result;
	}

	// Truncate
	private static String getValueFromLocalTranfomTruncate(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;
		// We should always two objects for this Function
		if (referObjs == null || referObjs.size() != 2) {
			return result;
		}
		Object referObj = referObjs.get(0);
		String truncateSource = null;
		if (referObj != null && referObj instanceof Predicate) {
			truncateSource = ModelUtil.getValueFromInColumnMap(
					(Predicate) referObj, inColumnMap, type);
		}
		if (truncateSource != null) {
			Object truncateObj = referObjs.get(1);
			int truncateValue = 0;
			if (truncateObj != null) {
				// Integer.valueOf throws NumberFormatException for a non-numeric length. Positive
				// n truncates with true and negative n with false; 0 yields "".
				truncateValue = Integer.valueOf(truncateObj.toString());
			}
			if (truncateValue == 0) {
				result = "";
			} else if (truncateValue > 0) {
				result = StringUtil.truncateString(truncateValue, truncateSource,
						true);
			} else if (truncateValue < 0) {
				result = StringUtil.truncateString(-truncateValue,
						truncateSource, false);
			}
		}
		return result;
	}

	// Concat
	private static String getValueFromLocalTranfomConcat(
			Map<String, InColumn> inColumnMap, List<Predicate> predicates,
			List<Object> referObjs, ResourceGroup rg,
			ColumnMapping columnMapping, Connection con, String startTime,
			Logger logger) throws ETLException {
		String result = null;
		if (referObjs == null) {
			return result;
		}
		StringBuilder valueBuilder = new StringBuilder();
		for (Object referObj : referObjs) {
			if (referObj != null && referObj instanceof Predicate) {
				String inValue = ModelUtil.getValueFromInColumnMap(
						(Predicate) referObj, inColumnMap, rg.getType());
				if (inValue == null) {
					inValue = "";
				}
				valueBuilder.append(inValue);
			} else if (referObj != null && referObj instanceof Transformation) {
				Transformation transform = (Transformation) referObj;
				String inValue = getLocalTransformValue(transform
						.getStatement(), inColumnMap, predicates, transform
						.getReferObjs(), rg, null, columnMapping, con,
						startTime, logger);
				if (inValue == null) {
					inValue = "";
				}
				valueBuilder.append(inValue);
			} else {
				if (referObj == null) {
					referObj = "";
				}
				valueBuilder.append(referObj);
			}
		}
		result = valueBuilder.toString();
		return result;
	}

	// SubFromLastChar
	private static String getValueFromLocalTranfomSubFromLastChar(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;
		if (referObjs == null || referObjs.size() != 3) {
			return result;
		}
		Object referObj = referObjs.get(0);
		String subSource = null;
		if (referObj != null) {
			if (referObj instanceof Predicate) {
				subSource = ModelUtil.getValueFromInColumnMap(
						(Predicate) referObj, inColumnMap, type);
			} else {
				subSource = referObj.toString();
			}
		}
		if (subSource != null) {
			Object charObj = referObjs.get(1);
			if (charObj != null) {
				String charStr = null;
				charStr = charObj.toString();
				String tempResult = null;
				if (charStr.length() > 0) {
					int index = subSource.lastIndexOf(charStr);
					// If the char is absent, lastIndexOf gives -1 and substring(0) keeps the whole
					// source. For example "a/b/c" with "/" gives "c".
					tempResult = subSource.substring(index + 1);
				} else {
					tempResult = subSource;
				}
				if (tempResult != null && tempResult.length() > 0) {
					Object subType = referObjs.get(2);
					int subTypeInt = 0;
					if (subType != null && subType instanceof Integer) {
						subTypeInt = (Integer) (subType);
					}
					// 1 = initCap, 2 = upper case, 3 = lower case; any other value or a
					// non-Integer keeps the text as is.
					switch (subTypeInt) {
					case 1:
						result = StringUtil.initCap(tempResult);
						break;
					case 2:
						result = tempResult.toUpperCase();
						break;
					case 3:
						result = tempResult.toLowerCase();
						break;
					default:
						result = tempResult;
						break;
					}
				}
			} else {
				result = subSource;
			}
		}

		return result;
	}

	// GetDateID
	private static String getValueFromLocalTransformGetDateID(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type, DBType dbType, String startTime, Connection con,
			Logger logger) throws ETLException {
		String result = null;
		if (referObjs != null && referObjs.size() != 0) {
			if (referObjs.size() == 1) {
				Object referObj = referObjs.get(0);
				if (referObj instanceof Predicate) {
					String time = ModelUtil.getValueFromInColumnMap(
							(Predicate) referObj, inColumnMap, type);
					if (time == null) {
						return result;
					}
					String formattedTime = time;
					try {
						// If parsing fails, the raw time text is passed on unformatted.
						Date date = DateUtil.parseDate(new StringBuilder(time));
						formattedTime = DateUtil.formatDateValue(date,
								"yyyy-MM-dd");
					} catch (ParseException e) {
						logger
								.trace(new StringBuilder(
										"Failed to convert time value of ")
										.append(time)
										.append(" to format yyyy-MM-dd.")
										.toString());
					}
					// With more than one refer object nothing is computed and null is returned.
					result = JDBCUtil.getETLDateID(con, dbType, formattedTime);
				}
			}
		} else {
			String etlStartTime = startTime;
			if (etlStartTime == null) {
				etlStartTime = DateUtil
						.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
			}
			result = JDBCUtil.getETLDateID(con, dbType, etlStartTime);
		}

		return result;
	}

	/**
	 * Local Transform function to get the Timesheet Start Day (the first day
	 * of the week) from the given day.
	 * eg: return "2014-11-16" when current date is '2014-11-18'
	 * 
	 * @param inColumnMap the incoming data.
	 * @param predicates the predicate of the input column.
	 * @param type the resource group type.
	 * @return Timesheet Start Day
	 * yyyy-MM-dd
	 */
	private static String getValueFromLocalTranfomtTimesheetStartDay(
			Map<String, InColumn> inColumnMap, List<Predicate> predicates,
			RGType type) {
		if (predicates == null || predicates.size() != 1)
			return null;
		Predicate preObj = predicates.get(0);
		String inValue = ModelUtil
				.getValueFromInColumnMap(preObj, inColumnMap, type);
		if (inValue == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd");
		try {
			cal.setTime(dtFmt.parse(inValue));
			// DAY_OF_WEEK is 1 for Sunday, so subtracting it minus one moves to the previous
			// Sunday. For example, 2014-11-18 (a Tuesday, 3) gives 2014-11-16.
			return DateUtil.addDays(inValue, "+",1 - cal.get(Calendar.DAY_OF_WEEK));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Local Transform function to get date value from 'yyyy-MM-dd HH:mm:ss'
	 * format timestamp value.
	 * 
	 * @param inColumnMap the incoming data.
	 * @param predicates the predicate of the input column.
	 * @param type the resource group type.
	 * @return Date
	 * yyyy-MM-dd
	 */
	private static String getValueFromLocalTranfomtDateFromTimestamp(
			Map<String, InColumn> inColumnMap, List<Predicate> predicates,
			RGType type) {
		if (predicates == null || predicates.size() != 1)
			return null;
		Predicate preObj = predicates.get(0);
		String inValue = ModelUtil
				.getValueFromInColumnMap(preObj, inColumnMap, type);
		if (inValue == null) {
			return null;
		}
		try {
			return DateUtil.getDate(inValue);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Local Transform function to get day of week value from 'yyyy-MM-dd HH:mm:ss'
	 * format timestamp value.
	 * 
	 * @param inColumnMap the incoming data.
	 * @param predicates the predicate of the input column.
	 * @param type the resource group type.
	 * @return the day of week.
	 */
	private static String getValueFromLocalTranfomtDayOfWeek(
			Map<String, InColumn> inColumnMap, List<Predicate> predicates,
			RGType type) {
		if (predicates == null || predicates.size() != 1)
			return null;
		Predicate preObj = predicates.get(0);
		String inValue = ModelUtil
				.getValueFromInColumnMap(preObj, inColumnMap, type);
		if (inValue == null) {
			return null;
		}
		try {
			return DateUtil.getDayOfWeek(inValue);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	// SubToChar
	private static String getValueFromLocalTranfomSubToChar(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;
		if (referObjs == null || referObjs.size() != 3) {
			return result;
		}
		Object referObj = referObjs.get(0);
		String subSource = null;
		if (referObj != null) {
			if (referObj instanceof Predicate) {
				subSource = ModelUtil.getValueFromInColumnMap(
						(Predicate) referObj, inColumnMap, type);
			} else {
				subSource = referObj.toString();
			}
		}
		if (subSource != null) {
			Object start = referObjs.get(1);
			int startInt = 0;
			if (start != null && start instanceof Integer) {
				startInt = (Integer) start;
			}
			Object strObj = referObjs.get(2);
			int end = subSource.length();
			if (strObj != null) {
				String str = (String) strObj;
				int index = subSource.indexOf(str);
				if (index > -1) {
					end = index + str.length();
				}
			}
			// Takes text from the start index through the end of the first match of the marker,
			// inclusive. For example "ab:cd" with start 0 and ":" gives "ab:". It throws if start
			// is past the end.
			result = subSource.substring(startInt, end);
		}
		return result;
	}

	// countstr
	private static String getValueFromLocalTranfomCountStr(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;
		if (referObjs == null || referObjs.size() == 0) {
			return result;
		}
		Object referObj = referObjs.get(0);
		String subSource = null;
		if (referObj != null) {
			if (referObj instanceof Predicate) {
				subSource = ModelUtil.getValueFromInColumnMap(
						(Predicate) referObj, inColumnMap, type);
			} else {
				subSource = referObj.toString();
			}
		}
		Integer count = 0;
		if (subSource != null) {
			StringBuilder splitBuilder = new StringBuilder();
			// Ignore the first one for the value to be split
			for (int i = 1; i < referObjs.size(); i++) {
				Object charObj = referObjs.get(i);
				if (charObj != null) {
					splitBuilder.delete(0, splitBuilder.length());
					// Each separator is escaped with a backslash before being used as a regex, so
					// only single special characters split as literals. Counts add up across
					// separators, and empty pieces are not counted.
					splitBuilder.append("\\").append(charObj);
					String[] strItems = subSource.trim().split(
							splitBuilder.toString());
					for (String strItem : strItems) {
						if (strItem != null && strItem.trim().length() > 0) {
							count++;
						}
					}
				}
			}
		}
		result = count.toString();
		return result;
	}

	// case lookup map
	private static String getValueFromLocalTranfomCase(
			Map<String, InColumn> inColumnMap, List<Predicate> predicates,
			List<Object> referObjs, ResourceGroup rg, DBType dbType,
			ColumnMapping columnMapping, Connection con, String startTime,
			Logger logger) throws ETLException {
		String result = null;
		if (referObjs == null || referObjs.size() < 2 || rg == null) {
			return result;
		}
		RGType type = rg.getType();
		// first one to get the value as the key for the map
		Object key = referObjs.get(0);
		String keyValue = null;
		if (key != null && key instanceof Predicate) {
			keyValue = ModelUtil
					.getValueFromInColumnMap((Predicate) key, inColumnMap, type);
		} else if (key != null && key instanceof Transformation) {
			Transformation keyTransform = (Transformation) key;
			keyValue = getLocalTransformValue(keyTransform.getStatement(),
					inColumnMap, predicates, keyTransform.getReferObjs(), rg,
					dbType, columnMapping, con, startTime, logger);
		}

		if (keyValue != null) {
			// The referred objects are the keys, the label map, then the default (null if none).
			Object values = referObjs.get(referObjs.size() - 2);
			if (values != null && values instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> valuesMap = (Map<String, Object>) values;
				Object value = valuesMap.get(keyValue);
				if (value == null) {
					value = referObjs.get(referObjs.size() - 1);
				}
				if (value != null) {
					if (value instanceof Predicate) {
						result = ModelUtil.getValueFromInColumnMap(
								(Predicate) value, inColumnMap, type);
					} else if (value instanceof Transformation) {
						Transformation transform = (Transformation) value;
						result = getLocalTransformValue(transform
								.getStatement(), inColumnMap, predicates,
								transform.getReferObjs(), rg, null,
								columnMapping, con, startTime, logger);
					} else if (value instanceof String) {
						result = (String) value;
					}
				}
			}
		}

		return result;
	}

	// Extracts the upper-cased record key from a CQ href, or the MD5 of the
	// href if it is not in a known CQ format
	private static String getValueFromLocalTranfomExtractFromCQKeys(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		if (referObjs == null || referObjs.size() != 1) {
			return result;
		}
		Object referObj = referObjs.get(0);
		String hrefValue = null;
		if (referObj != null) {
			if (referObj instanceof Predicate) {
				hrefValue = ModelUtil.getValueFromInColumnMap(
						(Predicate) referObj, inColumnMap, type);
			} else {
				hrefValue = referObj.toString();
			}
		}

		if (hrefValue != null && hrefValue.length() != 0) {
			int start = hrefValue.indexOf("cqrest/");
			int length = 0;
			// The prefix length is counted from where "cqrest/" or "cqweb/" starts. The remainder
			// has "/db/" and "/record/" collapsed and "-" turned into "/", then is upper-cased.
			if (-1 == start) { // If it is not CQ rest API format;
				start = hrefValue.indexOf("cqweb/");
				if (start > -1) {
					length = "cqweb/oslc/repo/".length();
				}
			} else {
				length = "cqrest/repo/".length();
			}

			if (-1 == start) {
				result = StringUtil.getMD5(hrefValue);
			} else {
				String subSource = hrefValue.substring(start + length);
				if (subSource != null && subSource.length() > 0) {
					subSource = subSource.replaceAll("/db/", "/").replaceAll(
							"/record/", "/").replaceAll("-", "/");
				}

				if (subSource != null) {
					result = subSource.toUpperCase();
				}
			}
		}
		return result;
	}

	// This function returns the value of the column, and if it is null or
	// blank returns the text "Artifact Deleted"
	private static String getValueFromLocalTranfomArtifactDeletedIfNull(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		// We should always one object for this Function
		if (referObjs == null || referObjs.size() != 1) {
			return result;
		}

		Object referObj = referObjs.get(0);
		String source = null;
		if (referObj != null && referObj instanceof Predicate) {
			source = ModelUtil.getValueFromInColumnMap((Predicate) referObj,
					inColumnMap, type);
		}

		if (referObj != null && referObj instanceof Predicate) {
			source = ModelUtil.getValueFromInColumnMap((Predicate) referObj,
					inColumnMap, type);
		}

		if (source == null || source.length() == 0) {
			result = "Artifact Deleted";
		} else {
			result = source;
		}

		return result;
	}

	// This function checks the Assign to column of a row, and if it is null or blank
	// add the text "Unassigned"
	private static String getValueFromLocalTranfomUnassignedIfNull(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		// We should always one object for this Function
		if (referObjs == null || referObjs.size() != 1) {
			return result;
		}

		Object referObj = referObjs.get(0);
		String source = null;
		if (referObj != null && referObj instanceof Predicate) {
			source = ModelUtil.getValueFromInColumnMap((Predicate) referObj,
					inColumnMap, type);
		}

		if (source == null || source.length() == 0) {
			result = "Unassigned";
		} else {
			result = source;
		}

		return result;
	}

	// function: parseBoolean.
	// parse boolean.
	// eg: false -> 0, true -> 1.
	private static String getValueFromLocalTranfomParseBoolean(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		// We should always one object for this Function
		if (referObjs == null || referObjs.size() != 1) {
			return result;
		}

		Object referObj = referObjs.get(0);
		String source = null;
		if (referObj != null && referObj instanceof Predicate) {
			source = ModelUtil.getValueFromInColumnMap((Predicate) referObj,
					inColumnMap, type);
		}

		if (source == null || source.length() == 0) {
			result = "0";
		} else {
			result = Boolean.parseBoolean(source) ? "1" : "0";
		}

		return result;
	}

	// function: stateGroupID.
	// state group id.
	// eg: open => OPEN_STATES,
	// inprogress => IN_PROGRESS_STATES,
	// closed => CLOSED_STATES.
	private static String getValueFromLocalTranfomStateGroupID(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		// We should always one object for this Function
		if (referObjs == null || referObjs.size() != 1) {
			return result;
		}

		Object referObj = referObjs.get(0);
		String source = null;
		if (referObj != null && referObj instanceof Predicate) {
			source = ModelUtil.getValueFromInColumnMap((Predicate) referObj,
					inColumnMap, type);
		}

		if (source == null || source.length() == 0) {
			result = "OPEN_STATES";
		} else {
			if (source.equals("open")) {
				result = "OPEN_STATES";
			} else if (source.equals("inprogress")) {
				result = "IN_PROGRESS_STATES";
			} else if (source.equals("closed")) {
				result = "CLOSED_STATES";
			} else {
				result = "OPEN_STATES";
			}
		}

		return result;
	}

	// function: stateGroupName.
	// state group name.
	// eg: open => Open,
	// inprogress => InProgress,
	// closed => Closed.
	private static String getValueFromLocalTranfomStateGroupName(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		// We should always one object for this Function
		if (referObjs == null || referObjs.size() != 1) {
			return result;
		}

		Object referObj = referObjs.get(0);
		String source = null;
		if (referObj != null && referObj instanceof Predicate) {
			source = ModelUtil.getValueFromInColumnMap((Predicate) referObj,
					inColumnMap, type);
		}

		if (source == null || source.length() == 0) {
			result = "Open";
		} else {
			if (source.equals("open")) {
				result = "Open";
			} else if (source.equals("inprogress")) {
				result = "InProgress";
			} else if (source.equals("closed")) {
				result = "Closed";
			} else {
				result = "Open";
			}
		}

		return result;
	}

	// function: oslcTypeId.
	// state type name.
	// eg: defect => Defect,
	// task => Quality Task,
	// planItem => Implementation Request,
	// requirementChangeRequest => Requirement Change Request.
	private static String getValueFromLocalTranfomOslcTypeId(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		// We should always one object for this Function
		if (referObjs == null || referObjs.size() != 1) {
			return result;
		}

		Object referObj = referObjs.get(0);
		String source = null;
		if (referObj != null && referObj instanceof Predicate) {
			source = ModelUtil.getValueFromInColumnMap((Predicate) referObj,
					inColumnMap, type);
		}

		if (source == null || source.length() == 0) {
			result = "";
		} else {
			if (source.equals("defect")) {
				result = "Defect";
			} else if (source.equals("task")) {
				result = "Quality Task";
			} else if (source.equals("planItem")) {
				result = "Implementation Request";
			} else if (source.equals("requirementChangeRequest")) {
				result = "Requirement Change Request";
			} else {
				result = "";
			}
		}

		return result;
	}

	// if value[0] is true then return "Artifact Deleted".
	// otherwise return value[1].
	private static String getValueFromLocalTranfomArtifactDeletedIfPurged(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		// We should always two objects for this Function
		if (referObjs == null || referObjs.size() != 2) {
			return result;
		}

		Object referObj1 = referObjs.get(0);
		String source1 = null;
		if (referObj1 != null && referObj1 instanceof Predicate) {
			source1 = ModelUtil.getValueFromInColumnMap((Predicate) referObj1,
					inColumnMap, type);
		}

		Object referObj2 = referObjs.get(1);
		String source2 = null;
		if (referObj2 != null && referObj2 instanceof Predicate) {
			source2 = ModelUtil.getValueFromInColumnMap((Predicate) referObj2,
					inColumnMap, type);
		}

		if (source1 == null || source1.length() == 0) {
			result = source2;
		} else {
			// A non-"true" flag, including any unparseable text, selects the second value.
			result = Boolean.parseBoolean(source1) ? "Artifact Deleted" : source2;
		}

		return result;
	}

	// if value[0] is true then return value[1].
	// otherwise return value[2].
	private static String getValueFromLocalTranfomEnumOrValue(
			Map<String, InColumn> inColumnMap, List<Object> referObjs,
			RGType type) {
		String result = null;

		// We should always three objects for this Function
		if (referObjs == null || referObjs.size() != 3) {
			return result;
		}

		Object referObj1 = referObjs.get(0);
		String source1 = null;
		if (referObj1 != null && referObj1 instanceof Predicate) {
			source1 = ModelUtil.getValueFromInColumnMap((Predicate) referObj1,
					inColumnMap, type);
		}

		Object referObj2 = referObjs.get(1);
		String source2 = null;
		if (referObj2 != null && referObj2 instanceof Predicate) {
			source2 = ModelUtil.getValueFromInColumnMap((Predicate) referObj2,
					inColumnMap, type);
		}

		Object referObj3 = referObjs.get(2);
		String source3 = null;
		if (referObj3 != null && referObj3 instanceof Predicate) {
			source3 = ModelUtil.getValueFromInColumnMap((Predicate) referObj3,
					inColumnMap, type);
		}

		// Only a "true" flag selects the second value; any other flag, blank included, the third.
		result = Boolean.parseBoolean(source1) ? source2 : source3;

		return result;
	}
}
