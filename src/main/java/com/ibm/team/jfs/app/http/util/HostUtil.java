package com.ibm.team.jfs.app.http.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;

/**
 * Helpers between hosts and URIs.
 */
public class HostUtil {

    private HostUtil() {
    }

    /**
     * The absolute URI of a request line's uri on the host; an absolute uri stays as it is.
     */
    public static URI hostToUri(HttpHost host, String uri) throws URISyntaxException {
        URI result = new URI(uri);
        if (result.isAbsolute()) {
            return result;
        }
        return new URI(host.toURI() + (uri.startsWith("/") ? "" : "/") + uri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public static HttpHost uriToHost(URI uri) {
        return new HttpHost(uri.getHost(), port(uri), uri.getScheme());
    }

    /**
     * Whether the two URIs name the same scheme, host and port (a missing port being the scheme's).
     */
    public static boolean authorityEquivalent(URI uri1, URI uri2) {
        // Scheme and host compare case-insensitively. If uri1 has a null scheme or host, the URIs
        // are never equivalent.
        return uri1.getScheme() != null && uri1.getScheme().equalsIgnoreCase(uri2.getScheme())
                && uri1.getHost() != null && uri1.getHost().equalsIgnoreCase(uri2.getHost()) && port(uri1) == port(uri2);
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80; //$NON-NLS-1$
    }
}
