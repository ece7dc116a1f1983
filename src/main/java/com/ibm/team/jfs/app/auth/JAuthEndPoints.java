/*
 * Reads the checkauth URL from the root services document named by a discovery URI and holds it as
 * a URI. A missing URL is an IOException, and an UncheckedIOException from the lookup is rethrown
 * as its IOException cause.
 */
package com.ibm.team.jfs.app.auth;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

/**
 * The authentication URLs of the server whose root services document the discovery URI names.
 */
public class JAuthEndPoints {

    private final URI checkAuthUrl;

    private JAuthEndPoints(URI checkAuthUrl) {
        this.checkAuthUrl = checkAuthUrl;
    }

    public static JAuthEndPoints get(String discoveryUri) throws IOException {
        try {
            String checkAuthUrl = RootServicesUtil.instance(discoveryUri).getCheckAuthUrl();
            if (checkAuthUrl == null) {
                throw new IOException(String.format("The root services \"%s\" name no checkauth URL", discoveryUri)); //$NON-NLS-1$
            }
            // URI.create throws IllegalArgumentException, not IOException, if the URL does not
            // parse.
            return new JAuthEndPoints(URI.create(checkAuthUrl));
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    public URI getCheckAuthUrl() {
        return checkAuthUrl;
    }
}
