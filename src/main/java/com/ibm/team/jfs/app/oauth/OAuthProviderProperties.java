/*
 * Immutable holder of the provider's request-token, user-authorization and access-token endpoints,
 * each kept as the string passed in. None is checked, so null is accepted.
 */
package com.ibm.team.jfs.app.oauth;

/**
 * The three URLs of an OAuth provider.
 */
public class OAuthProviderProperties {

    public final String requestTokenURL;

    public final String userAuthorizationURL;

    public final String accessTokenURL;

    public OAuthProviderProperties(String requestTokenURL, String userAuthorizationURL, String accessTokenURL) {
        this.requestTokenURL = requestTokenURL;
        this.userAuthorizationURL = userAuthorizationURL;
        this.accessTokenURL = accessTokenURL;
    }
}
