package com.ibm.team.repository.service.internal.identity;

/**
 * Allows administration on the current thread, while it serves a request signed with a key of
 * the server's own components.
 */
public class AdminAccessOverride {

	/**
	 * Each thread has its own value, and a pooled thread keeps it until it is set to null.
	 */
	private static final ThreadLocal<Boolean> ALLOWED = new ThreadLocal<Boolean>();

	private AdminAccessOverride() {
	}

	public static Boolean getAdminAccessAllowed() {
		return ALLOWED.get();
	}

	/**
	 * Null removes the entry rather than storing null.
	 */
	public static void setAdminAccessAllowed(Boolean allowed) {
		if (allowed == null) {
			ALLOWED.remove();
		} else {
			ALLOWED.set(allowed);
		}
	}
}
