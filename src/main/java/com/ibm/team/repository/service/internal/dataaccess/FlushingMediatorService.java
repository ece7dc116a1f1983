package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * Decides when the mediator services send the rows they queued to the database. Normally each
 * write of a mediator service is sent at once, so reads that follow see it; while flushing is
 * disabled on the thread, the rows build up in the connection's row receiver and are sent together
 * by {@link IRowReceiver.Locator#executePendingChanges(Connection)}. Disabling nests.
 */
public final class FlushingMediatorService {

	/**
	 * Each thread holds its own one-element array, so the depth changes in place, starting at 0.
	 */
	private static final ThreadLocal<int[]> DISABLED = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	private FlushingMediatorService() {
	}

	public static void disableFlush() {
		DISABLED.get()[0]++;
	}

	/**
	 * Ends the last {@link #disableFlush()} of the thread.
	 */
	public static void enableFlush() {
		int[] depth = DISABLED.get();
		// An extra enable leaves the depth at 0 rather than going negative. Two disables and one
		// enable still leave flushing disabled.
		if (depth[0] > 0) {
			depth[0]--;
		}
	}

	public static boolean isFlushEnabled() {
		return DISABLED.get()[0] == 0;
	}

	/**
	 * Sends the rows queued for the connection, unless flushing is disabled on the thread.
	 */
	public static void flushIfEnabled(Connection conn) throws TeamRepositoryException {
		if (isFlushEnabled()) {
			IRowReceiver.Locator.executePendingChanges(conn);
		}
	}
}
