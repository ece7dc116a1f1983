// Stand-in for the com.ibm.juno REST framework (not served): the request a REST method serves.
package com.ibm.juno.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request a {@link RestServlet} hands to its methods, with the part of the path that a
 * method's final <code>/*</code> took.
 */
public class RestRequest extends HttpServletRequestWrapper {

	private final String pathRemainder;

	public RestRequest(HttpServletRequest request, String pathRemainder) {
		super(request);
		this.pathRemainder = pathRemainder;
	}

	/**
	 * @return the decoded segments the final <code>/*</code> of the method's path took, joined
	 *         with slashes; empty if none
	 */
	public String getPathRemainder() {
		return pathRemainder;
	}
}
