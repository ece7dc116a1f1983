package com.ibm.team.jfs.app.oauth;

/**
 * An OAuth request token, its secret, the verifier the provider gave when it was authorized, and
 * the protocol version the provider answered with.
 */
public class OAuthRequestToken {

    public static enum OAuthVersion {
        OAuth10, OAuth10a
    }

    public final String token;

    public final String secret;

    public final String verifier;

    public final OAuthVersion version;

    public OAuthRequestToken(String token, String secret) {
        // Without a verifier or a version, OAuth 1.0 is assumed.
        this(token, secret, null, OAuthVersion.OAuth10);
    }

    public OAuthRequestToken(String token, String secret, OAuthVersion version) {
        this(token, secret, null, version);
    }

    public OAuthRequestToken(String token, String secret, String verifier) {
        // A verifier marks the token as OAuth 1.0a. A null verifier makes it 1.0.
        this(token, secret, verifier, verifier == null ? OAuthVersion.OAuth10 : OAuthVersion.OAuth10a);
    }

    private OAuthRequestToken(String token, String secret, String verifier, OAuthVersion version) {
        this.token = token;
        this.secret = secret;
        this.verifier = verifier;
        this.version = version;
    }
}
