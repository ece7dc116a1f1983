package com.ibm.team.jfs.app.oauth;

/**
 * The provider does not know the token, or it expired.
 */
public class OAuthInvalidOrExpiredTokenException extends OAuthRequestException {

    private static final long serialVersionUID = 1L;

    public OAuthInvalidOrExpiredTokenException() {
        // The message is the OAuth problem code itself, and the status is 401.
        super(401, "invalid_expired_token"); //$NON-NLS-1$
    }
}
