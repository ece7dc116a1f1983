/*
 * Every HTTP method's handler answers with the same 405 error until a subclass overrides it, so a
 * subclass serves only the methods it implements. Each default ignores the uri and passes the
 * request and response to one shared helper.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.ServerHttpUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service that answers HTTP requests itself: /service/&lt;interface&gt;/&lt;uri&gt; calls
 * perform_&lt;method&gt; with that uri. A method the service does not override answers 405.
 */
public abstract class TeamRawService extends AbstractService {

	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		notAllowed(request, response);
	}

	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		notAllowed(request, response);
	}

	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		notAllowed(request, response);
	}

	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		notAllowed(request, response);
	}

	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		notAllowed(request, response);
	}

	/**
	 * Both the status and the message come from the request: the message names the request's own
	 * HTTP method and the runtime subclass, not this abstract class.
	 */
	private void notAllowed(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
				request.getMethod() + " is not supported by " + getClass().getName()); //$NON-NLS-1$
	}
}
