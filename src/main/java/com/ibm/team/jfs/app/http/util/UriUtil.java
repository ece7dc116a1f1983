package com.ibm.team.jfs.app.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the parts of URIs.
 */
public class UriUtil {

	private UriUtil() {
	}

	/**
	 * The parameters of a query string (name=value pairs separated by '&amp;'), each name with
	 * all its values in order; names and values are URL-decoded. A null query has none.
	 */
	public static Map<String, String[]> parseQueryParameters(String query) {
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		if (query != null) {
			// The split drops trailing empty pieces, so 'a=1&' yields only a.
			for (String pair : query.split("&")) { //$NON-NLS-1$
				// Empty pairs are skipped, as in 'a=1&&b=2'.
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				// A name without '=' gets an empty value: 'x&y=2' gives x=[""] and y=["2"].
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1)); //$NON-NLS-1$
				List<String> list = values.get(name);
				if (list == null) {
					list = new ArrayList<String>();
					values.put(name, list);
				}
				list.add(value);
			}
		}
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> entry : values.entrySet()) {
			// The LinkedHashMap keeps names in first-seen order, and each name's values keep query
			// order.
			result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
		}
		return result;
	}

	/**
	 * The URL-decoded (UTF-8) text.
	 */
	public static String decode(String text) {
		try {
			// This turns '+' into a space. It throws IllegalArgumentException on a bad escape such
			// as '%zz'.
			return URLDecoder.decode(text, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e); // UTF-8 is always supported
		}
	}

	/**
	 * The URL-encoded (UTF-8) text.
	 */
	public static String encode(String text) {
		try {
			// Spaces become '+', not %20.
			return URLEncoder.encode(text, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e); // UTF-8 is always supported
		}
	}

	/**
	 * The context path of the web application the URI is in: its first path segment, such as
	 * "/jts", or "/" when the path has none.
	 */
	public static String getAppContext(URI uri) {
		String path = uri.getPath() == null ? "" : uri.getPath(); //$NON-NLS-1$
		// The search starts at index 1 to skip the leading slash: '/jts/web' gives '/jts', and
		// '/jts' gives '/jts'.
		int end = path.indexOf('/', 1);
		String context = end < 0 ? path : path.substring(0, end);
		// A null, empty or '/' path gives '/'.
		return context.length() == 0 ? "/" : context; //$NON-NLS-1$
	}

	/**
	 * The query string of the parameters, encoded, without the excluded names.
	 */
	public static String queryString(Map<String, String[]> parameters, String[] excluded) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			// The excluded array must not be null. Names are matched exactly.
			if (Arrays.asList(excluded).contains(entry.getKey())) {
				continue;
			}
			for (String value : entry.getValue()) {
				// Each value repeats its name, as in 'a=1&a=2'. A name with an empty array writes
				// nothing.
				query.append(query.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(value)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return query.toString();
	}

	/**
	 * The text without its trailing slashes; null for null.
	 */
	public static String trimTrailingSlash(String text) {
		String result = text;
		// Every trailing slash is removed: 'a//' gives 'a', and '/' gives ''.
		while (result != null && result.endsWith("/")) { //$NON-NLS-1$
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
