/*
 * Tells whether any Authorization header uses the jauth scheme, and parses the name=value pairs of
 * those headers into a map from names to arrays of values. Headers of other schemes are skipped,
 * and a name used more than once, in one header or across several, gathers all its values in the
 * order they appear.
 */
package com.ibm.team.jfs.app.auth;

import com.ibm.team.jfs.app.http.util.UriUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads "jauth" Authorization headers: <code>jauth name=value, name=value</code>.
 */
public class JAuthUtil {

    private static final String JAUTH_SCHEME = "jauth"; //$NON-NLS-1$

    private JAuthUtil() {
    }

    public static boolean isJAuthAuthorization(String[] authHeaders) {
        for (String header : authHeaders) {
            // Matches the scheme case-insensitively with a following space after trimming, so
            // "JAuth a=b" counts but "jauthx" or a bare "jauth" does not; null headers are
            // skipped.
            if (header != null && header.trim().regionMatches(true, 0, JAUTH_SCHEME + ' ', 0, JAUTH_SCHEME.length() + 1)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static boolean isJAuthAuthorization(HttpServletRequest request) {
        List<String> headers = Collections.list((Enumeration<String>) request.getHeaders("Authorization")); //$NON-NLS-1$
        return isJAuthAuthorization(headers.toArray(new String[headers.size()]));
    }

    /**
     * The parameters of the jauth headers, each name with its URL-decoded values in order.
     */
    public static Map<String, String[]> parseJAuthHeaders(String[] authHeaders) {
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        for (String header : authHeaders) {
            if (!isJAuthAuthorization(new String[] { header })) {
                continue;
            }
            // Drops the scheme name and splits on every comma, so a comma inside a quoted value
            // splits that value too.
            for (String pair : header.trim().substring(JAUTH_SCHEME.length()).split(",")) { //$NON-NLS-1$
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty name (eq of 0) are ignored; only the first
                // '=' separates, so "a=b=c" gives a the value "b=c".
                if (eq > 0) {
                    String name = pair.substring(0, eq).trim();
                    String value = pair.substring(eq + 1).trim();
                    // Strips one pair of surrounding double quotes; a lone quote character is
                    // kept, since the length must exceed one.
                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
                        value = value.substring(1, value.length() - 1);
                    }
                    if (!values.containsKey(name)) {
                        values.put(name, new ArrayList<String>());
                    }
                    values.get(name).add(UriUtil.decode(value));
                }
            }
        }
        // Built as a LinkedHashMap so names keep the order in which they first appeared.
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
        return result;
    }
}
