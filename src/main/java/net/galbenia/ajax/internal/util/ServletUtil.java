package net.galbenia.ajax.internal.util;

import com.ibm.team.jfs.app.http.util.CookieUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the servlets of the web app.
 */
public class ServletUtil {

	/**
	 * The value of a parameter of the request's query string (not of a posted form), or null.
	 */
	public static String queryParam(HttpServletRequest request, String name) {
		String query = request.getQueryString();
		// The '?' is put back because URIUtil.queryParam looks for it. The body is never read, so
		// a parameter sent only in a posted form gives null.
		return query == null ? null : URIUtil.queryParam('?' + query, name);
	}

	/**
	 * A writer of the response body in the charset and content encoding the request accepts.
	 */
	public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return ServerHttpUtil.negotiateWriter(request, response);
	}

	/**
	 * Sets a session cookie on the response.
	 */
	public static void setCookie(HttpServletResponse response, String path, String name, String value, boolean secure, boolean httpOnly) {
		// The null max age is what makes this a session cookie.
		CookieUtil.setCookieHeader(response, name, value, path, null, secure, httpOnly);
	}

	/**
	 * Tells the client to drop a cookie.
	 */
	public static void clearCookie(HttpServletResponse response, String name, String path, boolean secure, boolean httpOnly) {
		// The argument order differs from setCookie: name comes before path. The path must match
		// the one the cookie was set with, or the client keeps the cookie.
		CookieUtil.setCookieHeader(response, name, "", path, Integer.valueOf(0), secure, httpOnly); //$NON-NLS-1$
	}
}
