/*
 * Wraps one class's commons-logging Log so that each method checks its level before formatting,
 * and String.format runs only for messages that will be written.
 */
package com.ibm.team.jfs.app.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log of a class, with messages in {@link String#format(String, Object...)} patterns that are
 * formatted only when their level is enabled.
 */
public class LogUtil {

	private final Log log;

	public LogUtil(Class<?> owner) {
		this.log = LogFactory.getLog(owner);
	}

	public Log getLog() {
		return log;
	}

	public void traceEnter(String method, Object... args) {
		if (log.isTraceEnabled()) {
			log.trace("Entering " + format(method, args)); //$NON-NLS-1$
		}
	}

	public void traceLeave(String method, Object... args) {
		if (log.isTraceEnabled()) {
			log.trace("Leaving " + format(method, args)); //$NON-NLS-1$
		}
	}

	public void debug(String pattern, Object... args) {
		if (log.isDebugEnabled()) {
			log.debug(format(pattern, args));
		}
	}

	public void warn(String pattern, Object... args) {
		if (log.isWarnEnabled()) {
			log.warn(format(pattern, args));
		}
	}

	public void error(String pattern, Object... args) {
		if (log.isErrorEnabled()) {
			log.error(format(pattern, args));
		}
	}

	private static String format(String pattern, Object... args) {
		// With no arguments the pattern is returned as is, so debug("100%") logs literally, while
		// debug("%d%%", 5) logs "5%".
		return args == null || args.length == 0 ? pattern : String.format(pattern, args);
	}
}
