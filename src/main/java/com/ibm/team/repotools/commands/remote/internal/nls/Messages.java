/*
 * Looks up the remote commands' message texts by key in a single resource bundle.
 */
package com.ibm.team.repotools.commands.remote.internal.nls;

import com.ibm.team.repository.common.util.NLS;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.repotools.commands.remote.internal.nls.messages"; //$NON-NLS-1$

	/**
	 * Never instantiated; callers use only the static lookup.
	 */
	private Messages() {
	}

	public static String getString(String key) {
		return NLS.getString(BUNDLE_NAME, key);
	}
}
