package com.ibm.team.jfs.app.oauth;

/**
 * An OAuth access token and its secret.
 */
public class OAuthAccessToken {

    public final String token;

    /**
     * This is used together with the consumer secret to sign calls made with the token.
     */
    public final String secret;

    public OAuthAccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
