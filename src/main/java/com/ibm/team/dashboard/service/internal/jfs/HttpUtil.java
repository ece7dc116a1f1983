/*
 * Static helpers for the dashboard servlets. They dump a request for the log, build an error
 * answer from a JfsHttpException, and collect the caching and conditional headers a request
 * carries so they can be passed on to storage calls. They also read a whole request body.
 */
package com.ibm.team.dashboard.service.internal.jfs;

import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Helpers of the servlet requests and responses of the dashboard services.
 */
public class HttpUtil {

	/**
	 * Both header helpers pass these on; the conditional ones are passed on only by
	 * getCacheAndConditionalRequestHeaders.
	 */
	private static final String[] CACHE_HEADERS = { "Cache-Control", "Pragma" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] CONDITIONAL_HEADERS = { "If-Match", "If-None-Match", "If-Modified-Since", "If-Unmodified-Since" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private HttpUtil() {
	}

	/**
	 * The request line and headers, for the log.
	 */
	public static String toString(HttpServletRequest request) {
		// Example: a GET with query a=1 and one Accept header gives "GET <request URL>?a=1"
		// followed by "Accept: ..." on its own line; a header sent twice shows only the value
		// getHeader returns.
		StringBuilder text = new StringBuilder(request.getMethod()).append(' ').append(request.getRequestURL());
		if (request.getQueryString() != null) {
			text.append('?').append(request.getQueryString());
		}
		for (Enumeration<?> names = request.getHeaderNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			text.append('\n').append(name).append(": ").append(request.getHeader(name)); //$NON-NLS-1$
		}
		return text.toString();
	}

	/**
	 * Answers with the exception's status and message.
	 */
	public static void sendResponse(JfsHttpException e, HttpServletResponse response) throws IOException {
		response.setStatus(e.getStatusCode());
		// A 304 answer carries no body, so its message is not written; a null message also leaves
		// the body empty.
		if (e.getStatusCode() != HttpServletResponse.SC_NOT_MODIFIED && e.getMessage() != null) {
			response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
			response.getWriter().print(e.getMessage());
		}
		response.flushBuffer();
	}

	public static void addCacheControlRequestHeaders(HttpServletRequest request, List<Header> headers) {
		for (String name : CACHE_HEADERS) {
			addRequestHeader(request, name, headers);
		}
	}

	/**
	 * Adds the request's header of the name, if it has one.
	 */
	public static void addRequestHeader(HttpServletRequest request, String name, List<Header> headers) {
		// Only the value getHeader returns is copied, so a repeated header passes on once.
		String value = request.getHeader(name);
		if (value != null) {
			headers.add(new BasicHeader(name, value));
		}
	}

	public static List<Header> getCacheAndConditionalRequestHeaders(HttpServletRequest request) {
		List<Header> headers = new ArrayList<Header>();
		addCacheControlRequestHeaders(request, headers);
		for (String name : CONDITIONAL_HEADERS) {
			addRequestHeader(request, name, headers);
		}
		return headers;
	}

	public static String readBody(HttpServletRequest request) throws IOException {
		// Falls back to UTF-8 when the request names no charset.
		return new String(readBytes(request), request.getCharacterEncoding() != null ? request.getCharacterEncoding() : StandardCharsets.UTF_8.name());
	}

	static byte[] readBytes(HttpServletRequest request) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole body is held in memory.
		request.getInputStream().transferTo(out);
		return out.toByteArray();
	}
}
