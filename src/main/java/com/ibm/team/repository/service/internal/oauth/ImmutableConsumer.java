package com.ibm.team.repository.service.internal.oauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.oauth.OAuthConsumer;
import net.oauth.signature.RSA_SHA1;

/**
 * A registered OAuth consumer as the provider reads it: key, secret and properties (name,
 * trusted, preAuthorizedUser, componentId and the other string extensions). An RSA consumer's
 * secret is its public key.
 */
public class ImmutableConsumer {

	public final String consumerKey;
	public final String consumerSecret;
	private final boolean rsa;
	private final Map<String, Object> properties;

	public ImmutableConsumer(String consumerKey, String consumerSecret, boolean rsa, Map<String, Object> properties) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.rsa = rsa;
		// Copied and wrapped, so later changes to the caller's map do not reach it and it cannot
		// be changed through getProperty's owner.
		this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * A net.oauth consumer with the key, the secret (or public key) and the properties.
	 */
	public OAuthConsumer createConsumer() {
		// An RSA consumer gets no shared secret; its public key goes in as the RSA_SHA1.PUBLIC_KEY
		// property instead.
		OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, rsa ? null : consumerSecret, null);
		if (rsa) {
			consumer.setProperty(RSA_SHA1.PUBLIC_KEY, consumerSecret);
		}
		// Set after the public key, so a property of the same name replaces it.
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			consumer.setProperty(entry.getKey(), entry.getValue());
		}
		return consumer;
	}

	@Override
	public String toString() {
		return consumerKey + " " + properties; //$NON-NLS-1$
	}
}
