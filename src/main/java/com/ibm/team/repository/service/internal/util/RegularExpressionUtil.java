package com.ibm.team.repository.service.internal.util;

/**
 * Turns glob patterns into regular expressions.
 */
public final class RegularExpressionUtil {

	private RegularExpressionUtil() {
	}

	/**
	 * The regular expression of a glob: <code>*</code> stands for any characters, <code>?</code>
	 * for one; every other character stands for itself.
	 */
	public static String convertGlobToRegex(String glob) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		// There is no escape: every * and ? is a wildcard.
		for (char c : glob.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					// Runs of other characters are quoted whole, so "a.b*" gives "\Qa.b\E.*" and
					// the dot matches only a dot.
					regex.append(java.util.regex.Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : "."); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(java.util.regex.Pattern.quote(literal.toString()));
		}
		return regex.toString();
	}
}
