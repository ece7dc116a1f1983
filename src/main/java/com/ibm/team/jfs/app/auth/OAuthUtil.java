package com.ibm.team.jfs.app.auth;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

/**
 * Reads and writes the OAuth signatures of requests.
 */
public class OAuthUtil {

    /**
     * Instances are never needed; all members are static.
     */
    protected OAuthUtil() {
    }

    /**
     * Whether the request carries an OAuth signature: an Authorization: OAuth header, or an
     * oauth_consumer_key parameter of its query.
     */
    public static boolean hasOAuthAuthorization(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization"); //$NON-NLS-1$
        // The trim lets leading blanks pass, and the case-insensitive match accepts "oauth " or
        // "OAUTH " too. The trailing space keeps a scheme that merely begins with OAuth from
        // matching.
        if (authorization != null && authorization.trim().regionMatches(true, 0, "OAuth ", 0, 6)) { //$NON-NLS-1$
            return true;
        }
        String query = request.getQueryString();
        // This is a plain substring test on the query alone, so form-body parameters are not
        // looked at here.
        return query != null && query.contains(OAuth.OAUTH_CONSUMER_KEY + '=');
    }

    /**
     * The consumer key the request is signed with, or null.
     */
    public static String getConsumerKeyFromRequest(HttpServletRequest request) throws IOException {
        if (!hasOAuthAuthorization(request)) {
            return null;
        }
        // The message is parsed only after the check above, so a request without OAuth gives null
        // rather than a message without a key.
        OAuthMessage message = OAuthServlet.getMessage(request, null);
        return message.getParameter(OAuth.OAUTH_CONSUMER_KEY);
    }

    /**
     * The Authorization header that signs a request of the method to the URL with the consumer's
     * key and the token.
     */
    public static String buildOAuthAuthorizationHeader(String url, String method, OAuthConsumerProperties consumer, String token, String secret)
            throws IOException {
        try {
            return OAuthHelper.getAuthorizationHeader(url, method, consumer, new OAuthAccessToken(token, secret));
        } catch (URISyntaxException e) {
            // Callers see only IOException, and the URISyntaxException stays as its cause.
            throw new IOException(e.getMessage(), e);
        }
    }
}
