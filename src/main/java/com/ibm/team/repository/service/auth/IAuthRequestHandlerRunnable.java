package com.ibm.team.repository.service.auth;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * What an authentication handler decided for a request: the work that serves it.
 */
public interface IAuthRequestHandlerRunnable {

	/**
	 * The handler answered the request itself; nothing is left to run.
	 */
	IAuthRequestHandlerRunnable HANDLED = new IAuthRequestHandlerRunnable() {
		// Returns true without doing any work: the handler already wrote the response, so nothing
		// further runs.
		public boolean run() {
			return true;
		}
	};

	/**
	 * Serves the request.
	 *
	 * @return whether the request was served
	 */
	boolean run() throws IOException, ServletException;
}
