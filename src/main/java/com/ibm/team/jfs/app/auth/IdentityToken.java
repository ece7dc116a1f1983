package com.ibm.team.jfs.app.auth;

import com.ibm.team.jfs.app.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * A token with an optional secret, written as URL-encoded "token[&secret]", that goes stale a
 * fixed time after creation.
 */
public class IdentityToken {
    public static final String JAZZ_AUTH_TOKEN_COOKIE_NAME = "JAZZ_AUTH_TOKEN"; //$NON-NLS-1$ 

    private final String _token;

    private final String _secret;

    private final long _expiration;

    /**
     * The lifetime in milliseconds: the setting's seconds times 1000.
     */
    private static final long _expirationDate = Integer.parseInt(System.getProperty(
            "com.ibm.team.jfs.app.auth.cache.token.lifetime", "600")) * 1000L; //$NON-NLS-1N

    /**
     * The private constructor used to create an <code>IdentityToken</code>. This
     * method sets the expiration date based on the system property
     * <i>com.ibm.team.jfs.app.auth.cache.token.lifetime </i>OR the default value
     * of ten minutes.
     */
    private IdentityToken(String token, String secret) {
        _token = token;
        _secret = secret;
        // Each new instance, including copies from fromToken, starts a full fresh lifetime.
        _expiration = System.currentTimeMillis() + _expirationDate;
    }

    /**
     * Gets the token for this value.
     * 
     * @return the token
     */
    public String getToken() {
        return _token;
    }

    /*
     * Package level access limits users of the API from pulling out token
     * secrets.
     */
    String getSecret() {
        return _secret;
    }

    /**
     * Checks if a token has timed out. This default behavior is set to 10
     * minutes, but can be configured with the <i>
     * com.ibm.team.jfs.app.auth.cache.token.lifetime</i> system property.
     * 
     */
    boolean isStale() {
        // Expiry is strict: a token is not stale in the same millisecond it expires.
        if (System.currentTimeMillis() > _expiration) {
            return true;
        } else {
            return false;
        }
    }

    static IdentityToken fromString(String val) {
        _logger.traceEnter("fromString"); //$NON-NLS-1$

        if (val == null) {
            throw new IllegalArgumentException("val must not be null"); //$NON-NLS-1$
        }

        String tokenStr = null;
        String secret = null;

        /* token format is token[&secret] */
        StringTokenizer tokenizer = new StringTokenizer(val, "&"); //$NON-NLS-1$
        try {
            // An empty value makes nextToken throw, and that is rethrown as
            // IllegalArgumentException; anything after a second ampersand is ignored.
            tokenStr = URLDecoder.decode(tokenizer.nextToken(), UTF8);
            if (tokenizer.hasMoreTokens()) {
                secret = URLDecoder.decode(tokenizer.nextToken(), UTF8);
            }
        } catch (Throwable e) {

            String msg = String.format(
                    "Unexpected error while parsing IdentityToken: \"%s\"", //$NON-NLS-1$
                    e.getMessage());
            throw new IllegalArgumentException(msg, e);
        }
        IdentityToken token = new IdentityToken(tokenStr, secret);

        // Only the token is logged, never the secret.
        _logger.debug("deserialized token: %s", tokenStr); //$NON-NLS-1$
        _logger.traceLeave("fromString"); //$NON-NLS-1$
        return token;
    }

    static IdentityToken fromToken(IdentityToken token) {
        if (token == null) {
            throw new IllegalArgumentException("token must not be null"); //$NON-NLS-1$
        }

        // The copy gets a new expiry, so it is not stale even if the source was.
        return new IdentityToken(token._token, token._secret);
    }

    static IdentityToken fromTokenSecret(String token, String secret) {
        _logger.traceEnter("fromTokenSecret"); //$NON-NLS-1$

        if (token == null) {
            throw new IllegalArgumentException("token must not be null"); //$NON-NLS-1$
        }

        IdentityToken identityToken = new IdentityToken(token, secret);

        _logger.debug("deserialized token: %s", token); //$NON-NLS-1$
        _logger.traceLeave("fromTokenSecret"); //$NON-NLS-1$
        return identityToken;
    }

    @Override
    public String toString() {
        String val = null;
        try {
            if (_secret != null) {
                val = String.format("%s&%s", URLEncoder.encode(_token, UTF8), //$NON-NLS-1$
                        URLEncoder.encode(_secret, UTF8));
            } else {
                val = URLEncoder.encode(_token, UTF8);
            }

            return val;
        } catch (UnsupportedEncodingException e) {
            /* this shouldn't happen */
            throw new IllegalStateException(String.format(
                    "Unexpected encoding error when serializing Jazz token: \"%s\"", //$NON-NLS-1$
                    e.getMessage()), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && this.getClass() == o.getClass()) {
            // Equality compares the encoded text, so it covers token and secret but ignores
            // expiry; hashCode follows the same rule.
            return toString().equals(String.valueOf(o));
        }

        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    private static final LogUtil _logger = new LogUtil(IdentityToken.class);

    private static final String UTF8 = "UTF-8"; //$NON-NLS-1N

}
