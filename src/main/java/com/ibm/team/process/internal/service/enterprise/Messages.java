package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.repository.common.util.NLS;

/**
 * The messages of the enterprise process updaters, from the messages.properties beside them.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.enterprise.messages"; //$NON-NLS-1$

	/**
	 * No instances; the messages are reached through the static method only.
	 */
	private Messages() {
	}

	public static String getServerString(String key) {
		return NLS.getString(BUNDLE_NAME, key);
	}
}
