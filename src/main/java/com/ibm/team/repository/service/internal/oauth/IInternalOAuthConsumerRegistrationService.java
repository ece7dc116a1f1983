package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.oauth.IOAuthConsumerRegistrationService;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;

/**
 * The registered OAuth consumers, stored as items.
 */
public interface IInternalOAuthConsumerRegistrationService extends IOAuthConsumerRegistrationService {

	/**
	 * @return the consumer of the key, or null if none is registered
	 */
	ImmutableConsumer lookupConsumer(String consumerKey) throws TeamRepositoryException;

	/**
	 * True exactly when a registration with the key exists; a null key is never registered.
	 */
	boolean isRegisteredConsumer(String consumerKey) throws TeamRepositoryException;

	/**
	 * @return the consumer of the key, or null if none is registered
	 */
	OAuthConsumerRegistrationDTO getConsumer(String consumerKey) throws TeamRepositoryException;

	/**
	 * Every registration, each reported as approved.
	 */
	OAuthConsumerRegistrationDTO[] getConsumers() throws TeamRepositoryException;

	/**
	 * Fails for a key that is not registered.
	 */
	void deleteConsumer(String consumerKey) throws TeamRepositoryException;

	void setConsumerPreAuthorizationId(String consumerKey, String userId) throws TeamRepositoryException;

	/**
	 * The same as setting the pre-authorized user to null.
	 */
	void removePreAuthorizationId(String consumerKey) throws TeamRepositoryException;

	void setConsumerTrust(String consumerKey, boolean trusted) throws TeamRepositoryException;

	void setConsumerName(String consumerKey, String name) throws TeamRepositoryException;

	void setComponentId(String consumerKey, String componentId) throws TeamRepositoryException;

	/**
	 * Type and secret are replaced in one save; with the RSA type the secret is read as a public
	 * key.
	 */
	void setConsumerSecret(String consumerKey, OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException;
}
