package com.ibm.team.repository.common.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthSecretType;

/**
 * Registers the OAuth consumers the server accepts.
 */
public interface IOAuthConsumerRegistrationService {

	/**
	 * Registers a consumer; the administrator's call.
	 *
	 * @param consumerKey the key, or null for a new one
	 * @return the consumer's key
	 */
	String registerConsumer(String consumerKey, OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException;
}
