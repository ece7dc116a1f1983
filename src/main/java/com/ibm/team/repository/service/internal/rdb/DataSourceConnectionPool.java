package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jndi.IJNDIService;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connections from a data source of the application server, looked up by its JNDI name on first
 * use. The application server pools the connections: a connection given back is closed, which
 * returns it to the server's pool.
 */
public class DataSourceConnectionPool implements IConnectionPool {

	private static final Log LOG = LogFactory.getLog(DataSourceConnectionPool.class);

	private final String dataSourceName;
	private final IJNDIService jndiService;
	private DataSource dataSource;
	private volatile long idleTime;

	public DataSourceConnectionPool(String dataSourceName, IJNDIService jndiService) {
		this.dataSourceName = dataSourceName;
		this.jndiService = jndiService;
	}

	/**
	 * The lookup is done on first use and kept; the lock makes concurrent first callers share one
	 * lookup. A failed lookup leaves nothing cached, so the next call tries again.
	 */
	private synchronized DataSource getDataSource() throws TeamRepositoryException {
		if (dataSource == null) {
			try {
				dataSource = (DataSource) jndiService.getInitialContext().lookup(dataSourceName);
			} catch (NamingException e) {
				throw internalError(NLS.bind(Messages.getServerString("DataSourceConnectionPool.failedToLookUp"), dataSourceName), e); //$NON-NLS-1$
			}
		}
		return dataSource;
	}

	@Override
	public Connection getConnection() throws TeamRepositoryException {
		try {
			return getDataSource().getConnection();
		} catch (SQLException e) {
			throw internalError(NLS.bind(Messages.getServerString("DataSourceConnectionPool.failedToConnect"), dataSourceName), e); //$NON-NLS-1$
		}
	}

	@Override
	public void releaseConnection(Connection connection) {
		try {
			// Closing returns the connection to the application server's pool.
			connection.close();
		} catch (SQLException e) {
			// A failed close is only logged; the caller is not told.
			LOG.debug("Failed to close a connection of the data source " + dataSourceName, e); //$NON-NLS-1$
		}
	}

	@Override
	public synchronized void close() {
		// Only the looked-up data source is forgotten, so a later getConnection looks it up again.
		dataSource = null;
	}

	/**
	 * The application server closes idle connections by its own settings; the value is only kept.
	 */
	@Override
	public long getIdleTime() {
		return idleTime;
	}

	@Override
	public void setIdleTime(long ms) {
		idleTime = ms;
	}

	@Override
	public String getLoggableDatabaseLocation() {
		// The JNDI name is what is logged as the database location.
		return dataSourceName;
	}

	private static InternalRepositoryException internalError(String message, Throwable cause) {
		InternalRepositoryException exception = new InternalRepositoryException(message);
		exception.initCause(cause);
		return exception;
	}
}
