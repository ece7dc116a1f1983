package com.ibm.team.repository.service.internal;

import java.util.Arrays;

/**
 * Builds the debug messages of the data layer.
 */
public final class Msg {

	private Msg() {
	}

	/**
	 * @return the text followed by the value; an array is written element by element
	 */
	public static String create(String text, Object value) {
		String written;
		// Arrays go through deepToString, so nested arrays show their elements and not their
		// identity hashes.
		if (value instanceof Object[]) {
			written = Arrays.deepToString((Object[]) value);
		} else {
			// A null value is written as "null".
			written = String.valueOf(value);
		}
		return new StringBuilder(text).append(written).toString();
	}
}
