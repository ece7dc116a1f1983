package com.ibm.team.jfs.app.servlet.util;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Describes a request in a log message: its text is made only when the message is written.
 */
public class RequestStringAdapter {

	private final HttpServletRequest request;
	private final HttpServlet servlet;

	private RequestStringAdapter(HttpServletRequest request, HttpServlet servlet) {
		this.request = request;
		this.servlet = servlet;
	}

	/**
	 * Only keeps references; the text is built when a log calls toString. servlet may be null.
	 */
	public static RequestStringAdapter getInstance(HttpServletRequest request, HttpServlet servlet) {
		return new RequestStringAdapter(request, servlet);
	}

	/**
	 * The method, URL and query of the request, and the servlet serving it.
	 */
	@Override
	public String toString() {
		String query = request.getQueryString();
		// The query string is added only when present: "GET <url>?a=1 (SomeServlet)".
		return request.getMethod() + ' ' + request.getRequestURL() + (query == null ? "" : "?" + query) //$NON-NLS-1$ //$NON-NLS-2$
				+ (servlet == null ? "" : " (" + servlet.getClass().getSimpleName() + ')'); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
