package com.ibm.team.process.internal.service.web;

import com.ibm.team.repository.common.util.NLS;

/**
 * The messages of the web UI process service, from the messages.properties beside it.
 */
public class Messages {

	/**
	 * The base name of the bundle. The messages.properties file must sit in this package.
	 */
	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.web.messages"; //$NON-NLS-1$

	private Messages() {
	}

	public static String getClientString(String key) {
		return NLS.getString(BUNDLE_NAME, key);
	}
}
