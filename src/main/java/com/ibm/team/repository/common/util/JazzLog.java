package com.ibm.team.repository.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the logs of the repository's classes.
 */
public final class JazzLog {

	private JazzLog() {
	}

	public static Log getLog(Class<?> clazz) {
		return LogFactory.getLog(clazz);
	}
}
