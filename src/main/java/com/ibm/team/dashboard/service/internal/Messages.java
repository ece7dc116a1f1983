/*
 * Looks strings up by key in one message bundle; the server and client variants read the same
 * bundle in the same way.
 */
package com.ibm.team.dashboard.service.internal;

import com.ibm.team.repository.common.util.NLS;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.dashboard.service.internal.messages"; //$NON-NLS-1$

	private Messages() {
	}

	public static String getServerString(String key) {
		return NLS.getString(BUNDLE_NAME, key);
	}

	public static String getClientString(String key) {
		return NLS.getString(BUNDLE_NAME, key);
	}
}
