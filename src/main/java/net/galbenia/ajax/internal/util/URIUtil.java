package net.galbenia.ajax.internal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Helpers for URIs given as text.
 */
public class URIUtil {

	/**
	 * The decoded value of the first parameter of the URI's query with the name, or null if it
	 * has none.
	 */
	public static String queryParam(String uri, String name) {
		int start = uri.indexOf('?');
		if (start < 0) {
			return null;
		}
		// The fragment after '#' is not part of the query.
		int end = uri.indexOf('#', start);
		String query = end < 0 ? uri.substring(start + 1) : uri.substring(start + 1, end);
		// Keys are decoded before comparing, and the first match wins. A key without '=' gives "".
		// Example: in "?a=1&b&a=2", a gives "1" and b gives "".
		for (String pair : query.split("&")) { //$NON-NLS-1$
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			if (name.equals(decode(key))) {
				return equals < 0 ? "" : decode(pair.substring(equals + 1)); //$NON-NLS-1$
			}
		}
		return null;
	}

	private static String decode(String text) {
		try {
			// '+' decodes to a space. A malformed %-escape throws IllegalArgumentException.
			return URLDecoder.decode(text, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		}
	}
}
