package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.util.IRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves requests signed with OAuth (an Authorization: OAuth header) as the token's user.
 */
public interface IOAuthHandler {

	/**
	 * Checks the request's signature: the work that serves it as the token's user, or
	 * {@link IAuthRequestHandlerRunnable#HANDLED} when the request was refused.
	 */
	IAuthRequestHandlerRunnable handleRequest(HttpServletRequest request, HttpServletResponse response, IRequestHandler handler) throws ServletException, IOException;
}
