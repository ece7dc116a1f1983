package com.ibm.team.repository.common.internal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
		// Nothing goes before the first element; every later one is preceded by the separator.
		String before = ""; //$NON-NLS-1$
		for (Object element : elements) {
			result.append(before).append(element);
			before = separator;
		}
		return result.toString();
	}

	public static String join(Object[] elements, String separator) {
		return join(Arrays.asList(elements), separator);
	}

	/**
	 * @return the trimmed, non-empty parts of the string between the separators
	 */
	public static List<String> split(String value, String separator) {
		List<String> parts = new ArrayList<String>();
		if (value == null) {
			return parts;
		}
		int from = 0;
		// The <= also reads the part after the last separator; for example "a, ,b," with "," gives
		// [a, b].
		while (from <= value.length()) {
			int end = value.indexOf(separator, from);
			if (end == -1) {
				end = value.length();
			}
			String part = value.substring(from, end).trim();
			if (part.length() > 0) {
				parts.add(part);
			}
			from = end + separator.length();
		}
		return parts;
	}

	/**
	 * @return the keys and values of "k=v,k=v", in their order; a part without '=' is left out
	 */
	public static Map<String, String> toMap(String value) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String part : split(value, ",")) { //$NON-NLS-1$
			int equals = part.indexOf('=');
			// A part starting with '=' has an empty key and is left out too; a repeated key keeps
			// its first position and takes the last value.
			if (equals > 0) {
				map.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
			}
		}
		return map;
	}
}
