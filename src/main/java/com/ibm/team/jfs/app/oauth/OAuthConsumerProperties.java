package com.ibm.team.jfs.app.oauth;

/**
 * The key and secret of an OAuth consumer.
 */
public class OAuthConsumerProperties {

    public final String consumerKey;

    public final String consumerSecret;

    /**
     * Neither value is checked, so null is kept as given.
     */
    public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
