package com.ibm.team.lpa.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads requests.
 */
public final class RequestUtil {

	/**
	 * Not meant to be instantiated; all members are static.
	 */
	private RequestUtil() {
	}

	/**
	 * The parameters of the request's query string (not of its body), the first value of each.
	 */
	public static Map<String, String> getSingleValueQueryParams(HttpServletRequest request) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		String query = request.getQueryString();
		if (query == null)
			return params;
		for (String pair : query.split("&")) { //$NON-NLS-1$
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"); //$NON-NLS-1$
			// Only the first occurrence of a name is kept, so "a=1&a=2" gives a=1. An empty name,
			// as from "=x" or "&&", is skipped, and "flag" alone maps to "".
			if (name.length() > 0 && !params.containsKey(name))
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return params;
	}
}
