package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Removes the contents that were stored but never claimed by an item, once they are older than
 * a given age: the uploads of saves that were given up. The contents are the rows of
 * REPOSITORY.CONTENT_STORAGE, unclaimed while CLAIMED is false, last changed at MODIFIED.
 */
public class UnclaimedContentCleanup {

	/** SQL state of a table that does not exist: no content was ever stored. */
	private static final String NO_TABLE = "42X05"; //$NON-NLS-1$

	private static final String DELETE = "Delete From {REPOSITORY.CONTENT_STORAGE} Where {CLAIMED} = ? And {MODIFIED} < ?"; //$NON-NLS-1$

	private final long maxUnclaimedAgeMs;

	/**
	 * @param maxUnclaimedAgeMs the age in milliseconds beyond which unclaimed content is removed
	 */
	public UnclaimedContentCleanup(long maxUnclaimedAgeMs) {
		this.maxUnclaimedAgeMs = maxUnclaimedAgeMs;
	}

	/**
	 * @return the number of contents removed
	 */
	public int run(Connection conn, RepositoryQueryRewriter rewriter) throws SQLException {
		// The cutoff is fixed once per run. With an age of 3,600,000 ms and a run at 12:00,
		// contents last changed before 11:00 are removed. An age of 0 removes all unclaimed
		// content changed before now.
		Timestamp oldest = new Timestamp(System.currentTimeMillis() - maxUnclaimedAgeMs);
		PreparedStatement ps;
		try {
			ps = conn.prepareStatement(rewriter.rewriteQuery(DELETE));
		} catch (SQLException e) {
			// A missing table means nothing was ever stored, so the run removes nothing instead of
			// failing; any other failure is passed on.
			if (NO_TABLE.equals(e.getSQLState())) {
				return 0;
			}
			throw e;
		}
		try {
			ps.setBoolean(1, false);
			ps.setTimestamp(2, oldest);
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
