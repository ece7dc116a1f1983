package com.ibm.team.repository.jdbcdriver.internal.derby;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;
import com.ibm.team.repository.service.db.provider.IndexStatement;
import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.query.crud.util.SymbolLookup;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.io.File;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.derby.jdbc.EmbeddedDriver;

/**
 * The provider of an embedded Apache Derby database. The location names the database's folder
 * (see {@link DerbyJDBCLocation}); the database is created there on the first connection and shut
 * down by {@link #disconnect(String)}. Names of schemas, tables, columns and indices are written
 * unquoted, so Derby folds them to upper case, and are looked up in the metadata in upper case.
 */
public class DerbyProvider implements IDbProvider {

	/**
	 * Also the provider's name until setName changes it.
	 */
	public static final String VENDOR = "DERBY"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(DerbyProvider.class);

	/** The oldest Derby release the provider is written for. */
	private static final int MINIMUM_MAJOR_VERSION = 10;
	/**
	 * Both the database and the driver are checked against this: 10.14 and later pass, as does any
	 * release with a higher major number.
	 */
	private static final int MINIMUM_MINOR_VERSION = 14;

	/**
	 * Relative, so DerbyJDBCLocation places it in the server's data directory.
	 */
	private static final String DEFAULT_LOCATION = "repositoryDB"; //$NON-NLS-1$

	/** Derby's limit of the length of identifiers. */
	private static final int MAX_IDENTIFIER_LENGTH = 128;
	/** Derby's largest VARCHAR. */
	private static final int MAX_VARCHAR_LENGTH = 32672;
	/** Derby's largest CHAR. */
	private static final int MAX_CHAR_LENGTH = 254;
	/** Derby's largest page size, which it takes for tables with long rows. */
	private static final int MAX_PAGE_SIZE = 32768;

	/**
	 * Item ids and the UUID columns of temporary IN-list tables share this type, so their values
	 * compare without conversion.
	 */
	private static final String UUID_TYPE = "CHAR(23)"; //$NON-NLS-1$

	/**
	 * Derby keeps declared global temporary tables in the SESSION schema only.
	 */
	private static final String TEMP_TABLE_SCHEMA = "SESSION"; //$NON-NLS-1$
	/**
	 * Each name gets the counter's next value, as in INLIST_1, INLIST_2.
	 */
	private static final String TEMP_TABLE_PREFIX = "INLIST_"; //$NON-NLS-1$
	private static final String TEMP_TABLE_COLUMN = "VAL"; //$NON-NLS-1$

	/** States of a dead connection or a database that is gone. */
	private static final String CONNECTION_EXCEPTION_CLASS = "08"; //$NON-NLS-1$
	private static final String SYSTEM_SHUT_DOWN = "XJ015"; //$NON-NLS-1$
	/** The state Derby answers a successful shutdown of one database with. */
	private static final String DATABASE_SHUT_DOWN = "08006"; //$NON-NLS-1$
	/** Deadlock, lock timeout, lock timeout with the lock table dumped. */
	private static final Set<String> RETRYABLE_STATES = new HashSet<String>(Arrays.asList("40001", "40XL1", "40XL2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** The class of Derby's authorization errors (42500 - 42509). */
	private static final String AUTHORIZATION_STATE_PREFIX = "425"; //$NON-NLS-1$

	/**
	 * Unmodifiable, so getReservedWords hands out the set itself. Every entry is upper case, so a
	 * word in another case is not found.
	 */
	private static final Set<String> RESERVED_WORDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"ADD", "ALL", "ALLOCATE", "ALTER", "AND", "ANY", "ARE", "AS", "ASC", "ASSERTION", "AT", "AUTHORIZATION", "AVG", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
			"BEGIN", "BETWEEN", "BIGINT", "BIT", "BOOLEAN", "BOTH", "BY", "CALL", "CASCADE", "CASCADED", "CASE", "CAST", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"CHAR", "CHARACTER", "CHARACTER_LENGTH", "CHAR_LENGTH", "CHECK", "CLOSE", "COALESCE", "COLLATE", "COLLATION", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"COLUMN", "COMMIT", "CONNECT", "CONNECTION", "CONSTRAINT", "CONSTRAINTS", "CONTINUE", "CONVERT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"CORRESPONDING", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_ROLE", "CURRENT_TIME", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DEALLOCATE", "DEC", "DECIMAL", "DECLARE", "DEFAULT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"DEFERRABLE", "DEFERRED", "DELETE", "DESC", "DESCRIBE", "DIAGNOSTICS", "DISCONNECT", "DISTINCT", "DOUBLE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"DROP", "ELSE", "END", "END-EXEC", "ESCAPE", "EXCEPT", "EXCEPTION", "EXEC", "EXECUTE", "EXISTS", "EXPLAIN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			"EXTERNAL", "FALSE", "FETCH", "FIRST", "FLOAT", "FOR", "FOREIGN", "FOUND", "FROM", "FULL", "FUNCTION", "GET", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"GETCURRENTCONNECTION", "GLOBAL", "GO", "GOTO", "GRANT", "GROUP", "HAVING", "HOUR", "IDENTITY", "IMMEDIATE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			"IN", "INDICATOR", "INITIALLY", "INNER", "INOUT", "INPUT", "INSENSITIVE", "INSERT", "INT", "INTEGER", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			"INTERSECT", "INTO", "IS", "ISOLATION", "JOIN", "KEY", "LAST", "LEFT", "LIKE", "LOWER", "LTRIM", "MATCH", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"MAX", "MIN", "MINUTE", "NATIONAL", "NATURAL", "NCHAR", "NVARCHAR", "NEXT", "NO", "NONE", "NOT", "NULL", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"NULLIF", "NUMERIC", "OF", "ON", "ONLY", "OPEN", "OPTION", "OR", "ORDER", "OUTER", "OUTPUT", "OVERLAPS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"PAD", "PARTIAL", "PREPARE", "PRESERVE", "PRIMARY", "PRIOR", "PRIVILEGES", "PROCEDURE", "PUBLIC", "READ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			"REAL", "REFERENCES", "RELATIVE", "RESTRICT", "REVOKE", "RIGHT", "ROLLBACK", "ROWS", "ROW_NUMBER", "RTRIM", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			"SCHEMA", "SCROLL", "SECOND", "SELECT", "SESSION_USER", "SET", "SMALLINT", "SOME", "SPACE", "SQL", "SQLCODE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			"SQLERROR", "SQLSTATE", "SUBSTR", "SUBSTRING", "SUM", "SYSTEM_USER", "TABLE", "TEMPORARY", "TIMEZONE_HOUR", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"TIMEZONE_MINUTE", "TO", "TRANSACTION", "TRANSLATE", "TRANSLATION", "TRIM", "TRUE", "UNION", "UNIQUE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"UNKNOWN", "UPDATE", "UPPER", "USER", "USING", "VALUES", "VARCHAR", "VARYING", "VIEW", "WHENEVER", "WHERE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			"WITH", "WORK", "WRITE", "XML", "XMLEXISTS", "XMLPARSE", "XMLQUERY", "XMLSERIALIZE", "YEAR"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	private static final String DERBY_HOME_PROPERTY = "derby.system.home"; //$NON-NLS-1$
	/**
	 * Derby reads these system properties when the engine boots, so they matter only before the
	 * first getDriver call.
	 */
	private static final String DERBY_LOG_PROPERTY = "derby.stream.error.file"; //$NON-NLS-1$
	private static final String DERBY_LOG = "derby.log"; //$NON-NLS-1$

	/**
	 * Static, so names stay distinct across every provider instance and connection in the process.
	 */
	private static final AtomicInteger tempTableCounter = new AtomicInteger();

	/**
	 * Read and written only inside the synchronized getDriver, under the class lock.
	 */
	private static Driver driver;

	private final IDbProviderInfo providerInfo = new DerbyProviderInfo();
	private final Properties connectionProperties = new Properties();
	/**
	 * Volatile, because it is set and read from different threads without a lock.
	 */
	private volatile String name = VENDOR;
	private volatile boolean overrideVersionCheck = false;

	/**
	 * Boots the Derby engine on first use. Unless Derby's home or error log is set, its log
	 * (derby.log) goes to the data directory rather than the working directory.
	 */
	private static synchronized Driver getDriver() throws SQLException {
		if (driver == null) {
			// If either property is already set, the location of the log has been chosen elsewhere
			// and nothing is changed.
			if (System.getProperty(DERBY_HOME_PROPERTY) == null && System.getProperty(DERBY_LOG_PROPERTY) == null) {
				File dataDirectory = RepositoryServiceProperties.getDataDirectory();
				// The folder must exist before Derby opens the log file in it; the result of
				// mkdirs is not checked.
				dataDirectory.mkdirs();
				System.setProperty(DERBY_LOG_PROPERTY, new File(dataDirectory, DERBY_LOG).getAbsolutePath());
			}
			// Creating the embedded driver boots the engine, so the log property has to be set
			// before this line.
			driver = new EmbeddedDriver();
		}
		return driver;
	}

	private static String upper(String name) {
		// A fixed locale keeps the folding the same under every default locale, including one
		// where i upper-cases to a dotted capital I. Null stays null.
		return name == null ? null : name.toUpperCase(Locale.ENGLISH);
	}

	private static void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// Logged only at debug level, so a failed close never hides the exception of the
				// statement itself.
				LOG.debug("Failed to close a statement", e); //$NON-NLS-1$
			}
		}
	}

	private static void execute(Connection connection, String sql) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			statement.execute(sql);
		} finally {
			// Closed in finally, so the statement is also released when execute throws.
			close(statement);
		}
	}

	/**
	 * The message holds {0}, which the subject fills.
	 */
	private static TeamRepositoryException failure(String message, String subject, SQLException e) {
		return new TeamRepositoryException(NLS.bind(message, subject), e);
	}

	@Override
	public IDbProviderInfo getProviderInfo() {
		return providerInfo;
	}

	@Override
	public String getDefaultConnectionLocation() {
		return DEFAULT_LOCATION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Opens a connection to the database, which Derby creates in its folder if it does not exist.
	 */
	@Override
	public Connection getConnection(String location) throws SQLException {
		String url = new DerbyJDBCLocation(location).getConnectionURL();
		// The connection properties carry create=true, so the first connection creates the
		// database.
		Connection connection = getDriver().connect(url, dbConnectionProperties());
		// Under JDBC, Driver.connect returns null for a URL it does not accept; this turns that
		// null into an exception.
		if (connection == null) {
			throw new SQLException("Not a Derby URL: " + url); //$NON-NLS-1$
		}
		return connection;
	}

	/**
	 * Shuts the database down, which closes its connections and its files.
	 */
	@Override
	public void disconnect(String location) {
		String url = new DerbyJDBCLocation(location).getShutdownURL();
		try {
			// Derby answers a successful shutdown with an exception, so a normal return means no
			// shutdown was reported. With empty properties, user and password reach Derby only as
			// attributes of the location.
			getDriver().connect(url, new Properties());
			LOG.warn("The Derby database did not report its shutdown: " + getLoggableDatabaseLocation(location)); //$NON-NLS-1$
		} catch (SQLException e) {
			// Any other state is logged; this method never throws.
			if (!DATABASE_SHUT_DOWN.equals(e.getSQLState())) {
				LOG.error("Failed to shut down the Derby database " + getLoggableDatabaseLocation(location), e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public String[] getCreateStatements(ISchema schema) throws TeamRepositoryException {
		List<String> statements = new ArrayList<String>();
		// The order matters: the schema first, then its tables, then the views that select from
		// them.
		statements.add("CREATE SCHEMA " + schema.getName()); //$NON-NLS-1$
		for (ITable table : schema.getTables()) {
			statements.addAll(Arrays.asList(getCreateTableStatements(table)));
		}
		for (IView view : schema.getViews()) {
			statements.addAll(Arrays.asList(getCreateViewStatements(view)));
		}
		return statements.toArray(new String[statements.size()]);
	}

	@Override
	public String[] getCreateTableStatements(ITable table) throws TeamRepositoryException {
		// Names are written unquoted, so Derby folds them to upper case.
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getQualifiedName(table)).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
		String separator = ""; //$NON-NLS-1$
		for (IColumn column : table.getColumns()) {
			sql.append(separator).append(column.getName()).append(' ').append(column.getSqlType());
			if (!column.isNullable()) {
				sql.append(" NOT NULL"); //$NON-NLS-1$
			}
			separator = ", "; //$NON-NLS-1$
		}
		List<? extends IColumn> primaryKey = table.getPrimaryKeyColumns();
		// A table without key columns gets no PRIMARY KEY clause.
		if (!primaryKey.isEmpty()) {
			sql.append(separator).append("PRIMARY KEY (").append(columnList(primaryKey)).append(')'); //$NON-NLS-1$
		}
		sql.append(')');
		return new String[] { sql.toString() };
	}

	private static String columnList(List<? extends IColumn> columns) {
		List<String> names = new ArrayList<String>();
		for (IColumn column : columns) {
			names.add(column.getName());
		}
		return String.join(", ", names); //$NON-NLS-1$
	}

	@Override
	public String[] getCreateViewStatements(IView view) throws TeamRepositoryException {
		// The select statement is inserted as it is.
		return new String[] { "CREATE VIEW " + getQualifiedName(view) + " AS " + view.getSelectStatement() }; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public List<IIndexStatement> getCreateIndexStatements(ISchema schema) {
		List<IIndexStatement> statements = new ArrayList<IIndexStatement>();
		for (ITable table : schema.getTables()) {
			statements.addAll(getCreateIndexStatements(table));
		}
		return statements;
	}

	@Override
	public List<IIndexStatement> getCreateIndexStatements(ITable table) {
		List<IIndexStatement> statements = new ArrayList<IIndexStatement>();
		for (IIndex index : table.getIndices()) {
			statements.add(createIndex(index));
		}
		return statements;
	}

	@Override
	public IndexStatement createIndex(IIndex index) {
		StringBuilder sql = new StringBuilder("CREATE "); //$NON-NLS-1$
		if (index.isUnique()) {
			sql.append("UNIQUE "); //$NON-NLS-1$
		}
		// The index is named in the schema of its table, and its column names are joined as given.
		sql.append("INDEX ").append(getQualifiedName(index)).append(" ON ").append(getQualifiedName(index.getTable())) //$NON-NLS-1$ //$NON-NLS-2$
				.append(" (").append(String.join(", ", index.getColumnNames())).append(')'); //$NON-NLS-1$ //$NON-NLS-2$
		return new IndexStatement(index, sql.toString());
	}

	/**
	 * Grants the connection's user the use of every table and view; Derby enforces grants only
	 * when SQL authorization is switched on for the database.
	 */
	@Override
	public List<String> getGrantStatements(List<ISchema> schemas, String connectionName) throws TeamRepositoryException {
		List<String> statements = new ArrayList<String>();
		for (ISchema schema : schemas) {
			for (ITable table : schema.getTables()) {
				// The connection name is written unquoted, so Derby folds it to upper case.
				statements.add("GRANT SELECT, INSERT, UPDATE, DELETE ON " + getQualifiedName(table) + " TO " + connectionName); //$NON-NLS-1$ //$NON-NLS-2$
			}
			for (IView view : schema.getViews()) {
				statements.add("GRANT SELECT ON " + getQualifiedName(view) + " TO " + connectionName); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return statements;
	}

	@Override
	public IIndexStatement getDropIndexStatement(IIndex index) {
		return new IndexStatement(index, "DROP INDEX " + getQualifiedName(index)); //$NON-NLS-1$
	}

	@Override
	public void clearIndexMetadataCache(IIndex index) {
		// Index metadata is read from the database each time; nothing is cached.
	}

	@Override
	public List<IIndexStatement> getDropIndexStatements(ISchema schema) {
		List<IIndexStatement> statements = new ArrayList<IIndexStatement>();
		for (ITable table : schema.getTables()) {
			for (IIndex index : table.getIndices()) {
				statements.add(getDropIndexStatement(index));
			}
		}
		return statements;
	}

	@Override
	public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException {
		// A Derby database needs no settings before its schemas are created.
	}

	/**
	 * Drops the schema's views, then its tables, then the schema. With suppressErrors, a failure
	 * is logged and the rest is still dropped.
	 */
	@Override
	public void dropSchema(String schemaNameToDrop, Connection connection, boolean suppressErrors) throws TeamRepositoryException {
		// Upper case, to match the names in the metadata; the DROP statements below use the same
		// name.
		String schema = upper(schemaNameToDrop);
		List<String> statements = new ArrayList<String>();
		try {
			// Views are dropped first, since Derby refuses to drop a table that a view depends on.
			for (String view : namesInSchema(connection, schema, "VIEW")) { //$NON-NLS-1$
				statements.add("DROP VIEW " + schema + '.' + view); //$NON-NLS-1$
			}
			for (String table : namesInSchema(connection, schema, "TABLE")) { //$NON-NLS-1$
				statements.add("DROP TABLE " + schema + '.' + table); //$NON-NLS-1$
			}
		} catch (SQLException e) {
			if (!suppressErrors) {
				throw failure("Failed to read the tables of the schema {0}", schema, e); //$NON-NLS-1$
			}
			LOG.warn("Failed to read the tables of the schema " + schema, e); //$NON-NLS-1$
		}
		// Derby requires RESTRICT here, and RESTRICT drops only an empty schema.
		statements.add("DROP SCHEMA " + schema + " RESTRICT"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String sql : statements) {
			// Each statement runs on its own, so with suppressErrors one failure does not stop the
			// rest.
			try {
				execute(connection, sql);
			} catch (SQLException e) {
				if (!suppressErrors) {
					throw failure("Failed to drop the schema {0}", schema, e); //$NON-NLS-1$
				}
				LOG.warn("Failed: " + sql, e); //$NON-NLS-1$
			}
		}
	}

	private static List<String> namesInSchema(Connection connection, String schema, String type) throws SQLException {
		List<String> names = new ArrayList<String>();
		// The pattern % matches every name; the type keeps only tables or only views.
		ResultSet rs = connection.getMetaData().getTables(null, schema, "%", new String[] { type }); //$NON-NLS-1$
		try {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME")); //$NON-NLS-1$
			}
		} finally {
			rs.close();
		}
		return names;
	}

	@Override
	public void dropTable(String schemaName, String tableName, Connection connection) throws TeamRepositoryException {
		// The names are used as given and unquoted.
		String qualifiedName = schemaName + '.' + tableName;
		try {
			execute(connection, "DROP TABLE " + qualifiedName); //$NON-NLS-1$
		} catch (SQLException e) {
			throw failure("Failed to drop the table {0}", qualifiedName, e); //$NON-NLS-1$
		}
	}

	@Override
	public void dropTable(ITable table, Connection connection) throws TeamRepositoryException {
		dropTable(table.getSchema().getName(), table.getName(), connection);
	}

	@Override
	public void dropView(String schemaName, String viewName, Connection connection) throws TeamRepositoryException {
		String qualifiedName = schemaName + '.' + viewName;
		try {
			execute(connection, "DROP VIEW " + qualifiedName); //$NON-NLS-1$
		} catch (SQLException e) {
			throw failure("Failed to drop the view {0}", qualifiedName, e); //$NON-NLS-1$
		}
	}

	@Override
	public int getTableSize(ITable table, Connection connection) throws TeamRepositoryException {
		String qualifiedName = getQualifiedName(table);
		try {
			Statement statement = connection.createStatement();
			try {
				ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + qualifiedName); //$NON-NLS-1$
				// COUNT(*) always gives exactly one row, so the result of next() is not checked.
				// The result set closes with the statement.
				rs.next();
				return rs.getInt(1);
			} finally {
				close(statement);
			}
		} catch (SQLException e) {
			throw failure("Failed to count the rows of {0}", qualifiedName, e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean useSingleSchema() {
		return false;
	}

	@Override
	public String getSingleSchemaName() {
		return null;
	}

	@Override
	public List<String> getColumnNames(ITable table, Connection connection) throws TeamRepositoryException {
		List<String> names = new ArrayList<String>();
		try {
			// Both names are upper-cased to match the metadata. An unknown table gives an empty
			// list, not an exception. Under JDBC, the rows come in column order.
			ResultSet rs = connection.getMetaData().getColumns(null, upper(table.getSchema().getName()), upper(table.getName()), "%"); //$NON-NLS-1$
			try {
				while (rs.next()) {
					names.add(rs.getString("COLUMN_NAME")); //$NON-NLS-1$
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw failure("Failed to read the columns of {0}", getQualifiedName(table), e); //$NON-NLS-1$
		}
		return names;
	}

	/**
	 * Adds the column as nullable, sets every row to the initial value (if there is one), then
	 * makes it NOT NULL if asked to, since Derby adds a NOT NULL column only with a default.
	 */
	@Override
	public void addColumn(IColumn column, Object initialValue, String sqlType, boolean isNullable, Connection connection) throws TeamRepositoryException {
		String table = getQualifiedName(column.getTable());
		try {
			// The column is added with the sqlType argument, not the column's own type, and it is
			// always nullable at first.
			execute(connection, "ALTER TABLE " + table + " ADD COLUMN " + column.getName() + ' ' + sqlType); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (SQLException e) {
			throw failure("Failed to add a column to {0}", table, e); //$NON-NLS-1$
		}
		// Without an initial value the rows keep null, so the NOT NULL change below fails on a
		// table that has rows.
		if (initialValue != null) {
			updateAllValuesInColumn(column, initialValue, connection);
		}
		if (!isNullable) {
			// This runs only after the rows are filled; otherwise Derby would refuse NOT NULL
			// because of the existing nulls.
			changeColumnNullability(column, false, connection);
		}
	}

	@Override
	public void modifyColumnType(IColumn column, Connection connection) throws TeamRepositoryException {
		String table = getQualifiedName(column.getTable());
		try {
			execute(connection, "ALTER TABLE " + table + " ALTER COLUMN " + column.getName() + " SET DATA TYPE " + column.getSqlType()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (SQLException e) {
			throw failure("Failed to change the type of a column of {0}", table, e); //$NON-NLS-1$
		}
	}

	@Override
	public void updateAllValuesInColumn(IColumn column, Object value, Connection connection) throws TeamRepositoryException {
		String table = getQualifiedName(column.getTable());
		try {
			if (value == null) {
				// A null goes in as the literal NULL, since setObject would need the SQL type to
				// bind one.
				execute(connection, "UPDATE " + table + " SET " + column.getName() + " = NULL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
			PreparedStatement ps = connection.prepareStatement("UPDATE " + table + " SET " + column.getName() + " = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				// The driver picks the SQL type from the value's Java class.
				ps.setObject(1, value);
				ps.executeUpdate();
			} finally {
				close(ps);
			}
		} catch (SQLException e) {
			throw failure("Failed to set the values of a column of {0}", table, e); //$NON-NLS-1$
		}
	}

	@Override
	public void changeColumnNullability(IColumn column, boolean withNull, Connection connection) throws TeamRepositoryException {
		String table = getQualifiedName(column.getTable());
		try {
			// Making a column NOT NULL fails while any row holds null in it.
			execute(connection, "ALTER TABLE " + table + " ALTER COLUMN " + column.getName() + (withNull ? " NULL" : " NOT NULL")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} catch (SQLException e) {
			throw failure("Failed to change whether a column of {0} takes null", table, e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isColumnNullable(Column rdbColumn, Connection connection) throws TeamRepositoryException {
		ITable table = rdbColumn.getTable();
		try {
			ResultSet rs = connection.getMetaData().getColumns(null, upper(table.getSchema().getName()), upper(table.getName()), upper(rdbColumn.getName()));
			try {
				if (rs.next()) {
					// Unknown nullability counts as not nullable.
					return rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable; //$NON-NLS-1$
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw failure("Failed to read the columns of {0}", getQualifiedName(table), e); //$NON-NLS-1$
		}
		// Reached only when the metadata has no row for the column.
		throw new TeamRepositoryException(NLS.bind("The table {0} has no column {1}", getQualifiedName(table), rdbColumn.getName())); //$NON-NLS-1$
	}

	@Override
	public String getQualifiedName(ITable table) {
		// Names are joined as given, without quoting or upper-casing.
		return table.getSchema().getName() + '.' + table.getName();
	}

	/**
	 * Derby keeps an index in the schema of its table.
	 */
	@Override
	public String getQualifiedName(IIndex index) {
		return index.getTable().getSchema().getName() + '.' + index.getName();
	}

	/**
	 * Index names need to be unique only within the schema, so the name is used as it is.
	 */
	@Override
	public String getUnqualifiedNameForIndex(String trimmedIndexName, ITable table) {
		// The table is not needed: the trimmed name is returned unchanged.
		return trimmedIndexName;
	}

	@Override
	public String getQualifiedName(IView view) {
		return view.getSchema().getName() + '.' + view.getName();
	}

	@Override
	public boolean doesTableExist(ITable table, Connection connection) throws TeamRepositoryException {
		try {
			// Only the type TABLE is asked for, so a view with that name gives false.
			ResultSet rs = connection.getMetaData().getTables(null, upper(table.getSchema().getName()), upper(table.getName()), new String[] { "TABLE" }); //$NON-NLS-1$
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw failure("Failed to look for the table {0}", getQualifiedName(table), e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean doesIndexExist(IIndex index, Connection connection) throws TeamRepositoryException {
		return readIndexUniqueness(index, connection) != null;
	}

	@Override
	public boolean isIndexUnique(IIndex index, Connection connection) throws TeamRepositoryException {
		return Boolean.TRUE.equals(readIndexUniqueness(index, connection));
	}

	/**
	 * @return whether the index is unique, or null if the table has no such index
	 */
	private Boolean readIndexUniqueness(IIndex index, Connection connection) throws TeamRepositoryException {
		ITable table = index.getTable();
		String indexName = upper(index.getName());
		try {
			// Passing false for unique asks for every index, not only unique ones. Each index
			// gives one row per column, and the first row with the name decides.
			ResultSet rs = connection.getMetaData().getIndexInfo(null, upper(table.getSchema().getName()), upper(table.getName()), false, false);
			try {
				while (rs.next()) {
					if (indexName.equals(rs.getString("INDEX_NAME"))) { //$NON-NLS-1$
						// NON_UNIQUE false means the index is unique.
						return Boolean.valueOf(!rs.getBoolean("NON_UNIQUE")); //$NON-NLS-1$
					}
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw failure("Failed to read the indices of {0}", getQualifiedName(table), e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Whether a table can be used to hold values (such as long IN lists) for a query; Derby uses
	 * temporary tables of its own for those (see {@link #newLargeInListValueTempTable}).
	 */
	@Override
	public boolean canUseTableTable() {
		return false;
	}

	/**
	 * Derby takes the locks it needs by itself: no table is locked beforehand.
	 */
	@Override
	public String[] getLockTableQueries() {
		return new String[0];
	}

	/**
	 * Derby checks a constraint for each row a statement changes, also within a batch.
	 */
	@Override
	public ConstraintValidation whenAreContraintsValidated() {
		return ConstraintValidation.onEachRow;
	}

	@Override
	public boolean isRetryable(SQLException e) {
		// Every exception of the chain is checked, so a retryable state behind another exception
		// still counts.
		for (SQLException next = e; next != null; next = next.getNextException()) {
			if (RETRYABLE_STATES.contains(next.getSQLState())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isDisconnectedException(SQLException e) {
		for (SQLException next = e; next != null; next = next.getNextException()) {
			String state = next.getSQLState();
			// The 08 prefix also covers 08006, the state of a single database shut down, alongside
			// the system-wide shutdown state.
			if (state != null && (state.startsWith(CONNECTION_EXCEPTION_CLASS) || SYSTEM_SHUT_DOWN.equals(state))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Derby's messages are readable as they are: each exception of the chain gives its message,
	 * its SQL state and its error code, on a line of its own.
	 */
	@Override
	public String getHumanReadableMessage(SQLException e, Connection connection) throws SQLException {
		StringBuilder message = new StringBuilder();
		for (SQLException next = e; next != null; next = next.getNextException()) {
			// A newline goes between entries, never after the last one.
			if (message.length() > 0) {
				message.append('\n');
			}
			message.append(next.getMessage()).append(" (SQLSTATE ").append(next.getSQLState()) //$NON-NLS-1$
					.append(", error code ").append(next.getErrorCode()).append(')'); //$NON-NLS-1$
		}
		return message.toString();
	}

	@Override
	public boolean isInsufficientAuthorityException(SQLException e) {
		// Only the first exception of the chain is checked, unlike the other tests here.
		String state = e.getSQLState();
		return state != null && state.startsWith(AUTHORIZATION_STATE_PREFIX);
	}

	@Override
	public Set<String> getReservedWords() {
		return RESERVED_WORDS;
	}

	/**
	 * @throws IllegalArgumentException for a type Derby has no column type for
	 */
	@Override
	public String getColumnType(int typeValue) {
		switch (typeValue) {
		case Types.BIGINT:
			return "BIGINT"; //$NON-NLS-1$
		case Types.INTEGER:
			return "INTEGER"; //$NON-NLS-1$
		case Types.SMALLINT:
		case Types.TINYINT:
			// Derby has no TINYINT, so it is widened to SMALLINT.
			return "SMALLINT"; //$NON-NLS-1$
		case Types.BOOLEAN:
		case Types.BIT:
			return "BOOLEAN"; //$NON-NLS-1$
		case Types.DOUBLE:
		case Types.FLOAT:
			// FLOAT is stored as DOUBLE.
			return "DOUBLE"; //$NON-NLS-1$
		case Types.REAL:
			return "REAL"; //$NON-NLS-1$
		// DECIMAL(31,6) leaves 25 digits before the point: 31 in all, minus 6 after it.
		case Types.DECIMAL:
		case Types.NUMERIC:
			// Derby's largest precision, with room for fractions
			return "DECIMAL(31,6)"; //$NON-NLS-1$
		case Types.TIMESTAMP:
			return "TIMESTAMP"; //$NON-NLS-1$
		case Types.DATE:
			return "DATE"; //$NON-NLS-1$
		case Types.TIME:
			return "TIME"; //$NON-NLS-1$
		case Types.CHAR:
			// A CHAR maps to a single character.
			return "CHAR(1)"; //$NON-NLS-1$
		case Types.VARCHAR:
			return getVariableStringColumnType(MAX_VARCHAR_LENGTH);
		case Types.BINARY:
		case Types.VARBINARY:
			// Binary values are held as bit data, up to Derby's largest VARCHAR.
			return "VARCHAR(" + MAX_VARCHAR_LENGTH + ") FOR BIT DATA"; //$NON-NLS-1$ //$NON-NLS-2$
		case Types.BLOB:
		case Types.LONGVARBINARY:
			return "BLOB"; //$NON-NLS-1$
		case Types.CLOB:
		case Types.LONGVARCHAR:
			return "CLOB"; //$NON-NLS-1$
		default:
			throw new IllegalArgumentException("Derby has no column type for the JDBC type " + typeValue); //$NON-NLS-1$
		}
	}

	/**
	 * A VARCHAR up to Derby's largest, a CLOB beyond.
	 */
	@Override
	public String getVariableStringColumnType(int maxLength) {
		// 32672 gives VARCHAR(32672); 32673 gives CLOB.
		if (maxLength > MAX_VARCHAR_LENGTH) {
			return "CLOB"; //$NON-NLS-1$
		}
		return "VARCHAR(" + maxLength + ')'; //$NON-NLS-1$
	}

	/**
	 * Derby cannot index large objects, LONG VARCHAR and XML.
	 */
	@Override
	public boolean okToIndex(String sqlType) {
		// The type is trimmed and upper-cased before the prefix test, so "clob(1M)" or "Blob" also
		// count as not indexable.
		String type = upper(sqlType.trim());
		return !(type.startsWith("BLOB") || type.startsWith("CLOB") || type.startsWith("LONG VARCHAR") || type.startsWith("XML") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				|| type.startsWith("BINARY LARGE OBJECT") || type.startsWith("CHARACTER LARGE OBJECT")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A CHAR up to Derby's largest, a VARCHAR beyond.
	 */
	@Override
	public String getFixedStringColumnType(int maxLength) {
		// 254 gives CHAR(254), 255 gives VARCHAR(255), and 40000 gives CLOB.
		if (maxLength > MAX_CHAR_LENGTH) {
			return getVariableStringColumnType(maxLength);
		}
		return "CHAR(" + maxLength + ')'; //$NON-NLS-1$
	}

	@Override
	public int getMaxIndexNameLength() {
		return MAX_IDENTIFIER_LENGTH;
	}

	@Override
	public int getMaxColumnNameLength() {
		return MAX_IDENTIFIER_LENGTH;
	}

	@Override
	public int getMaxTableNameLength() {
		return MAX_IDENTIFIER_LENGTH;
	}

	@Override
	public int getMaxSchemaNameLength() {
		return MAX_IDENTIFIER_LENGTH;
	}

	@Override
	public Set<String> tablesInSchema(Connection connection, String schemaName) throws SQLException {
		// Names come back as the metadata holds them, which is upper case for unquoted names.
		return new HashSet<String>(namesInSchema(connection, upper(schemaName), "TABLE")); //$NON-NLS-1$
	}

	@Override
	public int readUncommitted() {
		return Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	@Override
	public int readCommitted() {
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	@Override
	public int repeatableRead() {
		return Connection.TRANSACTION_REPEATABLE_READ;
	}

	@Override
	public int serializable() {
		return Connection.TRANSACTION_SERIALIZABLE;
	}

	@Override
	public boolean usesSetBytesForBlobTypes() {
		return true;
	}

	/**
	 * Derby gives the row count of each statement of a batch.
	 */
	@Override
	public boolean supportsBatchUpdatesWithRowCounts(Connection connection) throws SQLException {
		// Gives the same answer as supportsBatchUpdates.
		return connection.getMetaData().supportsBatchUpdates();
	}

	@Override
	public boolean supportsBatchUpdates(Connection connection) throws SQLException {
		return connection.getMetaData().supportsBatchUpdates();
	}

	/**
	 * Derby keeps empty strings apart from null, so strings are stored as they are.
	 */
	@Override
	public String convertOutputStringData(String s) {
		return s;
	}

	@Override
	public String convertInputStringData(String s) {
		return s;
	}

	@Override
	public boolean storesLongsForTimestamps() {
		return false;
	}

	@Override
	public void setDateArg(PreparedStatement ps, int argumentIndex, Date value) throws SQLException {
		if (value == null) {
			// A null is bound with its SQL type, so it arrives as a typed null.
			ps.setNull(argumentIndex, Types.DATE);
		} else {
			ps.setDate(argumentIndex, value);
		}
	}

	@Override
	public Date getDate(ResultSet rs, int i) throws SQLException {
		return rs.getDate(i);
	}

	@Override
	public void setTimestampArg(PreparedStatement ps, int argumentIndex, Timestamp value) throws SQLException {
		if (value == null) {
			ps.setNull(argumentIndex, Types.TIMESTAMP);
		} else {
			ps.setTimestamp(argumentIndex, value);
		}
	}

	@Override
	public Timestamp getTimestamp(ResultSet rs, int i) throws SQLException {
		return rs.getTimestamp(i);
	}

	@Override
	public String getTimestampLiteral(Timestamp timestamp) {
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff, a form Derby's TIMESTAMP
		// function reads; it contains no quote that would need escaping.
		return "TIMESTAMP('" + timestamp.toString() + "')"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void setBigDecimalArg(PreparedStatement ps, int argumentIndex, BigDecimal value) throws SQLException {
		if (value == null) {
			ps.setNull(argumentIndex, Types.DECIMAL);
		} else {
			ps.setBigDecimal(argumentIndex, value);
		}
	}

	/**
	 * Updates the statistics of the indices of each table of the schema; a failure is logged.
	 */
	@Override
	public void collectStatistics(ISchema schema, Connection connection) {
		for (ITable table : schema.getTables()) {
			try {
				// NULL as the third argument updates every index of the table. A failure is logged
				// and the next table is still updated.
				CallableStatement call = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_UPDATE_STATISTICS(?, ?, NULL)"); //$NON-NLS-1$
				try {
					// Upper case, since the procedure takes the names as values, not as
					// identifiers that Derby would fold.
					call.setString(1, upper(schema.getName()));
					call.setString(2, upper(table.getName()));
					call.execute();
				} finally {
					close(call);
				}
			} catch (SQLException e) {
				LOG.warn("Failed to update the statistics of " + getQualifiedName(table), e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public boolean closePreparedStatementAfterEachExecuteUpdate() {
		return false;
	}

	@Override
	public int getBlockSize() {
		return MAX_PAGE_SIZE;
	}

	/**
	 * The properties of each new connection: create the database if it does not exist, and the
	 * properties set with {@link #setConnectionProperty(String, String)}.
	 */
	@Override
	public Properties dbConnectionProperties() {
		Properties properties = new Properties();
		// Set before the stored properties, so a create property set through setConnectionProperty
		// replaces it.
		properties.setProperty("create", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		synchronized (connectionProperties) {
			// Copied under the same lock setConnectionProperty takes, so each caller gets a
			// Properties object of its own to change.
			properties.putAll(connectionProperties);
		}
		return properties;
	}

	@Override
	public String getLoggableDatabaseLocation(String dbLocation) {
		return new DerbyJDBCLocation(dbLocation).getLoggableLocation();
	}

	/**
	 * The embedded database sets no limit to the number of users.
	 */
	@Override
	public int getMaximumUserCount() {
		return Integer.MAX_VALUE;
	}

	/**
	 * An item id is 23 characters: an underscore and 22 base64 digits.
	 */
	@Override
	public String getUuidTypeName() {
		return UUID_TYPE;
	}

	/**
	 * @throws TeamRepositoryException if the location is empty
	 */
	@Override
	public IJDBCLocation createLocation(String dbName) throws TeamRepositoryException {
		// A location of only whitespace counts as empty.
		if (dbName == null || dbName.trim().length() == 0) {
			throw new TeamRepositoryException("No Derby database location is given"); //$NON-NLS-1$
		}
		return new DerbyJDBCLocation(dbName);
	}

	/**
	 * @throws UnsupportedOperationException the statement belongs with the item tables' layout,
	 *             which the Derby provider does not define
	 */
	@Override
	public String getUpdateItemCurrentRowStmt() {
		throw new UnsupportedOperationException("The Derby provider has no statement to update an item's current row"); //$NON-NLS-1$
	}

	/**
	 * Reads run in auto-commit, so Derby releases their locks after each statement.
	 */
	@Override
	public void setAutoCommitForReadTransactions(Connection connection) throws SQLException {
		connection.setAutoCommit(true);
	}

	@Override
	public void overrideDbVersionCheck(boolean override) {
		// This affects only checkDbVersion; checkJDBCDriverVersion has no override.
		overrideVersionCheck = override;
	}

	@Override
	public void checkDbVersion(Connection connection) throws TeamRepositoryException, SQLException {
		checkDbVersion(connection, true);
	}

	/**
	 * A database older than Derby 10.14 fails the check: it throws when asked to, unless the check
	 * is overridden, and is logged otherwise.
	 */
	@Override
	public void checkDbVersion(Connection connection, boolean throwExceptionOnFailure) throws TeamRepositoryException, SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		if (isSupported(metaData.getDatabaseMajorVersion(), metaData.getDatabaseMinorVersion())) {
			return;
		}
		String message = NLS.bind("The Derby database version {0} is older than the supported {1}.{2}", metaData.getDatabaseProductVersion(), //$NON-NLS-1$
				new Object[] { Integer.valueOf(MINIMUM_MAJOR_VERSION), Integer.valueOf(MINIMUM_MINOR_VERSION) });
		// Throws only when asked to and not overridden; in every other case the failure is only
		// logged.
		if (throwExceptionOnFailure && !overrideVersionCheck) {
			throw new TeamRepositoryException(message);
		}
		LOG.warn(message);
	}

	private static boolean isSupported(int major, int minor) {
		// 10.13 fails, 10.14 and 10.15 pass, 11.0 passes, and 9.9 fails.
		return major > MINIMUM_MAJOR_VERSION || (major == MINIMUM_MAJOR_VERSION && minor >= MINIMUM_MINOR_VERSION);
	}

	@Override
	public void checkJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		// The driver check throws on any failure; the override does not apply to it.
		if (!isSupported(metaData.getDriverMajorVersion(), metaData.getDriverMinorVersion())) {
			throw new TeamRepositoryException(NLS.bind("The Derby driver version {0} is older than the supported {1}.{2}", metaData.getDriverVersion(), //$NON-NLS-1$
					new Object[] { Integer.valueOf(MINIMUM_MAJOR_VERSION), Integer.valueOf(MINIMUM_MINOR_VERSION) }));
		}
	}

	@Override
	public String getDbVersion(Connection connection) throws TeamRepositoryException, SQLException {
		return connection.getMetaData().getDatabaseProductVersion();
	}

	@Override
	public String getJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException {
		return connection.getMetaData().getDriverVersion();
	}

	@Override
	public boolean supportsSetSchema() {
		return true;
	}

	/**
	 * Declares a temporary table of one column, VAL, whose rows outlive commits.
	 *
	 * @return the qualified name of the table
	 */
	@Override
	public String newLargeInListValueTempTable(IN_LIST_SOURCE_TYPE columnType, int maxLength, Connection dbConnection) throws SQLException, TeamRepositoryException {
		String type;
		switch (columnType) {
		case UUID:
			type = UUID_TYPE;
			break;
		case INT:
			type = "INTEGER"; //$NON-NLS-1$
			break;
		default:
			// Any other source type becomes a string column of maxLength, or a CLOB beyond 32672.
			type = getVariableStringColumnType(maxLength);
		}
		// Gives names such as SESSION.INLIST_1; the counter never repeats a name within the
		// process.
		String tableName = TEMP_TABLE_SCHEMA + '.' + TEMP_TABLE_PREFIX + tempTableCounter.incrementAndGet();
		// A declared temporary table is seen only by its connection and goes away when that
		// connection closes.
		execute(dbConnection, "DECLARE GLOBAL TEMPORARY TABLE " + tableName + " (" + TEMP_TABLE_COLUMN + ' ' + type //$NON-NLS-1$ //$NON-NLS-2$
				+ ") ON COMMIT PRESERVE ROWS NOT LOGGED"); //$NON-NLS-1$
		return tableName;
	}

	@Override
	public void dropTempTable(String tempTableName, Connection dbConnection) throws TeamRepositoryException {
		try {
			execute(dbConnection, "DROP TABLE " + tempTableName); //$NON-NLS-1$
		} catch (SQLException e) {
			throw failure("Failed to drop the temporary table {0}", tempTableName, e); //$NON-NLS-1$
		}
	}

	@Override
	public String createInsertForInLargeListTempTable(String largeInListValueTempTableBaseName) {
		// The name is used as given, with one parameter for each inserted value.
		return "INSERT INTO " + largeInListValueTempTableBaseName + " (" + TEMP_TABLE_COLUMN + ") VALUES (?)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Derby's temporary tables keep their rows across commits, so the connection is left as it
	 * is.
	 *
	 * @return whether the connection is in auto-commit, for
	 *         {@link #resetConnectionForLargeInListValueTempTable(Connection, boolean)}
	 */
	@Override
	public boolean prepareConnectionForLargeInListValueTempTable(Connection connection) throws SQLException {
		// Returned so that resetConnectionForLargeInListValueTempTable can restore the same mode.
		return connection.getAutoCommit();
	}

	@Override
	public void resetConnectionForLargeInListValueTempTable(Connection connection, boolean isAutoCommitSupported) throws SQLException {
		// Under JDBC, changing the auto-commit mode commits the open transaction, so the mode is
		// set only when it differs.
		if (connection.getAutoCommit() != isAutoCommitSupported) {
			connection.setAutoCommit(isAutoCommitSupported);
		}
	}

	@Override
	public void performKeepAliveOperation(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			// VALUES 1 needs no table, so it reaches the database whatever schemas exist.
			statement.executeQuery("VALUES 1").close(); //$NON-NLS-1$
		} finally {
			close(statement);
		}
	}

	@Override
	public String getVariableStringTypeName() {
		return "VARCHAR"; //$NON-NLS-1$
	}

	/**
	 * Derby keeps no row versions (such as row change timestamps).
	 */
	@Override
	public boolean isRowVersioned(Connection connection) throws SQLException {
		return false;
	}

	@Override
	public void postDropAllObjects(Connection connection) throws TeamRepositoryException {
		// Dropping Derby's objects leaves nothing behind to clean.
	}

	@Override
	public int executeUpdate(PreparedStatement ps) throws SQLException {
		return ps.executeUpdate();
	}

	/**
	 * Reads the indices of the table, or of every table of the schema when tableName is null, into
	 * indexDescriptorsByTable: by table name, the index name for each index shape. Derby has no
	 * table spaces, so tablespaceNamesByTable is left as it is.
	 */
	@Override
	public void getIndexDescriptorAndKeyMapForSchema(Connection connection, String schemaName, String catalogName, String tableName, String tableSchema,
			Map<String, Map<IndexDescriptor, String>> indexDescriptorsByTable, Map<String, String> tablespaceNamesByTable) throws SQLException {
		// When tableSchema is given, it takes precedence over schemaName.
		String schema = upper(tableSchema != null ? tableSchema : schemaName);
		// A named table is read alone; otherwise every table of the schema is read. The map's keys
		// are upper case.
		List<String> tables = tableName != null ? Collections.singletonList(upper(tableName)) : namesInSchema(connection, schema, "TABLE"); //$NON-NLS-1$
		for (String table : tables) {
			Map<IndexDescriptor, String> byDescriptor = new LinkedHashMap<IndexDescriptor, String>();
			for (Map.Entry<String, IndexDescriptor> index : readIndices(connection, catalogName, schema, table).entrySet()) {
				// The map is turned round, from descriptor to name; of two equal descriptors, the
				// one later in name order is kept.
				byDescriptor.put(index.getValue(), index.getKey());
			}
			// Replaces any entry the map already holds for the table.
			indexDescriptorsByTable.put(table, byDescriptor);
		}
	}

	/**
	 * @return the table's indices by name, in name order
	 */
	private static Map<String, IndexDescriptor> readIndices(Connection connection, String catalog, String schema, String table) throws SQLException {
		// The TreeMaps keep the indices in name order.
		Map<String, List<String>> columnsByIndex = new TreeMap<String, List<String>>();
		Map<String, Boolean> uniqueByIndex = new TreeMap<String, Boolean>();
		ResultSet rs = connection.getMetaData().getIndexInfo(catalog, schema, table, false, false);
		try {
			while (rs.next()) {
				String indexName = rs.getString("INDEX_NAME"); //$NON-NLS-1$
				// Rows without an index name, such as JDBC's table statistics rows, are skipped.
				if (indexName == null) {
					continue;
				}
				List<String> columns = columnsByIndex.get(indexName);
				if (columns == null) {
					columns = new ArrayList<String>();
					columnsByIndex.put(indexName, columns);
					// Uniqueness is taken from the first row of each index.
					uniqueByIndex.put(indexName, Boolean.valueOf(!rs.getBoolean("NON_UNIQUE"))); //$NON-NLS-1$
				}
				// the rows of an index come in the order of its columns
				columns.add(rs.getString("COLUMN_NAME")); //$NON-NLS-1$
			}
		} finally {
			rs.close();
		}
		Map<String, IndexDescriptor> indices = new LinkedHashMap<String, IndexDescriptor>();
		for (Map.Entry<String, List<String>> index : columnsByIndex.entrySet()) {
			indices.put(index.getKey(), new IndexDescriptor(index.getValue(), uniqueByIndex.get(index.getKey()).booleanValue()));
		}
		return indices;
	}

	/**
	 * @return the path of the jar (or folder) of the Derby driver
	 */
	@Override
	public String getJDBCDriverFilePath() {
		try {
			// Going through a URI turns escapes such as %20 into path characters; a URL that is
			// not a valid URI is returned as its text.
			return new File(EmbeddedDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		} catch (URISyntaxException e) {
			return EmbeddedDriver.class.getProtectionDomain().getCodeSource().getLocation().toString();
		}
	}

	/**
	 * @param connectionPoolName the location of the database
	 */
	@Override
	public String getConnectionURL(String connectionPoolName) {
		return new DerbyJDBCLocation(connectionPoolName).getConnectionURL();
	}

	@Override
	public void fixDatabaseMetadataForContributedSchemas(Connection connection, String catalog, String schema, String table, String indexName,
			String columnName, String primaryKeyName) throws SQLException {
		// Derby's catalog always matches its objects; there is nothing to fix.
	}

	@Override
	public boolean requiresCommitToClearPendingDrop() {
		return false;
	}

	@Override
	public void setConnectionProperty(String propertyName, String propertyValue) {
		synchronized (connectionProperties) {
			if (propertyValue == null) {
				connectionProperties.remove(propertyName);
			} else {
				connectionProperties.setProperty(propertyName, propertyValue);
			}
		}
	}

	/**
	 * The settings under db.jdbc (the location and password) change the connections.
	 */
	@Override
	public boolean isConnectionAffectedByServiceProperties(String propKey) {
		// Null, or any key outside db.jdbc., gives false.
		return propKey != null && propKey.startsWith("db.jdbc."); //$NON-NLS-1$
	}

	/**
	 * Derby sets the collation of a whole database when it is created, not by language for each
	 * query, so no language has a collation name.
	 */
	@Override
	public SymbolLookup getISO639LanguageToCollationNames() throws TeamRepositoryException {
		return new SymbolLookup(Collections.<String, String> emptyMap());
	}

	/**
	 * An embedded database belongs to one server process.
	 */
	@Override
	public boolean isAllowedInCluster() {
		return false;
	}

	private static UnsupportedOperationException queryableMappingsNotSupported() {
		return new UnsupportedOperationException("The Derby provider has no statements for queryable mappings"); //$NON-NLS-1$
	}

	@Override
	public String getTemplateStmtToInsertQueryableMappings(String string, String string2, String string3) {
		throw queryableMappingsNotSupported();
	}

	@Override
	public String getTemplateSelectStmtToInsertQueryableMappings(String string, String string2, String string3) {
		throw queryableMappingsNotSupported();
	}

	@Override
	public List<String> getStatementsToUpdateQueryableMappings(String estimatedRowCountColumn, String aliasInsertValue, String resourceIdInsertValue,
			String lockHoldingResourcesInsertValue, String unlockedResourcesInsertValue, String lockedResourcesInsertValue) {
		throw queryableMappingsNotSupported();
	}

	@Override
	public List<String> getSelectStatementsToUpdateQueryableMappings(String estimatedRowCountColumn) {
		throw queryableMappingsNotSupported();
	}

	@Override
	public String getStatementToInsertQueryableMapping(String querySubjectAlias, String sourceIdColumn, String targetIdColumn, String estimatedRowCountColumn) {
		throw queryableMappingsNotSupported();
	}

	@Override
	public String getTemplateStmtToInsertURLToURLQueryableMappings(String queryableMappingsTable) {
		throw queryableMappingsNotSupported();
	}

	@Override
	public String getTemplateSelectStmtToInsertURLToURLQueryableMappings(String queryableMappingsTable) {
		throw queryableMappingsNotSupported();
	}

	@Override
	public String getStatementToInsertURLToURLQueryableMappings(String mappingAlias, String sourceURIInsertValue, String targetURLInsertValue,
			String mappingTargetURIValue) {
		throw queryableMappingsNotSupported();
	}

	@Override
	public String getColumnValueStartsWithAnotherColumnValueQuery(String table, String keyColumn, String anotherColumn, String rightTable) {
		throw new UnsupportedOperationException("The Derby provider has no prefix-matching query"); //$NON-NLS-1$
	}

	@Override
	public String getConcatOperator() {
		return "||"; //$NON-NLS-1$
	}

	@Override
	public String getLengthOperator() {
		return "LENGTH"; //$NON-NLS-1$
	}

	@Override
	public String getSubstringOperator() {
		return "SUBSTR"; //$NON-NLS-1$
	}

	@Override
	public String getTrimOperator() {
		return "TRIM"; //$NON-NLS-1$
	}

	@Override
	public String getCoalesceOperator() {
		return "COALESCE"; //$NON-NLS-1$
	}

	/**
	 * @return VALUES (a, b), (c, d) for the rows [a, b] and [c, d], whose values are SQL
	 *         expressions
	 */
	@Override
	public String getValuesTableExpression(List<List<String>> dataRows) {
		StringBuilder sql = new StringBuilder("VALUES "); //$NON-NLS-1$
		String separator = ""; //$NON-NLS-1$
		for (List<String> row : dataRows) {
			// Values are joined as given; an empty list of rows gives just VALUES.
			sql.append(separator).append('(').append(String.join(", ", row)).append(')'); //$NON-NLS-1$
			separator = ", "; //$NON-NLS-1$
		}
		return sql.toString();
	}

	@Override
	public String selectValuesTableExpression(List<List<String>> dataRows) {
		return "SELECT * FROM (" + getValuesTableExpression(dataRows) + ") AS VALS"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The provider creates indices with CREATE INDEX, never through a constraint, so no constraint
	 * stands in the way of dropping one.
	 *
	 * @return null: no constraint was dropped
	 */
	@Override
	public String dropConstraintsBeforeDroppingIndexIfNecessary(Connection connection, IIndex indexToDrop) throws SQLException {
		return null;
	}

	/**
	 * @return a query of at most rowLimit rows of the dummy table, which has one
	 */
	@Override
	public String getPseudoSelect(int rowLimit) {
		// For a rowLimit of 1, this gives SELECT 1 FROM the dummy table FETCH FIRST 1 ROWS ONLY.
		return "SELECT 1 FROM " + providerInfo.getDummyTable() + ' ' + fetchFirstNRowsClause(rowLimit); //$NON-NLS-1$
	}

	/**
	 * URLs are stored and compared as they are.
	 */
	@Override
	public boolean needsUrlHashes() {
		return false;
	}

	/**
	 * URLs are not hashed on Derby (see {@link #needsUrlHashes()}): the column is compared as it
	 * is.
	 */
	@Override
	public String getSqlConvertToHash(String columnName, boolean isNotForWhere) {
		return columnName;
	}

	@Override
	public int getQueryableStringColumnTruncationLimit() {
		return MAX_VARCHAR_LENGTH;
	}

	@Override
	public List<IndexDescriptor> getIndices(ITable table, Connection connection) throws TeamRepositoryException {
		try {
			// The list keeps the indices in name order.
			return new ArrayList<IndexDescriptor>(readIndices(connection, null, upper(table.getSchema().getName()), upper(table.getName())).values());
		} catch (SQLException e) {
			throw failure("Failed to read the indices of {0}", getQualifiedName(table), e); //$NON-NLS-1$
		}
	}

	@Override
	public void dropIndices(String schemaName, String tableToDropIndicesFrom, List<String> indicesToDrop, Connection connection) throws TeamRepositoryException {
		// The first failure stops the loop; indices already dropped stay dropped.
		for (String index : indicesToDrop) {
			try {
				execute(connection, "DROP INDEX " + schemaName + '.' + index); //$NON-NLS-1$
			} catch (SQLException e) {
				throw failure("Failed to drop the index {0}", schemaName + '.' + index, e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Derby drops a primary key with its table, whatever the name of its index.
	 */
	@Override
	public void dropPrimaryKeyIndex(String schemaName, String tableName, String primaryKeyIndexName, Connection connection) throws TeamRepositoryException {
		String qualifiedName = schemaName + '.' + tableName;
		try {
			// primaryKeyIndexName is never read; the statement names only the table.
			execute(connection, "ALTER TABLE " + qualifiedName + " DROP PRIMARY KEY"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (SQLException e) {
			throw failure("Failed to drop the primary key of {0}", qualifiedName, e); //$NON-NLS-1$
		}
	}

	@Override
	public void setPrimaryKey(ITable table, Connection connection) throws TeamRepositoryException {
		List<? extends IColumn> primaryKey = table.getPrimaryKeyColumns();
		// A table without key columns is left as it is.
		if (primaryKey.isEmpty()) {
			return;
		}
		String qualifiedName = getQualifiedName(table);
		try {
			execute(connection, "ALTER TABLE " + qualifiedName + " ADD PRIMARY KEY (" + columnList(primaryKey) + ')'); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (SQLException e) {
			throw failure("Failed to set the primary key of {0}", qualifiedName, e); //$NON-NLS-1$
		}
	}

	@Override
	public String getStatementForPotentialJPIs(String schemaName, String tableName, boolean isFirstSelect) {
		throw new UnsupportedOperationException("The Derby provider has no statement for job processing information"); //$NON-NLS-1$
	}

	@Override
	public String[] getHeartBeatUpdateSql() {
		throw new UnsupportedOperationException("The Derby provider has no heartbeat statements: an embedded database serves one server"); //$NON-NLS-1$
	}

	@Override
	public String getHeartBeatQuerySql() {
		throw new UnsupportedOperationException("The Derby provider has no heartbeat statements: an embedded database serves one server"); //$NON-NLS-1$
	}

	/**
	 * Derby limits rows with FETCH FIRST only.
	 */
	@Override
	public String topNClause(int rowCount) {
		// Returns an empty string, so callers can splice it into a statement unconditionally; rows
		// are limited by fetchFirstNRowsClause instead.
		return ""; //$NON-NLS-1$
	}

	@Override
	public String fetchFirstNRowsClause(int rowCount) {
		// 10 gives FETCH FIRST 10 ROWS ONLY.
		return "FETCH FIRST " + rowCount + " ROWS ONLY"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String maxRowNumClause(int rowCount) {
		return ""; //$NON-NLS-1$
	}

	@Override
	public boolean isAddForMixedDataOn32kCastOnInputArgs() {
		return false;
	}
}
