/*
 * Passes the provider's status unchanged to JfsHttpException, together with a message and no
 * cause.
 */
package com.ibm.team.jfs.app.oauth;

/**
 * A token request failed.
 */
public class OAuthTokenRequestFailedException extends OAuthRequestException {

    private static final long serialVersionUID = 1L;

    public OAuthTokenRequestFailedException(int status, String message) {
        super(status, message);
    }
}
