package com.ibm.team.jfs.app.oauth;

/**
 * The provider found the signature invalid.
 */
public class OAuthInvalidSignatureException extends OAuthRequestException {

    private static final long serialVersionUID = 1L;

    public OAuthInvalidSignatureException() {
        // The message is the OAuth problem code itself, and the status is 401.
        super(401, "signature_invalid"); //$NON-NLS-1$
    }
}
