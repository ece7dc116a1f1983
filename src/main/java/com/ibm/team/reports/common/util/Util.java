package com.ibm.team.reports.common.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the reports.
 */
public class Util {

	/**
	 * The values of a list of single-quoted values separated by commas, such as 'a','b', where ''
	 * stands for a quote inside a value.
	 * 
	 * @return the values without their quotes, or null if the text is not such a list
	 */
	public static String[] tokenize(String text) {
		// 'a','it''s' gives [a, it's], and '' gives one empty value. No spaces are allowed around
		// the commas.
		List<String> values = new ArrayList<String>();
		int i = 0;
		int length = text.length();
		while (i < length) {
			if (text.charAt(i) != '\'') {
				return null;
			}
			StringBuilder value = new StringBuilder();
			i++;
			while (true) {
				if (i >= length) {
					return null;
				}
				char c = text.charAt(i++);
				if (c == '\'') {
					// A doubled quote is a quote inside the value; a single quote ends the value.
					if (i < length && text.charAt(i) == '\'') {
						value.append('\'');
						i++;
						continue;
					}
					break;
				}
				value.append(c);
			}
			values.add(value.toString());
			// Only a comma may follow a value.
			if (i < length && text.charAt(i++) != ',') {
				return null;
			}
		}
		// Empty text gives null, not an empty array.
		return values.isEmpty() ? null : values.toArray(new String[values.size()]);
	}

	/**
	 * The text encoded for a URL's query, as UTF-8.
	 */
	public static String utf8Encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Holds when the item id field is the id of one of the handles' items.
	 */
	public static IPredicate inHandleList(IUUIDField field, List<IItemHandle> handles) {
		IPredicate predicate = null;
		// An empty list gives null, not a predicate, and callers must allow for that. Otherwise
		// the ids are joined with or.
		for (IItemHandle handle : handles) {
			IPredicate p = field._eq(handle.getItemId());
			predicate = predicate == null ? p : predicate._or(p);
		}
		return predicate;
	}

	/**
	 * Holds when the field's value is one of the values.
	 */
	public static IPredicate inStringList(IStringField field, List<String> values) {
		return field._in(values.toArray(new String[values.size()]));
	}

	/**
	 * Holds when the field's value is one of the ids.
	 */
	public static IPredicate inUUIDList(IUUIDField field, List<UUID> ids) {
		IPredicate predicate = null;
		// Like inHandleList: an empty list gives null.
		for (UUID id : ids) {
			IPredicate p = field._eq(id);
			predicate = predicate == null ? p : predicate._or(p);
		}
		return predicate;
	}

	/**
	 * The SHA-256 hash of the text's UTF-8 bytes, in hexadecimal.
	 */
	public static String getHash(String text) {
		try {
			StringBuilder hash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) { //$NON-NLS-1$
				// b & 0xff turns the byte into 0 to 255, so -1 gives ff; the hash is always 64
				// characters.
				hash.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
			}
			return hash.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform supports SHA-256.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text without the white space around it and, when it is quoted, without its quotes.
	 */
	public static String trim(String text) {
		String trimmed = text.trim();
		// Needs at least 2 characters, so a lone quote is left as it is. " 'it''s' " gives it's.
		if (trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) { //$NON-NLS-1$ //$NON-NLS-2$
			trimmed = trimmed.substring(1, trimmed.length() - 1).replace("''", "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return trimmed;
	}
}
