package com.ibm.rational.datacollection.etl;

/**
 * Sizes, counts and time limits of the data collection ETL.
 */
public class ETLConstants {

	/**
	 * This class holds only constants and is never instantiated. The units differ:
	 * QUEUE_WAIT_TIMEOUT is in minutes, JDBC and termination limits are in seconds, and the
	 * connection timeout is in milliseconds. Check the unit before passing a value on. One-second
	 * waits within a 60-second total give at most 60 waits.
	 */
	private ETLConstants() {
	}

	/** The most JDBC connections the ETL keeps open at once. */
	public static final int DEFAULT_ETL_JDBCCONNECTION_SIZE = 24;
	/** Map group and resource group tasks run at once. */
	public static final int DEFAULT_ETL_THREADS_SIZE = 4;
	/** Consumers of a REST resource. */
	public static final int DEFAULT_ETL_CONSUMER_THREADS_SIZE = 2;
	/** Consumers of a resource read from a database. */
	public static final int DEFAULT_ETL_DB2DB_CONSUMER_THREADS_SIZE = 1;
	/** Rows a batch of a database-to-database load gathers before it is executed. */
	public static final int DEFAULT_ETL_DB2DB_SQL_BATCH_SIZE = 1000;
	/** Resource rows the storage between a fetcher and its consumers holds. */
	public static final int DEFAULT_ETL_STORAGE_SIZE = 500;
	/** Minutes a fetcher waits for room in a full storage. */
	public static final int QUEUE_WAIT_TIMEOUT = 10;
	/** Seconds a JDBC statement may run. */
	public static final int JDBC_QUERY_WAIT_TIMEOUT = 3600;
	/** Seconds of one wait for an executor to end. */
	public static final long AWAIT_TERMINATION_TIMEOUT = 1;
	/** Seconds in all an executor is given to end before its threads are interrupted. */
	public static final long TOTAL_TERMINATATION_WAIT = 60;
	/** Retries of a REST page that fails. */
	public static final int DEFAULT_CONNECTION_RETRYTIMES = 3;
	/** Milliseconds of the REST socket timeout. */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
}
