/*
 * Answers the OAuth request-handler entry point by delegating each signed request, together with
 * its handler, to the OAuth service provider found through the service registry; it keeps no state
 * of its own.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.util.IRequestHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands signed requests to the OAuth provider.
 */
public class OAuthHandler extends AbstractService implements IOAuthHandler {

	public IAuthRequestHandlerRunnable handleRequest(HttpServletRequest request, HttpServletResponse response, IRequestHandler handler) throws IOException {
		// The provider does the signature check and returns either the work that runs as the
		// token's user or HANDLED after refusing.
		return getService(IInternalOAuthServiceProvider.class).handleOAuthRequest(request, response, handler);
	}
}
