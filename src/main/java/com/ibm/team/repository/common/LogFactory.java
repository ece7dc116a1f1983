package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

/**
 * Hands out the commons-logging log of a name.
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(String name) {
		// The full name is needed because this class has the same simple name.
		return org.apache.commons.logging.LogFactory.getLog(name);
	}
}
