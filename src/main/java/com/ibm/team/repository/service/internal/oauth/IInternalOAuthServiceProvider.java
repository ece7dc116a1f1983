package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.util.IRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;

/**
 * The OAuth provider as the server's servlets and administration call it.
 */
public interface IInternalOAuthServiceProvider {

	/**
	 * Checks a signed request: the work that serves it as the token's user, or
	 * {@link IAuthRequestHandlerRunnable#HANDLED} when the request was refused.
	 */
	IAuthRequestHandlerRunnable handleOAuthRequest(HttpServletRequest request, HttpServletResponse response, IRequestHandler handler) throws IOException;

	/**
	 * The first step of the OAuth 1.0 exchange: answers a request token to a signed consumer
	 * request.
	 */
	void handleRequestTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException, ServletException;

	/**
	 * The step where a user authorizes the request token for the consumer.
	 */
	void handleAuthorizeRequest(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, ServletException, IOException;

	/**
	 * Exchanges an authorized request token for an access token.
	 */
	void handleAccessTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, TeamRepositoryException;

	/**
	 * Ends the use of a token named in the request.
	 */
	void handleExpireTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException, ServletException;

	/**
	 * A POST of a JSON registration: answers the provisional consumer key.
	 */
	void handleRegisterConsumerRequest(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException;

	/**
	 * A GET with key parameters: answers the status of each.
	 */
	void handleGetProvisionalRegistrationsStatus(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException;

	/**
	 * Who signed the request.
	 */
	IOAuthPrincipal getOAuthPrincipal(HttpServletRequest request) throws OAuthException, TeamRepositoryException;

	/**
	 * Registers (accept) or drops a provisional registration; the administrator's call.
	 */
	void approveProvisionalRegistration(String consumerKey, boolean accept, boolean trusted) throws TeamRepositoryException;

	/**
	 * Lets the consumer sign requests with an empty token as the user; the administrator's call.
	 */
	void setConsumerPreAuthorizationId(String consumerKey, String userId) throws TeamRepositoryException;

	/**
	 * Marks the consumer trusted or not; the administrator's call.
	 */
	void setConsumerTrust(String consumerKey, boolean trusted) throws TeamRepositoryException;

	/**
	 * @return the registered consumer, or null
	 */
	OAuthConsumerRegistrationDTO getConsumer(String consumerKey) throws TeamRepositoryException;

	/**
	 * Removes the registered consumer; the administrator's call.
	 */
	void deleteConsumer(String consumerKey) throws TeamRepositoryException;

	/**
	 * Drops the access tokens unused for longer than their timeout.
	 */
	void pruneExpiredTokens() throws TeamRepositoryException;
}
