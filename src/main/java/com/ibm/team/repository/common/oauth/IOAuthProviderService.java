package com.ibm.team.repository.common.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The server as an OAuth provider, as its own services see it.
 */
public interface IOAuthProviderService {

	/**
	 * @return the key of the consumer whose signed request the current thread serves, or null
	 */
	String getCurrentConsumer();

	/**
	 * Whether the consumer is the server's own (made for a component).
	 */
	boolean isConsumerPrivate(String consumerKey) throws TeamRepositoryException;

	/**
	 * @return the name of the consumer
	 */
	String getConsumerName(String consumerKey) throws TeamRepositoryException;

	/**
	 * The consumer key and secret of a component, made the first time they are asked for.
	 */
	KeyAndSecret getKeyAndSecret(String componentId) throws TeamRepositoryException;

	/**
	 * A consumer key and its secret.
	 */
	public static class KeyAndSecret {
		public final String key;
		public final String secret;

		/**
		 * Key and secret are stored as given, with no null check; both fields are final, so an
		 * instance never changes.
		 */
		public KeyAndSecret(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}
	}
}
