package com.ibm.team.repository.service.internal.db.util;

/**
 * Decides whether the repository lock id stored in the database is compared with the one the
 * server is configured with.
 */
public class RepoLockIdUtil {

	private RepoLockIdUtil() {
	}

	/**
	 * @param skipCheck whether the configuration asks to skip the check
	 * @return whether the repository lock ids are to be checked
	 */
	public static boolean shouldCheckRepoLocks(boolean skipCheck) {
		// The configuration says whether to skip, so false means check and true means do not
		// check.
		return !skipCheck;
	}
}
