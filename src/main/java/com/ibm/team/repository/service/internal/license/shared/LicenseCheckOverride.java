package com.ibm.team.repository.service.internal.license.shared;

/**
 * Skips the administrators' licence checks on the current thread, while it serves a request
 * signed with a key of the server's own components.
 */
public class LicenseCheckOverride {

	private static final ThreadLocal<Boolean> SKIP = new ThreadLocal<Boolean>();

	private LicenseCheckOverride() {
	}

	/**
	 * Null when nothing is set on this thread.
	 */
	public static Boolean getSkipAdminLicenseChecks() {
		return SKIP.get();
	}

	/**
	 * Null removes the value, so a reused thread carries no override into its next request.
	 */
	public static void setSkipAdminLicenseChecks(Boolean skip) {
		if (skip == null) {
			SKIP.remove();
		} else {
			SKIP.set(skip);
		}
	}
}
