/*
 * Reads the request token, user authorization and access token URLs from the root services
 * document named by a discovery URI and holds them as URIs. An UncheckedIOException from the
 * lookup is rethrown as its IOException cause.
 */
package com.ibm.team.jfs.app.auth;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

/**
 * The OAuth URLs of the server whose root services document the discovery URI names.
 */
public class OAuthEndPoints {

    private final URI requestUrl;

    private final URI authUrl;

    private final URI tokenUrl;

    private OAuthEndPoints(RootServicesUtil rootServices) {
        // URI.create throws if a URL is null or does not parse, so construction fails unless all
        // three URLs are present and valid.
        requestUrl = URI.create(rootServices.getOauthRequestTokenUrl());
        authUrl = URI.create(rootServices.getOauthUserAuthorizationUrl());
        tokenUrl = URI.create(rootServices.getOauthAccessTokenUrl());
    }

    public static OAuthEndPoints get(String discoveryUri) throws IOException {
        try {
            return new OAuthEndPoints(RootServicesUtil.instance(discoveryUri));
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    public URI getRequestUrl() {
        return requestUrl;
    }

    public URI getAuthUrl() {
        return authUrl;
    }

    public URI getTokenUrl() {
        return tokenUrl;
    }
}
