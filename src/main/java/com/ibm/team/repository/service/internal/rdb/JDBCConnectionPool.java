package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A pool of at most poolSize JDBC connections that the connection factory opens. A caller finding
 * every connection in use waits up to poolWait milliseconds (with a negative poolWait, as long as
 * it takes) for one to be given back. A free connection is closed instead of handed out when it
 * is older than the configured maximum age, has been unused longer than the idle time (either
 * limit off when 0 or less), or, after a minute unused, fails the provider's keep-alive
 * operation.
 */
public class JDBCConnectionPool implements IConnectionPool {

	/**
	 * Gives the settings that a pool reads each time it checks a connection.
	 */
	public interface IConnectionConfigurationProvider {

		/**
		 * @return the age after which a connection is closed rather than reused, in milliseconds;
		 *         0 or less for no limit
		 */
		long getConnectionMaxAgeInMs();
	}

	private static final Log LOG = LogFactory.getLog(JDBCConnectionPool.class);

	/**
	 * One minute: a free connection unused longer than this gets a keep-alive operation before
	 * reuse.
	 */
	private static final long VALIDATION_INTERVAL = 60000;

	/**
	 * 30 minutes, that is 1,800,000 ms.
	 */
	private static final long DEFAULT_IDLE_TIME = 30 * 60 * 1000;

	private final IConnectionFactory<IConnectionLeakWrapper> factory;
	private final int poolSize;
	private final int poolWait;
	private final IDbProvider provider;
	private final IConnectionConfigurationProvider configurationProvider;

	/**
	 * Used as a stack, so the connection given back last goes out first, and the rest age until
	 * the idle check drops them.
	 */
	private final Deque<IConnectionLeakWrapper> free = new ArrayDeque<IConnectionLeakWrapper>();
	/**
	 * Keyed by object identity, so only the very object handed out is found on release.
	 */
	private final Map<Connection, IConnectionLeakWrapper> inUse = new IdentityHashMap<Connection, IConnectionLeakWrapper>();
	/**
	 * Slots held outside the lock by connections being opened or being rolled back; they count
	 * toward poolSize.
	 */
	private int opening = 0;
	private boolean closed = false;
	private volatile long idleTime = DEFAULT_IDLE_TIME;
	private volatile boolean enablePoolTraces = false;

	public JDBCConnectionPool(IConnectionFactory<IConnectionLeakWrapper> factory, int poolSize, int poolWait, IDbProvider provider,
			IConnectionConfigurationProvider configurationProvider) {
		this.factory = factory;
		this.poolSize = poolSize;
		this.poolWait = poolWait;
		this.provider = provider;
		this.configurationProvider = configurationProvider;
	}

	@Override
	public Connection getConnection() throws TeamRepositoryException {
		// Taken once, so retries after a dropped candidate do not restart the wait; e.g. poolWait
		// 5000 gives now + 5000 ms. Unused when poolWait is negative.
		long deadline = System.currentTimeMillis() + poolWait;
		while (true) {
			IConnectionLeakWrapper candidate = null;
			synchronized (this) {
				while (candidate == null) {
					if (closed) {
						throw new InternalRepositoryException(Messages.getServerString("JDBCConnectionPool.closed")); //$NON-NLS-1$
					}
					if (!free.isEmpty()) {
						candidate = free.pop();
					} else if (inUse.size() + opening < poolSize) {
						// The slot is reserved before leaving the lock; open() gives it back on
						// every path.
						opening++;
						break;
					} else {
						// wait(0) waits until notified, with no time limit.
						long wait = poolWait < 0 ? 0 : deadline - System.currentTimeMillis();
						if (poolWait >= 0 && wait <= 0) {
							throw new InternalRepositoryException(NLS.bind(Messages.getServerString("JDBCConnectionPool.timedOut"), //$NON-NLS-1$
									Integer.valueOf(poolWait), Integer.valueOf(poolSize)));
						}
						try {
							// Woken by a release, a failed open or close; the loop checks again,
							// which also covers spurious wakeups.
							wait(wait);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							throw internalError("Interrupted while waiting for a database connection", e); //$NON-NLS-1$
						}
					}
				}
			}
			if (candidate == null) {
				return open();
			}
			// A free connection is checked outside the lock, since the check may reach the database.
			if (isUsable(candidate)) {
				synchronized (this) {
					if (!closed) {
						return allocate(candidate);
					}
				}
			}
			// A connection that fails its check is closed and the loop tries the next free one or
			// opens one.
			closeQuietly(candidate);
		}
	}

	private Connection open() throws TeamRepositoryException {
		IConnectionLeakWrapper wrapper;
		try {
			wrapper = factory.createConnection();
		} catch (SQLException e) {
			synchronized (this) {
				// The reserved slot is free again, so waiters may open a connection.
				opening--;
				notifyAll();
			}
			throw internalError(NLS.bind(Messages.getServerString("JDBCConnectionPool.failedToConnect"), //$NON-NLS-1$
					getLoggableDatabaseLocation()), e);
		}
		synchronized (this) {
			// The slot turns into an in-use entry under the same lock, so the count never drops in
			// between.
			opening--;
			if (!closed) {
				return allocate(wrapper);
			}
		}
		// The pool was closed while the connection was opened.
		closeQuietly(wrapper);
		throw new InternalRepositoryException(Messages.getServerString("JDBCConnectionPool.closed")); //$NON-NLS-1$
	}

	private Connection allocate(IConnectionLeakWrapper wrapper) {
		// The Throwable only records where the connection was taken; it is never thrown.
		wrapper.allocated(enablePoolTraces ? new Throwable("Connection taken from the pool") : null); //$NON-NLS-1$
		inUse.put(wrapper.getConnection(), wrapper);
		return wrapper.getConnection();
	}

	private boolean isUsable(IConnectionLeakWrapper wrapper) {
		long now = System.currentTimeMillis();
		long maxAge = configurationProvider.getConnectionMaxAgeInMs();
		// Read on every check, so a changed setting applies at once; e.g. with 3,600,000 a
		// connection opened two hours ago is closed.
		if (maxAge > 0 && now - wrapper.getCreationTime() > maxAge) {
			return false;
		}
		// Counted from the last handout or release.
		long unused = now - wrapper.getLastUsedTime();
		long idle = idleTime;
		if (idle > 0 && unused > idle) {
			return false;
		}
		Connection connection = wrapper.getConnection();
		try {
			if (connection.isClosed()) {
				return false;
			}
			// Only connections unused over a minute cost a round trip to the database here.
			if (unused > VALIDATION_INTERVAL) {
				provider.performKeepAliveOperation(connection);
			}
			return true;
		} catch (SQLException e) {
			LOG.debug("A pooled connection failed its check and is dropped", e); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * A connection given back with a transaction still open has it rolled back, so the next user
	 * does not take over its changes.
	 */
	@Override
	public void releaseConnection(Connection connection) {
		IConnectionLeakWrapper wrapper;
		synchronized (this) {
			wrapper = inUse.remove(connection);
			// A connection given back twice is found the second time as unknown and is only warned
			// about.
			if (wrapper == null) {
				LOG.warn("A connection that the pool did not hand out was given back"); //$NON-NLS-1$
				return;
			}
			wrapper.released();
			// While it is rolled back outside the lock, the connection keeps its slot as opening,
			// so the pool does not grow past poolSize.
			opening++;
		}
		boolean keep;
		try {
			keep = !connection.isClosed();
			// With auto-commit on there is no open transaction to roll back.
			if (keep && !connection.getAutoCommit()) {
				connection.rollback();
			}
		} catch (SQLException e) {
			LOG.debug("A connection given back to the pool failed and is dropped", e); //$NON-NLS-1$
			keep = false;
		}
		synchronized (this) {
			opening--;
			// Waiters are woken whether the connection is kept or dropped: either way a connection
			// or a slot is free.
			notifyAll();
			// If the pool closed meanwhile, free was already drained, so the connection is closed
			// instead of kept.
			if (keep && !closed) {
				free.push(wrapper);
				return;
			}
		}
		closeQuietly(wrapper);
	}

	/**
	 * Closes the free connections and lets go of the database; connections in use are closed when
	 * they are given back.
	 */
	@Override
	public void close() {
		List<IConnectionLeakWrapper> toClose;
		synchronized (this) {
			// A second close does nothing, so the factory is closed once.
			if (closed) {
				return;
			}
			closed = true;
			toClose = new ArrayList<IConnectionLeakWrapper>(free);
			free.clear();
			// Waiters wake and fail with the pool closed.
			notifyAll();
		}
		// Closed outside the lock, since closing may reach the database.
		for (IConnectionLeakWrapper wrapper : toClose) {
			closeQuietly(wrapper);
		}
		factory.close();
	}

	private void closeQuietly(IConnectionLeakWrapper wrapper) {
		try {
			wrapper.getConnection().close();
		} catch (SQLException e) {
			LOG.debug("Failed to close a pooled connection", e); //$NON-NLS-1$
		}
	}

	@Override
	public long getIdleTime() {
		return idleTime;
	}

	@Override
	public void setIdleTime(long ms) {
		// Applies from the next check of a free connection; 0 or less turns the limit off.
		idleTime = ms;
	}

	@Override
	public String getLoggableDatabaseLocation() {
		return factory.getLoggableDatabaseLocation();
	}

	public void setEnablePoolTraces(boolean enablePoolTraces) {
		// Applies to connections handed out afterwards; those held already report no trace.
		this.enablePoolTraces = enablePoolTraces;
	}

	/**
	 * @return the pool's size and use, and who holds each connection in use
	 */
	public synchronized String getPoolTrackingReport() {
		// Built under the pool lock, so the counts and the holders listed agree.
		StringBuilder report = new StringBuilder();
		report.append("Connection pool of ").append(getLoggableDatabaseLocation()) //$NON-NLS-1$
				.append(": ").append(inUse.size()).append(" in use, ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(free.size()).append(" free, ").append(opening).append(" opening, at most ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(poolSize);
		for (IConnectionLeakWrapper wrapper : inUse.values()) {
			report.append('\n').append(wrapper.getAllocationReport());
		}
		return report.toString();
	}

	private static InternalRepositoryException internalError(String message, Throwable cause) {
		InternalRepositoryException exception = new InternalRepositoryException(message);
		exception.initCause(cause);
		return exception;
	}
}
