package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a query with an IN list of any length: the list is split into blocks, one query per block,
 * and the rows of all blocks come back through one result set. The blocks are queried one after
 * the other as the result set is read; closing it closes the open block.
 */
public final class QueryByBlocksFactory {

	/**
	 * The most values in the IN list of one query.
	 */
	static final int BLOCK_SIZE = 200;

	private QueryByBlocksFactory() {
	}

	/**
	 * @param queryBeforeParams the statement up to and including "IN", without the parenthesis
	 * @param leadingParameters the values of the parameters before the IN list, or null for none
	 * @param inParameters the values of the IN list, bound as strings (or as numbers)
	 * @param queryAfterParams the rest of the statement after the IN list, or ""
	 * @return the rows of every block; the caller closes it
	 */
	public static ResultSet exec(Connection conn, String queryBeforeParams, Object[] leadingParameters, Object[] inParameters, String queryAfterParams) throws InternalRepositoryException {
		// Null leading parameters and a null tail become empty, so later steps need no null
		// checks.
		BlockResultSet blocks = new BlockResultSet(conn, queryBeforeParams, leadingParameters == null ? new Object[0] : leadingParameters, inParameters,
				queryAfterParams == null ? "" : queryAfterParams); //$NON-NLS-1$
		try {
			// The first block is opened at once, so a failure to prepare it shows here rather than
			// on the first next(). With no IN values nothing is opened, and next() returns false.
			blocks.openNextBlock();
		} catch (SQLException e) {
			// This releases a block that was prepared but whose query failed.
			blocks.closeQuietly();
			throw new InternalRepositoryException(NLS.bind("Failed to run the query: {0}", queryBeforeParams), e); //$NON-NLS-1$
		}
		// Only ResultSet is implemented. Calls other than next, close, isClosed and the Object
		// methods go to the result set of the open block.
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, blocks);
	}

	private static class BlockResultSet implements InvocationHandler {

		private final Connection conn;
		private final String before;
		private final Object[] leading;
		private final Object[] values;
		private final String after;
		private int nextValue = 0;
		private PreparedStatement statement;
		private ResultSet current;
		private boolean closed = false;

		BlockResultSet(Connection conn, String before, Object[] leading, Object[] values, String after) {
			this.conn = conn;
			this.before = before;
			this.leading = leading;
			this.values = values;
			this.after = after;
		}

		/**
		 * Opens the next block; an empty IN list matches nothing, so no query is run for it.
		 *
		 * @return whether there was a block to open
		 */
		boolean openNextBlock() throws SQLException {
			closeCurrent();
			// With every value used, current stays null; this ends the iteration.
			if (nextValue >= values.length) {
				return false;
			}
			// For example, 450 values give blocks of 200, 200 and 50.
			int count = Math.min(BLOCK_SIZE, values.length - nextValue);
			StringBuilder sql = new StringBuilder(before).append(" ("); //$NON-NLS-1$
			for (int i = 0; i < count; i++) {
				sql.append(i == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			sql.append(") ").append(after); //$NON-NLS-1$
			statement = conn.prepareStatement(sql.toString());
			int index = 1;
			// The leading parameters stand before the IN list in the statement, so they are bound
			// first. They are bound again for every block.
			for (Object value : leading) {
				statement.setObject(index++, value);
			}
			for (int i = 0; i < count; i++) {
				Object value = values[nextValue + i];
				// Numbers keep their type; anything else is bound as its string. A null is bound
				// as NULL, which IN never matches.
				if (value instanceof Number) {
					statement.setObject(index++, value);
				} else {
					statement.setString(index++, value == null ? null : value.toString());
				}
			}
			nextValue += count;
			current = statement.executeQuery();
			return true;
		}

		private void closeCurrent() throws SQLException {
			try {
				// The result set is closed before its statement. The finally clears both fields
				// even if a close throws, so a failed close is not tried again.
				if (current != null) {
					current.close();
				}
			} finally {
				current = null;
				if (statement != null) {
					statement.close();
				}
				statement = null;
			}
		}

		void closeQuietly() {
			try {
				closeCurrent();
			} catch (SQLException e) {
				// nothing more to release
			}
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("next")) { //$NON-NLS-1$
				if (closed) {
					throw new SQLException("The result set is closed"); //$NON-NLS-1$
				}
				// An empty block is skipped by opening the next one. The loop ends when a row is
				// found or no block is left.
				while (current != null) {
					if (current.next()) {
						return Boolean.TRUE;
					}
					if (!openNextBlock()) {
						break;
					}
				}
				return Boolean.FALSE;
			}
			if (name.equals("close")) { //$NON-NLS-1$
				// The flag is set first, so a later next() fails even if releasing the block
				// throws.
				closed = true;
				closeCurrent();
				return null;
			}
			if (name.equals("isClosed")) { //$NON-NLS-1$
				return Boolean.valueOf(closed);
			}
			if (name.equals("equals")) { //$NON-NLS-1$
				// Equality is identity, since each proxy wraps its own blocks.
				return Boolean.valueOf(proxy == args[0]);
			}
			if (name.equals("hashCode")) { //$NON-NLS-1$
				return Integer.valueOf(System.identityHashCode(proxy));
			}
			if (name.equals("toString")) { //$NON-NLS-1$
				return "ResultSet by blocks of " + before; //$NON-NLS-1$
			}
			// After the last block or a close there is no result set to read from.
			if (current == null) {
				throw new SQLException("The result set has no current row"); //$NON-NLS-1$
			}
			try {
				return method.invoke(current, args);
			} catch (InvocationTargetException e) {
				// The cause is unwrapped, so callers see the exception of the result set itself.
				throw e.getCause();
			}
		}
	}
}
