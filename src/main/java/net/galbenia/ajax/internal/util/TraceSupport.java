package net.galbenia.ajax.internal.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A trace option, such as "net.galbenia.ajax.service/AuthClient.oauth.dance": its messages go to
 * the log of that name at trace level.
 */
public class TraceSupport {

	private final Log log;

	private TraceSupport(String option) {
		this.log = LogFactory.getLog(option);
	}

	public static TraceSupport create(String option) {
		return new TraceSupport(option);
	}

	/**
	 * Traces the parts, joined, when the trace is on.
	 */
	public void trace(Object... parts) {
		// Parts are joined only when trace is on, so callers need no guard of their own. A null
		// part appends as "null".
		if (log.isTraceEnabled()) {
			StringBuilder message = new StringBuilder();
			for (Object part : parts) {
				message.append(part);
			}
			log.trace(message.toString());
		}
	}
}
