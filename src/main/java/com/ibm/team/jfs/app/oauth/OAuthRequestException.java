/*
 * Base of the OAuth refusal exceptions; as a JfsHttpException it carries the provider's status
 * code and a message, with no cause.
 */
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.JfsHttpException;

/**
 * An OAuth provider refused a request.
 */
public class OAuthRequestException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public OAuthRequestException(int status, String message) {
        super(status, message);
    }
}
