package com.ibm.team.repository.migration;

/**
 * Lets the server's own work on the current thread write items that only administrators may
 * write, whoever the thread serves.
 */
public class ItemWriteAccessController {

	private static final ThreadLocal<Boolean> ALLOWED = new ThreadLocal<Boolean>();

	private ItemWriteAccessController() {
	}

	/**
	 * Allows the current thread.
	 *
	 * @return the flag it replaces, for {@link #resetCurrentThreadAllowedAccess(Boolean)}
	 */
	public static Boolean setCurrentThreadAllowedAccess() {
		// The old flag is returned so a nested grant can restore it rather than clear an outer
		// grant.
		Boolean old = ALLOWED.get();
		ALLOWED.set(Boolean.TRUE);
		return old;
	}

	public static void resetCurrentThreadAllowedAccess(Boolean oldValue) {
		// Null means the thread had no flag. Removing it leaves nothing behind on a reused thread.
		if (oldValue == null) {
			ALLOWED.remove();
		} else {
			ALLOWED.set(oldValue);
		}
	}
}
