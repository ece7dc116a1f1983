package com.ibm.team.repository.service.auth;

/**
 * Reads and writes the OAuth signatures of requests: the helpers of
 * {@link com.ibm.team.jfs.app.auth.OAuthUtil}.
 */
public final class OAuthUtil extends com.ibm.team.jfs.app.auth.OAuthUtil {

    /**
     * Private, so the class cannot be instantiated and only carries the inherited static helpers.
     */
    private OAuthUtil() {
    }
}
