package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

import net.oauth.OAuthException;

/**
 * Expires OAuth access tokens.
 */
public interface IExpireOAuthTokenService {

	/**
	 * Expires the consumer's access token.
	 */
	void expireToken(String consumerKey, String token) throws OAuthException, TeamRepositoryException;
}
