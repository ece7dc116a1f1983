package com.ibm.team.repository.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log of a repository class: a {@link Log} that also writes messages made from a pattern,
 * whose {0}, {1} … stand for the arguments (see {@link NLS#bind(String, Object...)}). The pattern
 * is bound only when the level is enabled.
 */
public final class JazzLog implements Log {

	private final Log log;

	private JazzLog(Log log) {
		this.log = log;
	}

	public static JazzLog getLog(Class<?> clazz) {
		return new JazzLog(LogFactory.getLog(clazz));
	}

	public static JazzLog getLog(String name) {
		return new JazzLog(LogFactory.getLog(name));
	}

	public void debug(String pattern, Object... args) {
		if (log.isDebugEnabled()) {
			log.debug(NLS.bind(pattern, args));
		}
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return log.isErrorEnabled();
	}

	public boolean isFatalEnabled() {
		return log.isFatalEnabled();
	}

	public boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	public boolean isWarnEnabled() {
		return log.isWarnEnabled();
	}

	public void trace(Object message) {
		log.trace(message);
	}

	public void trace(Object message, Throwable t) {
		log.trace(message, t);
	}

	public void debug(Object message) {
		log.debug(message);
	}

	public void debug(Object message, Throwable t) {
		log.debug(message, t);
	}

	public void info(Object message) {
		log.info(message);
	}

	public void info(Object message, Throwable t) {
		log.info(message, t);
	}

	public void warn(Object message) {
		log.warn(message);
	}

	public void warn(Object message, Throwable t) {
		log.warn(message, t);
	}

	public void error(Object message) {
		log.error(message);
	}

	public void error(Object message, Throwable t) {
		log.error(message, t);
	}

	public void fatal(Object message) {
		log.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		log.fatal(message, t);
	}
}
