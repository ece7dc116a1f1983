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

	/**
	 * The class whose message bundle holds the keys of {@link #infoMsg} and {@link #warnMsg}; null
	 * for a log made by name, whose keys are written as they are.
	 */
	private final Class<?> owner;

	private JazzLog(Log log, Class<?> owner) {
		this.log = log;
		this.owner = owner;
	}

	public static JazzLog getLog(Class<?> clazz) {
		// A new wrapper on each call.
		return new JazzLog(LogFactory.getLog(clazz), clazz);
	}

	public static JazzLog getLog(String name) {
		return new JazzLog(LogFactory.getLog(name), null);
	}

	/**
	 * A call with only a pattern resolves to info(Object), as varargs are chosen last, so {0} and
	 * '' stay as written. Likewise info(pattern, throwable) goes to info(Object, Throwable).
	 */
	public void info(String pattern, Object... args) {
		if (log.isInfoEnabled()) {
			log.info(NLS.bind(pattern, args));
		}
	}

	/**
	 * Writes the message of the key in the bundle of the log's class, with the arguments bound.
	 */
	public void infoMsg(String key, Object... args) {
		if (log.isInfoEnabled()) {
			log.info(message(key, args));
		}
	}

	public void warnMsg(String key, Object... args) {
		if (log.isWarnEnabled()) {
			log.warn(message(key, args));
		}
	}

	/**
	 * Writes the message of the key, with the arguments bound, and the exception.
	 */
	public void errorMsg(String key, Throwable t, Object... args) {
		if (log.isErrorEnabled()) {
			log.error(message(key, args), t);
		}
	}

	private String message(String key, Object... args) {
		// A key missing from the bundle is written as "!key!".
		return owner == null ? NLS.bind(key, args) : MessageBundle.findBundle(owner).getString(key, args);
	}

	public void debug(String pattern, Object... args) {
		if (log.isDebugEnabled()) {
			log.debug(NLS.bind(pattern, args));
		}
	}

	public void trace(String pattern, Object... args) {
		if (log.isTraceEnabled()) {
			log.trace(NLS.bind(pattern, args));
		}
	}

	/**
	 * error(pattern, throwable) resolves to error(Object, Throwable), not here, so the exception
	 * is logged and not bound.
	 */
	public void error(String pattern, Object... args) {
		if (log.isErrorEnabled()) {
			log.error(NLS.bind(pattern, args));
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
