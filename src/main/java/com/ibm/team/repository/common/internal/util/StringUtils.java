package com.ibm.team.repository.common.internal.util;

import java.util.Collection;

/**
 * Helpers for strings.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return the string forms of the elements, in the collection's order, with the separator
	 *         between each two; an empty string for an empty collection
	 */
	public static String join(Collection<?> elements, String separator) {
		StringBuilder result = new StringBuilder();
		String before = ""; //$NON-NLS-1$
		for (Object element : elements) {
			result.append(before).append(element);
			before = separator;
		}
		return result.toString();
	}
}
