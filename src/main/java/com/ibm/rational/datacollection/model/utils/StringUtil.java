package com.ibm.rational.datacollection.model.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers of the mapping model.
 */
public class StringUtil {

	private StringUtil() {
	}

	public static Matcher getMatcher(String text, String regex) {
		// The pattern is compiled on every call. Neither the text nor the regex may be null.
		return Pattern.compile(regex).matcher(text);
	}

	/**
	 * The warehouse schema of a schema named in a mapping: the name with the prefix RI.
	 */
	public static String getDBSchema(String schema) {
		return schema == null ? null : StringConstants.SCHEMA_PREFIX + schema;
	}

	/**
	 * The prefix of the warehouse schemas.
	 */
	public static String getDBSchemaPrefix() {
		return StringConstants.SCHEMA_PREFIX;
	}

	/**
	 * The MD5 digest of the UTF-8 text, 32 hexadecimal digits.
	 */
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance(StringConstants.MD5).digest(text.getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the digest as positive, and %032x pads leading zeros, so the result
			// always has 32 digits.
			return String.format("%032x", new BigInteger(1, digest)); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text with its first letter upper case and the others lower case.
	 */
	public static String initCap(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		// Locale.ENGLISH keeps the case mapping independent of the default locale. Example: dATA
		// gives Data.
		return text.substring(0, 1).toUpperCase(Locale.ENGLISH) + text.substring(1).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The first (fromStart) or last length characters of the text.
	 */
	public static String truncateString(int length, String text, boolean fromStart) {
		if (text == null || text.length() <= length) {
			return text;
		}
		// Example: length 3 of abcdef gives abc from the start and def otherwise.
		return fromStart ? text.substring(0, length) : text.substring(text.length() - length);
	}

	/**
	 * A filter expression of a fields query with its runs of white space made one blank.
	 */
	public static String formatFilterPart(String filterPart) {
		return filterPart == null ? null : filterPart.trim().replaceAll("\\s+", " "); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
