package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Takes the rows the mediator services write on a connection and sends them to the database in
 * the order they came, the inserts of one statement in batches. The rows wait until
 * {@link Locator#executePendingChanges(Connection)} (see {@link FlushingMediatorService}).
 */
public interface IRowReceiver {

	/**
	 * @return the time of the transaction the rows are written in, the same for all its rows; null
	 *         outside a transaction
	 */
	Timestamp transactionTime();

	void receiveInsert(IRow row) throws TeamRepositoryException;

	/**
	 * @param expectedRowCount the number of rows the update is to change
	 * @param failOnMismatch whether another number fails the write with a
	 *            {@link StaleDataException}
	 */
	void receiveUpdate(IRow row, int expectedRowCount, boolean failOnMismatch) throws TeamRepositoryException;

	/**
	 * @param expectedRowCount the number of rows the delete is to remove
	 * @param failOnMismatch whether another number fails the write with a
	 *            {@link StaleDataException}
	 */
	void receiveDelete(IRow row, int expectedRowCount, boolean failOnMismatch) throws TeamRepositoryException;

	/**
	 * Finds the row receiver of a connection. A connection has one receiver per transaction: a
	 * receiver made in another transaction, or outside one, is replaced by a new one.
	 */
	final class Locator {

		/**
		 * The map's own lock is the map itself, so the synchronized blocks on it agree with its
		 * internal locking. Weak keys let an entry vanish once its connection is unreachable, and
		 * the rows it still holds are never sent.
		 */
		private static final Map<Connection, RowReceiver> RECEIVERS = Collections.synchronizedMap(new WeakHashMap<Connection, RowReceiver>());

		private Locator() {
		}

		public static IRowReceiver getRowReceiver(Connection conn, MediatorDependencies dependencies) {
			// Read outside the lock. A transaction that is already done counts as no transaction.
			ITransactionStatus txn = currentTransaction();
			synchronized (RECEIVERS) {
				RowReceiver receiver = RECEIVERS.get(conn);
				// A receiver from another transaction is replaced, and any rows still queued in it
				// are not sent.
				if (receiver == null || !receiver.belongsTo(txn)) {
					// Taken once per receiver, so every row of the transaction shares one time.
					// Outside a transaction the time is null.
					Timestamp time = txn == null ? null : dependencies.getTimeService().getCurrentTimestamp();
					receiver = new RowReceiver(dependencies, txn, time);
					RECEIVERS.put(conn, receiver);
				}
				return receiver;
			}
		}

		/**
		 * Sends the rows queued for the connection, which ends its receiver: rows written after
		 * this start a new one. Used once the transaction's changes are all written.
		 */
		public static void executePendingChanges(Connection conn) throws TeamRepositoryException {
			executePendingChanges(conn, false);
		}

		/**
		 * Sends the rows queued for the connection.
		 *
		 * @param continueTransaction whether the transaction goes on writing with the same
		 *            receiver (and transaction time); if not, the receiver ends
		 */
		public static void executePendingChanges(Connection conn, boolean continueTransaction) throws TeamRepositoryException {
			RowReceiver receiver;
			synchronized (RECEIVERS) {
				// With continueTransaction, the receiver stays mapped, so later rows reuse it and
				// its time. Otherwise it is removed before sending, so rows written meanwhile
				// start a new receiver.
				receiver = continueTransaction ? RECEIVERS.get(conn) : RECEIVERS.remove(conn);
			}
			if (receiver != null) {
				// Runs outside the map lock, so database writes on one connection do not hold up
				// other connections.
				receiver.execute(conn);
			}
		}

		/**
		 * Drops the rows queued for the connection, with its receiver.
		 */
		public static void discardPendingChanges(Connection conn) {
			RowReceiver receiver;
			synchronized (RECEIVERS) {
				receiver = RECEIVERS.remove(conn);
			}
			if (receiver != null) {
				receiver.discard();
			}
		}

		private static ITransactionStatus currentTransaction() {
			RepositoryDatabase database = RepositoryDatabase.getCurrentDatabase();
			if (database == null) {
				return null;
			}
			ITransactionStatus txn = database.getCurrentTransactionStatus();
			return txn == null || txn.isDone() ? null : txn;
		}

		private enum Kind {
			INSERT, UPDATE, DELETE
		}

		private static class PendingRow {
			final IRow row;
			final Kind kind;
			final int expectedRowCount;
			final boolean failOnMismatch;

			PendingRow(IRow row, Kind kind, int expectedRowCount, boolean failOnMismatch) {
				this.row = row;
				this.kind = kind;
				this.expectedRowCount = expectedRowCount;
				this.failOnMismatch = failOnMismatch;
			}
		}

		private static class RowReceiver implements IRowReceiver {

			/** SQL states of integrity violations, such as a second row with the same key. */
			private static final String INTEGRITY_VIOLATION_CLASS = "23"; //$NON-NLS-1$

			private final MediatorDependencies dependencies;
			private final ITransactionStatus txn;
			private final Timestamp transactionTime;
			private final List<PendingRow> pending = new ArrayList<PendingRow>();

			RowReceiver(MediatorDependencies dependencies, ITransactionStatus txn, Timestamp transactionTime) {
				this.dependencies = dependencies;
				this.txn = txn;
				this.transactionTime = transactionTime;
			}

			/**
			 * A receiver made outside a transaction serves until its rows are sent.
			 */
			boolean belongsTo(ITransactionStatus current) {
				// Compared by identity. Since null equals null, a receiver made outside a
				// transaction keeps serving while there is still no transaction.
				return txn == current;
			}

			public Timestamp transactionTime() {
				return transactionTime;
			}

			public synchronized void receiveInsert(IRow row) {
				// Inserts never fail on a count mismatch. A second row with the same key shows up
				// instead as an integrity violation when sent.
				pending.add(new PendingRow(row, Kind.INSERT, 1, false));
			}

			public synchronized void receiveUpdate(IRow row, int expectedRowCount, boolean failOnMismatch) {
				pending.add(new PendingRow(row, Kind.UPDATE, expectedRowCount, failOnMismatch));
			}

			public synchronized void receiveDelete(IRow row, int expectedRowCount, boolean failOnMismatch) {
				pending.add(new PendingRow(row, Kind.DELETE, expectedRowCount, failOnMismatch));
			}

			synchronized void discard() {
				pending.clear();
			}

			/**
			 * Sends the rows in order; on a failure the rows not yet sent are dropped, since the
			 * transaction cannot commit.
			 */
			synchronized void execute(Connection conn) throws TeamRepositoryException {
				// The queue is copied and cleared first, so it is empty even when a write fails,
				// and rows after the failure are dropped.
				List<PendingRow> rows = new ArrayList<PendingRow>(pending);
				pending.clear();
				IDbProvider provider = dependencies.getDbProvider();
				RepositoryQueryRewriter rewriter = dependencies.getQueryRewriter();
				int i = 0;
				while (i < rows.size()) {
					PendingRow first = rows.get(i);
					String sql = rewriter.rewriteQuery(first.row.getStatement());
					int end = i + 1;
					if (first.kind == Kind.INSERT) {
						// Only consecutive inserts with the same statement text batch together,
						// compared before rewriting. Insert A, insert A, update, insert A run as
						// three statements: a batch of two, the update, then one insert.
						while (end < rows.size() && rows.get(end).kind == Kind.INSERT && rows.get(end).row.getStatement().equals(first.row.getStatement())) {
							end++;
						}
					}
					PendingRow current = first;
					try {
						PreparedStatement ps = conn.prepareStatement(sql);
						try {
							// A single row uses executeUpdate so its count can be checked. Batch
							// counts go unchecked, which holds only because batches are always
							// inserts.
							if (end - i == 1) {
								first.row.setParameters(ps, provider);
								int count = provider.executeUpdate(ps);
								checkCount(first, count, sql);
							} else {
								for (int j = i; j < end; j++) {
									// Tracks the row being set, so a failure names its item. If
									// executeBatch fails, this is the batch's last row, not
									// necessarily the one that failed.
									current = rows.get(j);
									current.row.setParameters(ps, provider);
									ps.addBatch();
								}
								ps.executeBatch();
							}
						} finally {
							ps.close();
						}
					} catch (SQLException e) {
						String state = e.getSQLState();
						String message = NLS.bind("Failed to write a row: {0}", sql); //$NON-NLS-1$
						// SQL state class 23 is the standard integrity constraint violation, such
						// as a duplicate key. It becomes a StaleDataException carrying the row's
						// item.
						if (state != null && state.startsWith(INTEGRITY_VIOLATION_CLASS)) {
							StaleDataException stale = new StaleDataException(message, e);
							stale.setData(current.row.getItemHandle());
							throw stale;
						}
						throw new InternalRepositoryException(message, e);
					}
					i = end;
				}
			}

			private static void checkCount(PendingRow row, int count, String sql) throws StaleDataException {
				// Checked only when the caller asked for it. An update expected to change 1 row
				// that changes 0 throws.
				if (row.failOnMismatch && count != row.expectedRowCount) {
					String message = NLS.bind("{0} rows written instead of {1}: {2}", new Object[] { Integer.valueOf(count), Integer.valueOf(row.expectedRowCount), sql }); //$NON-NLS-1$
					throw new StaleDataException(message, row.row.getItemHandle());
				}
			}
		}
	}
}
