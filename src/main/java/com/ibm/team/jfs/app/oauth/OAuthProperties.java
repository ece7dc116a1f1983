package com.ibm.team.jfs.app.oauth;

import org.apache.http.HttpHost;

/**
 * What a consumer needs to call a provider: its host, the consumer's key and the provider's URLs.
 */
public class OAuthProperties {

    private final OAuthConsumerProperties consumer;

    public OAuthProperties(HttpHost host, OAuthConsumerProperties consumer, OAuthProviderProperties provider) {
        this.consumer = consumer;
    }

    public OAuthConsumerProperties getOauthConsumerProperties() {
        // Returns the same object that was given to the constructor.
        return consumer;
    }
}
