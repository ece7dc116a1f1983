/*
 * Opens database connections through the provider at one location fixed at construction, and wraps
 * each connection in a record of its use. The pool calls allocated when it hands a connection out
 * and released when it takes it back; these set and clear the owner thread, the allocation trace
 * and the last-used time, which getAllocationReport turns into text. The methods that touch those
 * mutable fields synchronize on the wrapper, so a report never mixes one allocation's owner with
 * another's time.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Opens connections to the database at a location through the database provider; with no
 * location, the provider's default location is used. Each connection comes wrapped with what the
 * pool records of it.
 */
public class ConnectionFactory implements IConnectionFactory<IConnectionLeakWrapper> {

	private final IDbProvider provider;
	private final String location;

	public ConnectionFactory(IDbProvider provider, String location) {
		this.provider = provider;
		// A null location is resolved once here, so every later call uses the same resolved
		// location.
		this.location = location != null ? location : provider.getDefaultConnectionLocation();
	}

	@Override
	public IConnectionLeakWrapper createConnection() throws SQLException {
		// Each call opens a new connection; an SQLException from the provider passes to the
		// caller.
		return new LeakWrapper(provider.getConnection(location));
	}

	@Override
	public String getLoggableDatabaseLocation() {
		return provider.getLoggableDatabaseLocation(location);
	}

	@Override
	public void close() {
		provider.disconnect(location);
	}

	private static class LeakWrapper implements IConnectionLeakWrapper {

		private final Connection connection;
		private final long creationTime;
		private long lastUsedTime;
		private String owner;
		private Throwable trace;

		LeakWrapper(Connection connection) {
			this.connection = connection;
			this.creationTime = System.currentTimeMillis();
			// A wrapper that was never allocated reports itself free since its creation.
			this.lastUsedTime = creationTime;
		}

		@Override
		public Connection getConnection() {
			return connection;
		}

		@Override
		public long getCreationTime() {
			return creationTime;
		}

		@Override
		public synchronized long getLastUsedTime() {
			return lastUsedTime;
		}

		@Override
		public synchronized void allocated(Throwable allocationTrace) {
			lastUsedTime = System.currentTimeMillis();
			owner = Thread.currentThread().getName();
			trace = allocationTrace;
		}

		@Override
		public synchronized void released() {
			lastUsedTime = System.currentTimeMillis();
			owner = null;
			trace = null;
		}

		@Override
		public synchronized String getAllocationReport() {
			StringWriter report = new StringWriter();
			PrintWriter out = new PrintWriter(report);
			if (owner == null) {
				out.print("free since " + new Date(lastUsedTime)); //$NON-NLS-1$
			} else {
				out.print("held by thread \"" + owner + "\" since " + new Date(lastUsedTime)); //$NON-NLS-1$ //$NON-NLS-2$
				// The trace is null when allocated was given none; then only the owner and the
				// time are printed.
				if (trace != null) {
					out.println(", taken at:"); //$NON-NLS-1$
					trace.printStackTrace(out);
				}
			}
			out.flush();
			return report.toString();
		}
	}
}
