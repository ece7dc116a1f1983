package com.ibm.team.jfs.app.auth;

/**
 * The identity server did not authenticate a request; the challenge says how to.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String authChallenge;

    public AuthenticationException(String message, String authChallenge) {
        super(message);
        // Kept apart from the message so a handler can send it as the WWW-Authenticate header; a
        // null challenge is stored as given.
        this.authChallenge = authChallenge;
    }

    /**
     * @return the value of the WWW-Authenticate header to answer with
     */
    public String getAuthChallenge() {
        return authChallenge;
    }
}
