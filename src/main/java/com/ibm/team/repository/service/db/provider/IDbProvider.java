/*
 * Describes what the repository needs from one database backend, so callers can stay
 * vendor-neutral. Implementations open and release connections by location string and generate DDL
 * as arrays or lists of statements for the caller to run. They inspect and alter live schemas
 * through a passed Connection, and report vendor facts such as name-length limits, reserved words,
 * type names and isolation-level values. Other members route JDBC value binding, SQLException
 * classification and vendor SQL fragments (row limits, operators, queryable-mapping statements)
 * through the provider. Methods that touch the database take the caller's Connection as an
 * argument, so the caller chooses the transaction they run in.
 */
package com.ibm.team.repository.service.db.provider;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;
import com.ibm.team.repository.service.internal.query.crud.util.SymbolLookup;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface IDbProvider {
    /**
     * Chooses the column type of the temporary table made by newLargeInListValueTempTable, which
     * also takes a maxLength alongside it.
     */
    public enum IN_LIST_SOURCE_TYPE {STRING, UUID, INT};
    /**
     * Answer type of whenAreContraintsValidated: whether the database checks constraints as each
     * row is written or only once per batch.
     */
    public enum ConstraintValidation { onEachRow, onEachBatch };

    /**
     * Returns the same IDbProviderInfo type that DbProviderInfo.CURRENT can wrap and forward to.
     */
    public IDbProviderInfo getProviderInfo();

    public String getDefaultConnectionLocation();

    public String getName();

    public void setName(String name);

    /**
     * A location is the string form also returned by getDefaultConnectionLocation and accepted by
     * disconnect; of the three, only opening a connection declares SQLException.
     */
    public Connection getConnection(String location) throws SQLException;

    public void disconnect(String location);

    /**
     * DDL builders return statement text only and execute nothing, so the caller runs the returned
     * statements itself.
     */
    public String[] getCreateStatements(ISchema schema) throws TeamRepositoryException;

    public String[] getCreateTableStatements(ITable table) throws TeamRepositoryException;

    public String[] getCreateViewStatements(IView view) throws TeamRepositoryException;

    /**
     * Index DDL comes back as IIndexStatement objects rather than plain strings, with one overload
     * per schema and one per single table.
     */
    public List<IIndexStatement> getCreateIndexStatements(ISchema schema);

    public List<IIndexStatement> getCreateIndexStatements(ITable table);

    public List<String> getGrantStatements(List<ISchema> schemas, String connectionName) throws TeamRepositoryException;

    public IIndexStatement getDropIndexStatement(IIndex index);

    public void clearIndexMetadataCache(IIndex index);

    public List<IIndexStatement> getDropIndexStatements(ISchema schema);

    public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException;

    public void dropSchema(String schemaNameToDrop, Connection connection, boolean suppressErrors) throws TeamRepositoryException;

    public void dropTable(String schemaName, String tableName, Connection connection) throws TeamRepositoryException;

    public void dropTable(ITable table, Connection connection) throws TeamRepositoryException;

    public void dropView(String schemaName, String viewName, Connection connection) throws TeamRepositoryException;

    public int getTableSize(ITable table, Connection connection) throws TeamRepositoryException;

    public boolean useSingleSchema();

    public String getSingleSchemaName();

    public List<String> getColumnNames(ITable table, Connection connection) throws TeamRepositoryException;

    /**
     * The SQL type comes in as a string separate from the IColumn, so callers can obtain it from
     * getColumnType, getVariableStringColumnType or getFixedStringColumnType.
     */
    public void addColumn(IColumn column, Object initialValue, String sqlType, boolean isNullable, Connection connection) throws TeamRepositoryException;

    public void modifyColumnType(IColumn column, Connection connection) throws TeamRepositoryException;

    public void updateAllValuesInColumn(IColumn column, Object value, Connection connection) throws TeamRepositoryException;

    public void changeColumnNullability(IColumn column, boolean withNull, Connection connection) throws TeamRepositoryException;

    /**
     * Unlike its neighbours, this takes the rdbmodel Column class, not an IColumn.
     */
    public boolean isColumnNullable(Column rdbColumn, Connection connection) throws TeamRepositoryException;

    public String getQualifiedName(ITable table);

    public String getQualifiedName(IIndex index);

    public String getUnqualifiedNameForIndex(String trimmedIndexName, ITable table);

    public String getQualifiedName(IView view);

    public boolean doesTableExist(ITable table, Connection connection) throws TeamRepositoryException;

    public boolean doesIndexExist(IIndex index, Connection connection) throws TeamRepositoryException;

    public boolean isIndexUnique(IIndex index, Connection connection) throws TeamRepositoryException;

    public boolean canUseTableTable();

    public String[] getLockTableQueries();

    public ConstraintValidation whenAreContraintsValidated();

    /**
     * These classifiers inspect a caught SQLException and answer with a boolean instead of
     * rethrowing, so callers decide whether to retry, reconnect or report.
     */
    public boolean isRetryable(SQLException e);

    public boolean isDisconnectedException(SQLException e);

    /**
     * Can itself throw SQLException, so a caller using it inside a catch block needs its own
     * handling to keep the original error from being lost.
     */
    public String getHumanReadableMessage(SQLException e, Connection connection) throws SQLException;

    public boolean isInsufficientAuthorityException(SQLException e);

    public Set<String> getReservedWords();

    /**
     * Maps an int type code to this vendor's SQL type name.
     */
    public String getColumnType(int typeValue);

    /**
     * String types are sized by maxLength, with separate variable-length and fixed-length forms;
     * okToIndex then tells whether a given type string may be used in an index.
     */
    public String getVariableStringColumnType(int maxLength);

    public boolean okToIndex(String sqlType);

    public String getFixedStringColumnType(int maxLength);

    /**
     * Per-vendor identifier length limits that generated index, column, table and schema names
     * must fit within.
     */
    public int getMaxIndexNameLength();

    public int getMaxColumnNameLength();

    public int getMaxTableNameLength();

    public int getMaxSchemaNameLength();

    /**
     * Returns the table names of one schema as a set, so duplicates collapse and no order is
     * promised by the Set type.
     */
    public Set<String> tablesInSchema(Connection connection, String schemaName) throws SQLException;

    /**
     * Each returns the int isolation-level value this provider uses for one standard level, so
     * callers ask the provider instead of hard-coding values.
     */
    public int readUncommitted();

    public int readCommitted();

    public int repeatableRead();

    public int serializable();

    public boolean usesSetBytesForBlobTypes();

    /**
     * Both batch checks take the live connection, so the answer may depend on the driver in use
     * and not only on the vendor.
     */
    public boolean supportsBatchUpdatesWithRowCounts(Connection connection) throws SQLException;

    public boolean supportsBatchUpdates(Connection connection) throws SQLException;

    /**
     * Hooks applied to string values on their way out of and into the database.
     */
    public String convertOutputStringData(String s);

    public String convertInputStringData(String s);

    /**
     * Read together with the timestamp helpers below, which let the provider choose how timestamp
     * values are bound and read.
     */
    public boolean storesLongsForTimestamps();

    /**
     * These helpers route date, timestamp and decimal binding and reading through the provider;
     * argument indexes follow JDBC and start at 1.
     */
    public void setDateArg(PreparedStatement ps, int argumentIndex, Date value) throws SQLException;

    public Date getDate(ResultSet rs, int i) throws SQLException;

    public void setTimestampArg(PreparedStatement ps, int argumentIndex, Timestamp value) throws SQLException;

    public Timestamp getTimestamp(ResultSet rs, int i) throws SQLException;

    /**
     * Produces the timestamp as literal SQL text for statements that embed it instead of binding
     * it.
     */
    public String getTimestampLiteral(Timestamp timestamp);

    public void setBigDecimalArg(PreparedStatement ps, int argumentIndex, BigDecimal value) throws SQLException;

    public void collectStatistics(ISchema schema, Connection connection);

    public boolean closePreparedStatementAfterEachExecuteUpdate();

    public int getBlockSize();

    public Properties dbConnectionProperties();

    public String getLoggableDatabaseLocation(String dbLocation);

    public int getMaximumUserCount();

    public String getUuidTypeName();

    public IJDBCLocation createLocation(String dbName) throws TeamRepositoryException;

    public String getUpdateItemCurrentRowStmt();

    public void setAutoCommitForReadTransactions(Connection connection) throws SQLException;

    public void overrideDbVersionCheck(boolean override);

    public void checkDbVersion(Connection connection) throws TeamRepositoryException, SQLException;

    public void checkDbVersion(Connection connection, boolean throwExceptionOnFailure) throws TeamRepositoryException, SQLException;

    public void checkJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException;
    
    public String getDbVersion(Connection connection) throws TeamRepositoryException, SQLException;

    public String getJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException;

    public boolean supportsSetSchema();

    /**
     * Creates a temporary table for a long IN list and returns its name, which is what
     * dropTempTable later takes.
     */
    public String newLargeInListValueTempTable(IN_LIST_SOURCE_TYPE columnType, int maxLength, Connection dbConnection) throws SQLException, TeamRepositoryException;

    public void dropTempTable(String tempTableName, Connection dbConnection) throws TeamRepositoryException;

    public String createInsertForInLargeListTempTable(String largeInListValueTempTableBaseName);

    public boolean prepareConnectionForLargeInListValueTempTable(Connection connection) throws SQLException;

    public void resetConnectionForLargeInListValueTempTable(Connection connection, boolean isAutoCommitSupported) throws SQLException;

    public void performKeepAliveOperation(Connection connection) throws SQLException;

    public String getVariableStringTypeName();

    public boolean isRowVersioned(Connection connection) throws SQLException;
    
    public void postDropAllObjects(Connection connection) throws TeamRepositoryException;

    /**
     * Returns the JDBC update count from running the statement, letting the provider wrap
     * execution.
     */
    int executeUpdate(PreparedStatement ps) throws SQLException;

    /**
     * Writes its results into the two caller-supplied maps instead of returning them: index
     * descriptors per table, each mapped to a string, and tablespace names per table.
     */
    void getIndexDescriptorAndKeyMapForSchema(Connection connection, String schemaName, String catalogName, String tableName,
                                                String tableSchema, Map<String, Map<IndexDescriptor, String>> indexDescriptorsByTable,
                                                Map<String, String> tablespaceNamesByTable) throws SQLException;

    /**
     * Unlike getCreateIndexStatements, this returns the concrete IndexStatement class for a single
     * index.
     */
    IndexStatement createIndex(IIndex index);

    public String getJDBCDriverFilePath();

    String getConnectionURL(String connectionPoolName);

    void fixDatabaseMetadataForContributedSchemas(Connection connection, String catalog, String schema, String table, String indexName, String columnName,
            String primaryKeyName) throws SQLException;

    public boolean requiresCommitToClearPendingDrop();

    public void setConnectionProperty(String propertyName, String propertyValue);

    boolean isConnectionAffectedByServiceProperties(String propKey);

    public SymbolLookup getISO639LanguageToCollationNames() throws TeamRepositoryException;

    public boolean isAllowedInCluster();

    String getTemplateStmtToInsertQueryableMappings(String string, String string2, String string3);

    String getTemplateSelectStmtToInsertQueryableMappings(String string, String string2, String string3);

    /**
     * Takes one value per mapping column as SQL text and returns a list, so one update may need
     * several statements.
     */
    List<String> getStatementsToUpdateQueryableMappings(String estimatedRowCountColumn, String aliasInsertValue, String resourceIdInsertValue, String lockHoldingResourcesInsertValue, String unlockedResourcesInsertValue,
    		String lockedResourcesInsertValue);

    List<String> getSelectStatementsToUpdateQueryableMappings(String estimatedRowCountColumn);

	String getStatementToInsertQueryableMapping(String querySubjectAlias, String sourceIdColumn, String targetIdColumn, String estimatedRowCountColumn);

	/**
	 * Create a SQL INSERT statement template to be used when adding a row with a URI to URI queryable mapping.
	 * See {@link #getStatementToInsertQueryableMapping(String, String, String, String) getStatementToInsertQueryableMapping()}
	 * <p>
	 * @param queryableMappingsTable name of the table holding the queryable mappings.
	 * @return SQL INSERT statement template to add a row with URI to URI mapping
	 */
	String getTemplateStmtToInsertURLToURLQueryableMappings(String queryableMappingsTable);
	/**
	 * Similar to {@link #getTemplateSelectStmtToInsertQueryableMappings(String, String, String) getTemplateSelectStmtToInsertQueryableMappings()}.
	 * But applies to queryable mappings that involve URLs as the raw values (instead of hashes).
	 *
	 * @param queryableMappingsTable name of the table holding the queryable mappings.
	 * @return SQL SELECT statement template to add a row with URI to URI mapping
	 */
	String getTemplateSelectStmtToInsertURLToURLQueryableMappings(String queryableMappingsTable);
	/**
	 *
	 * Similar to {@link #getStatementToInsertQueryableMapping(String, String, String, String) getStatementToInsertQueryableMapping()}.
	 * But applies to queryable mappings that involve URLs as the raw values (instead of hashes).
	 *
	 *@param mappingAlias of the mapping
	 *@param sourceURIInsertValue value for the source URI
	 *@return SQL statement to add a row with URI to URI mapping
	 */
	String getStatementToInsertURLToURLQueryableMappings(String mappingAlias, String sourceURIInsertValue, String targetURLInsertValue, String mappingTargetURIValue);

    String getColumnValueStartsWithAnotherColumnValueQuery(String table, String keyColumn, String anotherColumn, String rightTable);

    /**
     * SQL operator spellings differ by vendor, so concatenation, length, substring, trim and
     * coalesce are all fetched from here.
     */
    String getConcatOperator();

    String getLengthOperator();

    String getSubstringOperator();

    String getTrimOperator();

    String getCoalesceOperator();

    /**
     * Both take rows of cell text, with the outer list per row and the inner list per column; one
     * yields a table expression, the other a select over the same rows.
     */
    String getValuesTableExpression(List<List<String>> dataRows);
    String selectValuesTableExpression(List<List<String>> dataRows);

    String dropConstraintsBeforeDroppingIndexIfNecessary(Connection connection, IIndex indexToDrop) throws SQLException;

    String getPseudoSelect(int rowLimit);
    boolean needsUrlHashes();

    /**
     * The isNotForWhere flag lets the hash expression differ depending on whether it ends up in a
     * WHERE clause.
     */
    String getSqlConvertToHash(String columnName, boolean isNotForWhere);

    int getQueryableStringColumnTruncationLimit();

    /**
     * Reads the live index definitions of one table; dropIndices and dropPrimaryKeyIndex then act
     * on index names within a schema.
     */
    List<IndexDescriptor> getIndices(ITable table, Connection connection) throws TeamRepositoryException;

    void dropIndices(String schemaName, String tableToDropIndicesFrom, List<String> indicesToDrop, Connection connection) throws TeamRepositoryException;

    void dropPrimaryKeyIndex(String schemaName, String tableName, String primaryKeyIndexName, Connection connection) throws TeamRepositoryException;

    void setPrimaryKey(ITable table, Connection connection) throws TeamRepositoryException;

    /**
     * Get the sql statements that determine potential job processing information (JPI).
     *
     * @param schemaName
     * @param tableName
     * @param isFirstSelect
     * @return sql which should only return atomic column values of result {@link Timestamp} [,{@link Timestamp}]
     */
    String getStatementForPotentialJPIs(String schemaName, String tableName, boolean isFirstSelect);

    /**
     * Writing the heart-beat may take several statements, returned as an array, while checking it
     * uses one query.
     */
    String[] getHeartBeatUpdateSql();

    String getHeartBeatQuerySql();

    /**
     * Three ways of limiting a result to rowCount rows, each returning a fragment meant for a
     * different position in the SQL.
     */
    String topNClause(int rowCount);

    String fetchFirstNRowsClause(int rowCount);

    String maxRowNumClause(int rowCount);

    boolean isAddForMixedDataOn32kCastOnInputArgs();

}
