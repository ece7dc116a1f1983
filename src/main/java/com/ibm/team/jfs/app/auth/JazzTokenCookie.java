package com.ibm.team.jfs.app.auth;

import java.sql.Timestamp;

/**
 * The cookie that carries a user's token (and secret) between requests, in the form of an
 * {@link IdentityToken}.
 */
public class JazzTokenCookie {

    public static final String JAZZ_AUTH_TOKEN_COOKIE_NAME = IdentityToken.JAZZ_AUTH_TOKEN_COOKIE_NAME;

    private final IdentityToken token;

    private final Timestamp expiration;

    public JazzTokenCookie(String token, String secret, Timestamp expiration) {
        this.token = IdentityToken.fromTokenSecret(token, secret);
        this.expiration = expiration;
    }

    /**
     * @return the seconds the cookie lives, or -1 when it has no expiration (a session cookie)
     */
    public long maxAge() {
        if (expiration == null) {
            return -1L;
        }
        // Rounds down to whole seconds and never goes below 0: an expiration 90500 ms ahead gives
        // 90, one already past gives 0, which expires the cookie.
        return Math.max(0L, (expiration.getTime() - System.currentTimeMillis()) / 1000L);
    }

    @Override
    public String toString() {
        return token.toString();
    }
}
