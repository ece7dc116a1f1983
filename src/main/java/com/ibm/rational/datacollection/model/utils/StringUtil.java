package com.ibm.rational.datacollection.model.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers of the mapping model.
 */
public class StringUtil {

	private StringUtil() {
	}

	public static Matcher getMatcher(String text, String regex) {
		return Pattern.compile(regex).matcher(text);
	}

	/**
	 * The warehouse schema of a schema named in a mapping: the name with the prefix RI.
	 */
	public static String getDBSchema(String schema) {
		return schema == null ? null : StringConstants.SCHEMA_PREFIX + schema;
	}
}
