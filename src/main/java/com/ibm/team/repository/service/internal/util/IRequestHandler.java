package com.ibm.team.repository.service.internal.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet an authentication handler hands an authenticated request back to.
 */
public interface IRequestHandler {

	/**
	 * Serves a request that has passed authentication, as the servlet would any request.
	 */
	void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	/**
	 * Answers the request with an error.
	 *
	 * @param logIt whether the error is logged
	 */
	void handleException(HttpServletRequest request, HttpServletResponse response, int status, String message, Throwable t, boolean logIt) throws IOException;
}
