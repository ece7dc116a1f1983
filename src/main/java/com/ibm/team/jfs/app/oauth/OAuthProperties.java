package com.ibm.team.jfs.app.oauth;

import org.apache.http.HttpHost;

/**
 * What a consumer needs to call a provider: its host, the consumer's key and the provider's URLs.
 */
public class OAuthProperties {

    private final HttpHost host;

    private final OAuthConsumerProperties consumer;

    private final OAuthProviderProperties provider;

    public OAuthProperties(HttpHost host, OAuthConsumerProperties consumer, OAuthProviderProperties provider) {
        this.host = host;
        this.consumer = consumer;
        this.provider = provider;
    }

    public OAuthConsumerProperties getOauthConsumerProperties() {
        return consumer;
    }
}
