package com.ibm.team.jfs.app.oauth;

/**
 * The provider answered 400 with an OAuth problem.
 */
public class OAuthBadRequestException extends OAuthRequestException {

    private static final long serialVersionUID = 1L;

    public OAuthBadRequestException(int status, String message) {
        // The status is passed through as given rather than fixed to 400.
        super(status, message);
    }
}
