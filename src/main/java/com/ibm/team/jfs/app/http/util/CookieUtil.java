/*
 * Formats Set-Cookie values for both HttpCore and servlet responses through one private builder,
 * and reads a cookie back from an HttpCore request's Cookie headers. Each six-argument overload
 * passes httpOnly as false.
 */
package com.ibm.team.jfs.app.http.util;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Writes Set-Cookie headers and reads cookies of requests.
 */
public class CookieUtil {

    private CookieUtil() {
    }

    public static void setCookieHeader(HttpResponse response, String name, String value, String path, Integer maxAge, boolean secure) {
        setCookieHeader(response, name, value, path, maxAge, secure, false);
    }

    /**
     * addHeader, not setHeader, so several cookies set on one response each keep their own
     * Set-Cookie header.
     */
    public static void setCookieHeader(HttpResponse response, String name, String value, String path, Integer maxAge, boolean secure, boolean httpOnly) {
        response.addHeader("Set-Cookie", cookie(name, value, path, maxAge, secure, httpOnly)); //$NON-NLS-1$
    }

    public static void setCookieHeader(HttpServletResponse response, String name, String value, String path, Integer maxAge, boolean secure) {
        setCookieHeader(response, name, value, path, maxAge, secure, false);
    }

    public static void setCookieHeader(HttpServletResponse response, String name, String value, String path, Integer maxAge, boolean secure, boolean httpOnly) {
        response.addHeader("Set-Cookie", cookie(name, value, path, maxAge, secure, httpOnly)); //$NON-NLS-1$
    }

    /**
     * The value of the first cookie of the name in the request's Cookie headers, or null.
     */
    public static String getCookieValue(HttpRequest request, String name) {
        // Every Cookie header is scanned in order, not only the first, and the first piece with a
        // matching name wins.
        for (Header header : request.getHeaders("Cookie")) { //$NON-NLS-1$
            for (String cookie : header.getValue().split(";")) { //$NON-NLS-1$
                int eq = cookie.indexOf('=');
                // eq > 0 skips pieces with no '=' and pieces that begin with '='. The name is
                // trimmed because pairs after a ';' start with a space: "a=1; b=2" gives " b",
                // then "b", with value "2".
                if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
                    return cookie.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    private static String cookie(String name, String value, String path, Integer maxAge, boolean secure, boolean httpOnly) {
        // A null value is written as empty. For example, name "s", value null and path "/" give
        // "s=; Path=/". Attributes always follow in this fixed order.
        StringBuilder cookie = new StringBuilder(name).append('=').append(value == null ? "" : value); //$NON-NLS-1$
        if (path != null) {
            cookie.append("; Path=").append(path); //$NON-NLS-1$
        }
        // Max-Age is written as given, in seconds; null leaves it out, so the cookie lasts only
        // for the browser session.
        if (maxAge != null) {
            cookie.append("; Max-Age=").append(maxAge); //$NON-NLS-1$
        }
        if (secure) {
            cookie.append("; Secure"); //$NON-NLS-1$
        }
        if (httpOnly) {
            cookie.append("; HttpOnly"); //$NON-NLS-1$
        }
        return cookie.toString();
    }
}
