package com.ibm.rational.datacollection.service.internal.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes errors for clients of the data collection service.
 */
public class ErrorUtil {

	private ErrorUtil() {
	}

	/**
	 * Writes the message, then the exception's message on a line of its own when it adds to it,
	 * as UTF-8 text.
	 */
	public static void writeError(OutputStream out, String message, Exception exception) throws IOException {
		StringBuilder text = new StringBuilder(message == null ? "" : message); //$NON-NLS-1$
		String detail = exception == null ? null : exception.getMessage();
		// A detail equal to the message is not repeated. Message Bad with detail Bad writes "Bad";
		// with detail x it writes "Bad\nx".
		if (detail != null && !detail.equals(message)) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(detail);
		}
		out.write(text.toString().getBytes("UTF-8")); //$NON-NLS-1$
		// The stream is flushed but not closed.
		out.flush();
	}
}
