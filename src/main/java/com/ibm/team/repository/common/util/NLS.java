package com.ibm.team.repository.common.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Binds arguments into message patterns, where {0}, {1} … stand for the arguments in order and ''
 * for one quote, and reads messages from the packages' message bundles.
 */
public class NLS {

	protected NLS() {
	}

	public static String bind(String message, Object binding) {
		// A null argument is written as "null".
		return bind(message, new Object[] { binding });
	}

	public static String bind(String message, Object binding1, Object binding2) {
		return bind(message, new Object[] { binding1, binding2 });
	}

	/**
	 * Binds the first argument to {0} and the members of the array to {1} onwards.
	 */
	public static String bind(String message, Object binding, Object[] bindings) {
		// ("{0}-{1}", "a", {"b"}) gives "a-b".
		Object[] all = new Object[bindings.length + 1];
		all[0] = binding;
		System.arraycopy(bindings, 0, all, 1, bindings.length);
		return bind(message, all);
	}

	public static String bind(String message, Object... bindings) {
		if (message == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(message.length());
		int i = 0;
		while (i < message.length()) {
			char c = message.charAt(i);
			int end = c == '{' ? message.indexOf('}', i) : -1;
			// "{}" and "{x}" fail these tests and are copied as they stand.
			if (end > i + 1) {
				try {
					int index = Integer.parseInt(message.substring(i + 1, end));
					// A reference past the last argument stays as written: "{1}" with one argument
					// remains "{1}".
					result.append(index < bindings.length ? String.valueOf(bindings[index]) : message.substring(i, end + 1));
					i = end + 1;
					continue;
				} catch (NumberFormatException e) {
					// not an argument reference, copied as it is
				}
			}
			result.append(c);
			// "{0} of {1}''s" with "a" and "b" gives "a of b's". A lone quote is kept.
			i += c == '\'' && i + 1 < message.length() && message.charAt(i + 1) == '\'' ? 2 : 1;
		}
		return result.toString();
	}

	/**
	 * Returns a message of a package's bundle, or the key between exclamation marks if the bundle
	 * does not hold it.
	 */
	public static String getString(String bundleName, String key) {
		try {
			// Both a missing bundle and a missing key raise this exception, so both give "!key!".
			return ResourceBundle.getBundle(bundleName).getString(key);
		} catch (MissingResourceException e) {
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}
	}
}
