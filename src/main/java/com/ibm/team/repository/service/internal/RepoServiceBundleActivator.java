package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.util.oauth.ICookieFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * What the repository service bundle shares: the filter of the cookies outbound calls carry.
 */
public final class RepoServiceBundleActivator {

    /** The cookies of this server's own session and log-in, which are not a friend's. */
    private static final String[] OWN_COOKIES = { "JSESSIONID", "JAZZ_AUTH_TOKEN", "jfs-oauth-access-token0", "jfs-oauth-access_token-secret0" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * Removes this server's own session and login cookies from a Cookie header and keeps all
     * others in their order. For example, "JSESSIONID=a; x=1" becomes "x=1".
     */
    private static final ICookieFilter COOKIE_FILTER = new ICookieFilter() {
        public String filter(String targetUri, String cookieHeader) {
            List<String> kept = new ArrayList<String>();
            for (String cookie : cookieHeader.split(";")) { //$NON-NLS-1$
                // The name is the text before the first '=', trimmed. A piece with no '=' is all
                // name.
                String name = cookie.split("=", 2)[0].trim(); //$NON-NLS-1$
                boolean own = false;
                for (String ownName : OWN_COOKIES) {
                    own |= ownName.equals(name);
                }
                // Empty pieces, such as the one after a trailing ';', are dropped.
                if (!own && name.length() > 0) {
                    kept.add(cookie.trim());
                }
            }
            // Returns null, not an empty string, when no cookie is left.
            return kept.isEmpty() ? null : String.join("; ", kept); //$NON-NLS-1$
        }

        public void resetCache() {
            // the filter keeps nothing between calls
        }
    };

    private RepoServiceBundleActivator() {
    }

    public static ICookieFilter getCookieFilter() {
        return COOKIE_FILTER;
    }
}
