package com.ibm.team.jfs.app.oauth;

/**
 * The provider did not accept the token, nonce or key.
 */
public class OAuthUnauthorizedException extends OAuthRequestException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the status and message exactly as OAuthRequestException holds them.
     */
    public OAuthUnauthorizedException(int status, String message) {
        super(status, message);
    }
}
