package com.ibm.team.jfs.app.auth;

import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.StringUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.team.jfs.internal.app.auth.nls.Messages;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * A utility class for getting the identity of the user for a request.  This class does a checkauth with
 * the collaboration server and caches the result in memory for future requests.
 */
public class IdentityHelper {

    /**
     * Get the identity for the specified request.
     *
     * @param request
     * @param consumer
     * @param discoveryUri
     * @return the identity
     * @throws AuthenticationException
     * @throws JfsHttpException
     */
    public static Identity getIdentityFromRequest(HttpServletRequest request, OAuthConsumerProperties consumer, String discoveryUri) throws AuthenticationException, JfsHttpException, IOException {

        try {
            _logger.traceEnter("getIdentityFromRequest");

            // A null consumer is not rejected here, but doCheckAuth reads its consumer key
            // whenever a checkauth is made.
            if (request == null) {
                throw new IllegalArgumentException("request must not be null");  // $NON-NLS-1$
            }
            if (discoveryUri == null) {
                throw new IllegalArgumentException("discoveryUri must not be null");  // $NON-NLS-1$
            }

            IdentityToken identityToken = getIdentityToken(request);
            if (identityToken != null) {
                // check if we have the identity cached
                IdentityToken cachedToken = fromTokenCache(identityToken);
                if (cachedToken != null) {
                    // The identity is looked up only when the token cache also has a fresh entry.
                    // A stale token forces a new checkauth even if the identity entry has not yet
                    // expired.
                    Identity identity = fromIdentityCache(identityToken);
                    if (identity != null) {
                        _logger.debug("Value of cached identity: %s", identity);  // $NON-NLS-1$
                        return identity;
                    }
                }
            }

            // The cached token, if any, is passed on so the server can authenticate a request that
            // carries only cookies.
            Identity identity = doCheckAuth(request, consumer, identityToken, discoveryUri);
            // Only identities with a non-blank auth token are cached. A functional user gets an
            // empty token from doCheckAuth, so every request from one goes back to the identity
            // server.
            if (identity.getAuthToken().trim().length() > 0) {
                // cache the identity for future use
                _logger.debug("Updating the identity cache");  // $NON-NLS-1$
                // The cache key is rebuilt from the token and secret the server returned, not from
                // the request. A request that arrived with only a cookie or header is cached under
                // the server's credentials.
                identityToken = IdentityToken.fromTokenSecret(identity.getAuthToken(), identity.getAuthSecret());
                // The token cache is updated before the identity cache. A reader that finds the
                // token but not yet the identity simply falls through to a fresh checkauth.
                updateTokenCache(identityToken);
                updateIdentityCache(identityToken, identity);
            }

            _logger.debug("Value of returned identity: %s", identity);  // $NON-NLS-1$
            return identity;
        } finally {
            _logger.traceLeave("getIdentityFromRequest");
        }
    }

    /**
     * Get the identify associated with the users credentials if it is in the cache.
     *
     * @param request
     * @return the identify associate with the users credentials,
     *      or <code>null</code> if the identity is not in the cache.
     */
    public static Identity getCachedIdentityFromRequest(HttpServletRequest request) {

        try {
            _logger.traceEnter("getCachedIdentityFromRequest");

            if (request == null) {
                throw new IllegalArgumentException("request must not be null");  // $NON-NLS-1$
            }

            IdentityToken identityToken = getIdentityToken(request);
            // This method never contacts the identity server. It returns null when the request has
            // no recognizable credentials or when either cache lacks a fresh entry.
            if (identityToken == null) {
                _logger.debug("Identity not recognized in request");  // $NON-NLS-1$
                return null;
            }

            // check if we have the identity cached
            IdentityToken cachedToken = fromTokenCache(identityToken);
            if (cachedToken == null) {
                _logger.debug("Identity credentials not found in token cache");  // $NON-NLS-1$
                return null;
            }

            Identity identity = fromIdentityCache(identityToken);
            if (identity == null) {
                _logger.debug("Identity for credentials token not found in identity cache");  // $NON-NLS-1$
                return null;
            }

            _logger.debug("Value of cached identity: %s", identity);  // $NON-NLS-1$
            return identity;
        } finally {
            _logger.traceLeave("getCachedIdentityFromRequest");
        }
    }

    /**
     * Wraps the request to that the inner-content can be read more than once for
     * application/x-www-form-urlencoded content.  Returns the request unaltered if it
     * is not of type application/x-www-form-urlencoded.
     *
     * @param request the request to wrap.
     * @return the wrapped request
     * @throws IOException
     */
    public static HttpServletRequest wrapRequestForIdentity(HttpServletRequest request) throws IOException {
        try {
            _logger.traceEnter("wrapRequest");

            if (request == null) {
                throw new IllegalArgumentException("request must not be null");  // $NON-NLS-1$
            }

            // Wrapping is idempotent: an already wrapped request is returned as is rather than
            // wrapped twice.
            if (request instanceof PostEncodedRequestWrapper) {
                _logger.debug("Specified request is already wrapped - returning original request");  // $NON-NLS-1$
            } else if (request.getMethod().equalsIgnoreCase("POST") &&  // $NON-NLS-1$
                request.getContentType() != null && request.getContentType().startsWith("application/x-www-form-urlencoded")) // $NON-NLS-1$
            {
                _logger.debug("Returning wrapped request");  // $NON-NLS-1$
                return new PostEncodedRequestWrapper(request);
            } else {
                _logger.debug("Returning original request");  // $NON-NLS-1$
            }
            return request;
        } finally {
            _logger.traceLeave("wrapRequest");
        }
    }

    /**
     * Do checkauth on the request.  The authentication that has occurred elsewhere
     * is converged and then the user is authorized.
     *
     * @param request the request
     * @param consumer the consumer
     * @param identityToken the cached token if any
     * @param discoveryUri the discover uri
     * @return the identity
     * @throws AuthenticationException
     * @throws JfsHttpException
     */
    private static Identity doCheckAuth(HttpServletRequest request, OAuthConsumerProperties consumer, IdentityToken identityToken, String discoveryUri) throws AuthenticationException, JfsHttpException, IOException {

        _logger.traceEnter("doCheckAuth");

        Identity identity;
        HttpResponse checkAuthResponse = null;
        try {
            String checkAuthUri = getCheckAuthUri(discoveryUri);
            HttpPost postRequest = new HttpPost(checkAuthUri);

            // build and add request entity as batch request string
            StringBuilder requestBuf = new StringBuilder(255);

            // add request line
            String requestUrl = request.getRequestURL().toString();
            // The query string is appended so the server sees the full original URL.
            if (request.getQueryString() != null) {
                requestUrl += "?" + request.getQueryString();  // $NON-NLS-1$
            }
            String requestLine = String.format("%s %s %s\n", request.getMethod(), requestUrl, "HTTP/1.1");  // $NON-NLS-1$  // $NON-NLS-2$  // $NON-NLS-3$
            requestBuf.append(requestLine);

            // add existing headers
            for (Enumeration<?> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
                String name = (String)headerNames.nextElement();
                // getHeader returns only the first value, so a repeated header is forwarded with
                // just its first value under each occurrence of its name.
                String val = request.getHeader(name);
                requestBuf.append(String.format("%s: %s\n", name, val));  // $NON-NLS-1$
            }

            // if we have cached token create an authorization header with it
            if (request.getHeader("Authorization") == null && !OAuthUtil.hasOAuthAuthorization(request) && identityToken != null) { // $NON-NLS-1$
                String authHeader;
                // A token with a secret is OAuth, so a signed OAuth header is built for this
                // request's URL and method. A token without a secret is sent as a jauth header in
                // the form "jauth user_token=<token>".
                if (identityToken.getSecret() != null) {
                    authHeader = OAuthUtil.buildOAuthAuthorizationHeader(requestUrl, request.getMethod(), consumer, identityToken.getToken(), identityToken.getSecret());
                    _logger.debug("Unrecognized authentication information in request - requesting oauth authentication with cached token");  // $NON-NLS-1$
                } else {
                    authHeader = String.format("%s %s=%s", "jauth", USER_TOKEN_PARM, identityToken.getToken());  // $NON-NLS-1$  // $NON-NLS-2$
                    _logger.debug("Unrecognized authentication information in request - requesting jauth authentication with cached token");  // $NON-NLS-1$
                }
                requestBuf.append(String.format("%s: %s\n", "Authorization", authHeader));  // $NON-NLS-1$  // $NON-NLS-2$
            }

            // add an X-Jazz-Body header to preserve the body for urlencoded requests
            addXJazzBodyHeader(request, requestBuf);

            // set the checkauth request entity
            String contentType = String.format("%s;charset=%s", "text/plain", "UTF-8");  // $NON-NLS-1$  // $NON-NLS-2$
            StringEntity requestEntity = new StringEntity(requestBuf.toString(), "UTF-8");  // $NON-NLS-1$
            requestEntity.setContentType(contentType);
            postRequest.setEntity(requestEntity);
            postRequest.setHeader("Content-Type", contentType);  // $NON-NLS-1$

            // set the X-com-ibm-team-repository-auth-application-id-override http header
            String consumerKey = StringUtil.firstLine(consumer.consumerKey);
            postRequest.setHeader(APPLICATION_KEY_OVERRIDE_HEADER, consumerKey);

            // do the check auth POST
            checkAuthResponse = _jtsHttpClient.execute(postRequest);

            // handle response status
            int responseStatusCode = checkAuthResponse.getStatusLine().getStatusCode();
            // Any non-200 status aborts the check. 400, 401, 403, 404, 405 and 406 map to matching
            // exceptions, and every other status maps to 500.
            if (responseStatusCode != HttpServletResponse.SC_OK) {
                _logger.debug("Identity server returned a %d status", responseStatusCode);  // $NON-NLS-1$
                String msg = NLS.bind(Messages.getServerString("IdentityHelper_0"), checkAuthUri, request.getRequestURI(), responseStatusCode, checkAuthResponse.getStatusLine().getReasonPhrase()); // $NON-NLS-1$

                if (responseStatusCode == HttpServletResponse.SC_BAD_REQUEST) {
                    throw new HttpBadRequestException(msg);
                }
                if (responseStatusCode == HttpServletResponse.SC_UNAUTHORIZED) {
                    throw new HttpUnauthorizedException(msg);
                }
                if (responseStatusCode == HttpServletResponse.SC_FORBIDDEN) {
                    throw new HttpForbiddenException(msg);
                }
                if (responseStatusCode == HttpServletResponse.SC_NOT_FOUND) {
                    throw new HttpNotFoundException(msg);
                }
                if (responseStatusCode == HttpServletResponse.SC_METHOD_NOT_ALLOWED) {
                    throw new HttpMethodNotAllowedException(msg);
                }
                if (responseStatusCode == HttpServletResponse.SC_NOT_ACCEPTABLE) {
                    throw new HttpNotAcceptableException(msg);
                }
                throw new HttpInternalServerErrorException(msg);
            }

            // handle response entity
            String checkAuthErrorMsg = NLS.bind(Messages.getServerString("IdentityHelper_1"), checkAuthUri, request.getRequestURI()); // $NON-NLS-1$
            HttpEntity entity = checkAuthResponse.getEntity();

            if (entity == null) {
                String reasonMsg = Messages.getServerString("IdentityHelper_2"); // $NON-NLS-1$
                String msg = NLS.bind(checkAuthErrorMsg, checkAuthUri, request.getRequestURI(), reasonMsg);
                throw new HttpInternalServerErrorException(msg);
            }

            String authInfo = EntityUtils.toString(entity, "UTF-8").trim();  // $NON-NLS-1$
            // The response body has the form of a query string, for example
            // "authenticated=true&user_principal=bob". Values are URL-decoded individually below.
            Map<String, String[]> parms = UriUtil.parseQueryParameters(authInfo);

            // extract the authenticated parameter
            String[] authParm = parms.get(AUTH_PARM);
            if (authParm == null || authParm.length == 0) {
                String reasonMsg = NLS.bind(Messages.getServerString("IdentityHelper_3"), AUTH_PARM); // $NON-NLS-1$  // $NON-NLS-2$
                String msg = NLS.bind(checkAuthErrorMsg, checkAuthUri, request.getRequestURI(), reasonMsg);
                throw new HttpInternalServerErrorException(msg);
            }

            // Boolean.valueOf treats anything other than a case-insensitive "true" as false. An
            // unexpected value therefore takes the unauthenticated path.
            Boolean authenticated = Boolean.valueOf(UriUtil.decode(authParm[0]));
            if (!authenticated) {
                _logger.debug("Identity server returned false for authentication of request identity");  // $NON-NLS-1$

                // extract the challenge header parameter if present and move on
                String[] challenge = parms.get(AUTH_CHALLENGE_PARM);
                if (challenge != null && challenge.length != 0) {
                    String authHeader = UriUtil.decode(challenge[0]);
                    String msg = NLS.bind(Messages.getServerString("IdentityHelper_5"), checkAuthUri, request.getRequestURI(), authHeader);  // $NON-NLS-1$
                    throw new AuthenticationException(msg, authHeader);
                }

                // no auth challenge header parameter found
                String reasonMsg = NLS.bind(Messages.getServerString("IdentityHelper_3"), AUTH_CHALLENGE_PARM); // $NON-NLS-1$  // $NON-NLS-2$
                String msg = NLS.bind(checkAuthErrorMsg, checkAuthUri, request.getRequestURI(), reasonMsg);
                throw new HttpInternalServerErrorException(msg);
            }

            // extract the user principal parameter
            String[] userParm = parms.get(USER_PRINCIPAL_PARM);
            // Principal and roles are required once authenticated. App id and secret are optional.
            if (userParm == null || userParm.length == 0) {
                throw new HttpInternalServerErrorException(String.format("Unexpected missing \"%s\" parm response from service \"%s\"", USER_PRINCIPAL_PARM, checkAuthUri)); // $NON-NLS-1$
            }

            String userId = UriUtil.decode(userParm[0]);
            _logger.debug("User Principal: %s", userId);  // $NON-NLS-1$

            // extract the user roles parameter
            String[] rolesParm = parms.get(USER_ROLES_PARM);
            if (rolesParm == null || rolesParm.length == 0) {
                throw new HttpInternalServerErrorException(String.format("Unexpected missing \"%s\" parm response from service \"%s\"", USER_ROLES_PARM, checkAuthUri)); // $NON-NLS-1$
            }

            String userRoles = UriUtil.decode(rolesParm[0]);
            _logger.debug("User roles: %s", userRoles);  // $NON-NLS-1$

            // extract the expiration parameter
            String[] expiration = parms.get(EXPIRATION_PARM);
            // Expiration is optional and stays null when absent, but a value that is present and
            // does not parse as ISO 8601 fails the whole check.
            Timestamp expirationDate = null;
            if (expiration != null && expiration.length > 0) {
                // Convert the ISO8601 expiration string to a timestamp.
                try {
                    expirationDate = DateUtil.parseTimeISO8601(UriUtil.decode(expiration[0]));
                } catch (ParseException e) {
                    String reasonMsg = NLS.bind(Messages.getServerString("IdentityHelper_6"), EXPIRATION_PARM); // $NON-NLS-1$  // $NON-NLS-2$
                    String msg = NLS.bind(checkAuthErrorMsg, checkAuthUri, request.getRequestURI(), reasonMsg);
                    throw new HttpInternalServerErrorException(msg);
                }
            }

            // extract the auth token parameter
            String token = null;
            String secret = null;
            String authType = null;
            String appId = null;

            String[] userToken = parms.get(USER_TOKEN_PARM);
            if (userToken != null && userToken.length > 0) {
                token = UriUtil.decode(userToken[0]);
                authType = Identity.SCHEME_JAUTH;
            }

            // The OAuth token is read after the user token, so when both are present the OAuth
            // token and the OAUTH1 scheme win.
            String[] oauthToken = parms.get(OAUTH_TOKEN_PARM);
            if (oauthToken != null && oauthToken.length > 0) {
                token = UriUtil.decode(oauthToken[0]);
                authType = Identity.SCHEME_OAUTH1;
            }

            // attempt to get the OAuth token secret if present
            String[] oauthSecret = parms.get(OAUTH_SECRET_PARM);
            if (oauthSecret != null && oauthSecret.length > 0) {
                secret = UriUtil.decode(oauthSecret[0]);
            }

            _logger.debug("Value of token: %s", token);  // $NON-NLS-1$
            _logger.debug("Secret is non-null: %s", Boolean.toString(secret != null));  // $NON-NLS-1$

            // Neither token parameter was present. A response flagged as a functional user is
            // still accepted, with an empty token and the OAUTH1 scheme. Any other response
            // without a token is treated as a server error.
            if (token == null) {
                // for OAuth Functional users we expect an empty auth token
                String[] functionalUserParm = parms.get(FUNCTIONAL_USER_PARM);
                if (functionalUserParm != null && functionalUserParm.length != 0) {
                    // oauth functional user using 2 legged OAuth and empty auth token
                    token = "";  // $NON-NLS-1$
                    authType = Identity.SCHEME_OAUTH1;
                } else {
                    // We have to have an auth token at this point
                    String reasonMsg = NLS.bind(Messages.getServerString("IdentityHelper_3"), USER_TOKEN_PARM); // $NON-NLS-1$  // $NON-NLS-2$
                    String msg = NLS.bind(checkAuthErrorMsg, checkAuthUri, request.getRequestURI(), reasonMsg);
                    throw new HttpInternalServerErrorException(msg);
                }
            }

            _logger.debug("Value of authType: %s", authType);  // $NON-NLS-1$

            String[] appIdParm = parms.get(APP_PRINCIPAL_PARM);
            if (appIdParm != null && appIdParm.length > 0) {
                appId = UriUtil.decode(appIdParm[0]);
            }

            _logger.debug("Value of appId: %s", appId);  // $NON-NLS-1$

            // return the identity
            identity = new Identity(userId, userRoles, token, secret, authType, appId, expirationDate);
        } finally {
            // The response entity is always drained, even when an exception is thrown, so the
            // pooled connection can be reused. The trace leave is nested in its own finally so it
            // runs even if consuming fails.
            try {
                if (checkAuthResponse != null) {
                    // ensure that all the content is read from the input stream so it can be recycled
                    EntityUtils.consume(checkAuthResponse.getEntity());
                }
            } finally {
                _logger.traceLeave("doCheckAuth");
            }
        }

        return identity;
    }

    /**
     * Returns a token to be used to get the identity of the specified request.
     * The token will be <code>null</code> if no authenticated users are found.
     *
     * @param request
     * @return a string to use for authentication, or <code>null</code> if no users are authenticated
     */
    public static IdentityToken getIdentityToken(HttpServletRequest request) {
        try {
            _logger.traceEnter("getIdentityToken");

            // check if "Authorization" header is present indicating JAuth auth
            String[] authHeaders = getAuthHeaders(request);
            // Precedence is jauth header first, then OAuth request parameters, then cookies. The
            // first source that yields a token wins.
            if (JAuthUtil.isJAuthAuthorization(authHeaders)) {
                // extract the user token from the auth header as the cache key
                Map<String,String[]> parsedHeader = JAuthUtil.parseJAuthHeaders(authHeaders);
                String[] tokens = parsedHeader.get(USER_TOKEN_PARM);
                // Only the first user_token value of the jauth header is used as the cache key.
                if (tokens != null) {
                    IdentityToken identityToken = IdentityToken.fromString(tokens[0]);
                    _logger.debug("Identity token from JAuth header: %s", identityToken);  // $NON-NLS-1$
                    // traceLeave also runs in the finally block, so this return path logs the
                    // leave twice.
                    _logger.traceLeave("getIdentityToken");
                    return identityToken;
                }
            }

            // check if OAuth information present in request
            if (OAuthUtil.hasOAuthAuthorization(request)) {
                try {
                    // will also have oauth_token_secret if present
                    OAuthMessage message = OAuthServlet.getMessage(request, null);
                    String oauthTokenSecret = message.getParameter("oauth_token_secret");
                    // An OAuth request without a token secret yields no token here, and the lookup
                    // falls through to cookies.
                    if (oauthTokenSecret != null && oauthTokenSecret.length() > 0) {
                        IdentityToken identityToken = IdentityToken.fromTokenSecret(message.getToken(), oauthTokenSecret);
                        return identityToken;
                    }
                } catch (IOException ex) {
                    _logger.error("Error getting oauth information from request", ex);  // $NON-NLS-1$
                }
            }

            // check for jazz or oauth token cookies
            IdentityToken identityToken = getIdentityFromCookies(request);
            _logger.debug("Identity token from cookies: %s", identityToken);  // $NON-NLS-1$
            return identityToken;
        } finally {
            _logger.traceLeave("getIdentityToken");
        }
    }

    /**
     * Returns the auth headers on the request as an array.
     *
     * @param request the request to get auth header from
     * @return the auth header strings array
     */
    @SuppressWarnings("unchecked")
    private static String[] getAuthHeaders(HttpServletRequest request) {
        // The capacity of 3 is only an initial size. Any number of Authorization headers is
        // collected.
        ArrayList<String> authHeaders = new ArrayList<String>(3);
        for (Enumeration<String> headers = request.getHeaders("Authorization"); headers.hasMoreElements();) { //$NON-NLS-1$
            authHeaders.add(headers.nextElement());
        }
        return authHeaders.toArray(new String[authHeaders.size()]);
    }

    /**
     * Returns the identity from authentication cookies present on the request.
     * The identity will be <code>null</code> if no users are found.
     *
     * @param request
     * @return the identity from the authentication cookie, or <code>null</code> if no users are authenticated
     */
    private static IdentityToken getIdentityFromCookies(HttpServletRequest request) {
        try {
            _logger.traceEnter("getIdentityFromCookies");

            IdentityToken identityToken = null;

            Cookie[] cookies = request.getCookies();
            // A request with no cookies yields null rather than an empty token.
            if (cookies == null || cookies.length == 0) {
                _logger.debug("No cookies found on request");  // $NON-NLS-1$
                return null;
            }

            // check for the jazz auth token
            for (Cookie cookie: cookies) {
                if (cookie.getName().equals(JazzTokenCookie.JAZZ_AUTH_TOKEN_COOKIE_NAME)) {
                    String val = cookie.getValue();
                    if (val != null && val.length() > 0) {
                        _logger.debug("Identity found in jazz auth cookie");  // $NON-NLS-1$
                        identityToken = IdentityToken.fromString(cookie.getValue());
                        break;
                    }
                }
            }

            // check for the oauth token
            if (identityToken == null) {
                String token = null;
                String secret = null;

                // When a cookie name repeats, the last occurrence wins. The secret may stay null,
                // which yields a jauth-style token without a secret.
                for (Cookie cookie: cookies) {
                    if (cookie.getName().equals(OAuthHelper.JAF_ACCESS_TOKEN)) {
                        token = cookie.getValue();
                    } else if (cookie.getName().equals(OAuthHelper.JAF_ACCESS_TOKEN_SECRET)) {
                        secret = cookie.getValue();
                    }
                }
                if (token != null && token.length() > 0) {
                    _logger.debug("Identity found in oauth cookies");  // $NON-NLS-1$
                    identityToken = IdentityToken.fromTokenSecret(token, secret);
                }
            }

            _logger.debug("Value of identity from cookies: %s", identityToken);  // $NON-NLS-1$
            return identityToken;
        } finally {
            _logger.traceLeave("getIdentityFromCookies");
        }
    }

    /**
     * Returns the checkauth uri from the jauth end points of the discovery uri.
     *
     * @param discoveryUri the discovery uri
     * @return the fully qualified checkauth uri
     */
    private static String getCheckAuthUri(String discoveryUri) throws IOException {

        return getJAuthEndPoints(discoveryUri).getCheckAuthUrl().toASCIIString();
    }

    /**
     * Returns the endpoints from the jaf discovery server metadata.  The end
     * points are pulled only once from the discovery server.
     *
     * @param discoveryUri the discovery uri.
     * @return the jauth endpoints
     */
    private static JAuthEndPoints getJAuthEndPoints(String discoveryUri) throws IOException {
        // The endpoints are fetched from the discovery server on first use and then kept for the
        // life of the class. A later call with a different discoveryUri still gets the first
        // result.
        if (_jauthEndPoints == null) {
            _jauthEndPoints = JAuthEndPoints.get(discoveryUri);
        }
        return _jauthEndPoints;
    }

    /**
     * If the specified request is a POST with a request entity body of type
     * "application/x-www-form-urlencoded" the entity body will be added to the
     * {@link StringBuilder} as an <code>X-Jazz-Body</code> header.
     *
     * @param request the request to add entity body as X-Jazz-Body header if urlencoded POST
     * @param requestBuf the buffer to add X-Jazz-Body http header line to
     * @throws IOException
     */
    private static void addXJazzBodyHeader(HttpServletRequest request, StringBuilder requestBuf) throws IOException {
        if (!request.getMethod().equalsIgnoreCase("POST")) { //$NON-NLS-1$
            return;
        }
        // The content type is lower-cased here, so "Application/X-WWW-Form-Urlencoded" is also
        // forwarded as a body header.
        if (request.getContentType() == null || !request.getContentType().toLowerCase().startsWith("application/x-www-form-urlencoded")) { // $NON-NLS-1$
            return;
        }

        _logger.debug("Adding request entity body as \"X-Jazz-Body\" header");  // $NON-NLS-1$

        // read the request entity body from the input stream
        InputStreamReader reader;
        // Without a declared character encoding, the reader falls back to the JVM default charset.
        if (request.getCharacterEncoding() != null) {
            reader = new InputStreamReader(request.getInputStream(), Charset.forName(request.getCharacterEncoding()));
        } else {
            reader = new InputStreamReader(request.getInputStream());
        }
        // The whole body is placed on a single header line. The forwarded request text relies on
        // the body being urlencoded and so containing no raw newline characters.
        requestBuf.append("X-Jazz-Body: ");  // $NON-NLS-1$
        char[] buffer = new char[4096];
        int len;
        while (-1 != (len = reader.read(buffer))) {
            requestBuf.append(buffer, 0, len);
        }
        requestBuf.append("\n");  // $NON-NLS-1$
    }

    /**
     * Adds or updates the token cache with the token and returns it.
     * <p>
     * If the specified token is already in the cache, it's freshness
     * will be updated.
     *
     * @param token the token to add or update in the token cache, must not be null
     * @return the added or updated token, never <code>null</code>
     */
    private static IdentityToken updateTokenCache(IdentityToken token) {
        if (token == null) {
            throw new IllegalArgumentException("token must not be null");
        }
        // A fresh token instance is stored, so its freshness starts now. Re-adding an existing key
        // replaces the older entry and renews it.
        IdentityToken newToken = IdentityToken.fromToken(token);
        _tokenMap.put(newToken.toString(), newToken);
        return newToken;
    }

    /**
     * Returns the identity with the specified token if found, otherwise <code>null</code>.
     *
     * @param token the token to return an identity for, must not be null
     * @return the identity identified by the token if existing in the cache, otherwise <code>null</code>
     */
    private static IdentityToken fromTokenCache(IdentityToken token) {
        // The token's string form is the key, so equal strings share one entry whatever instance
        // is passed in.
        String tokenKey = token.toString();
        IdentityToken identityToken = _tokenMap.get(tokenKey);
        if (identityToken != null && identityToken.isStale()) {
            // remove the stale token from the cache
            _tokenMap.remove(tokenKey);
            // After removing the stale entry, the second lookup returns null unless another thread
            // stored a fresh token under the same key in between. A concurrent refresh is
            // therefore kept rather than lost.
            return _tokenMap.get(tokenKey);
        }
        return identityToken;
    }

    /** the identity token for an identity. */
    final private static ConcurrentHashMap<String, IdentityToken> _tokenMap = new ConcurrentHashMap<String, IdentityToken>(127);

    /**
     * Returns the identity with the specified token if found, otherwise <code>null</code>.
     *
     * @param token the token to return the identity for, must not be null
     * @return the identity with the specified token if existing in the cache, otherwise <code>null</code>
     */
    private static Identity fromIdentityCache(IdentityToken token) {
        _logger.traceEnter("getIdentity");

        if (token == null) {
            throw new IllegalArgumentException("token must not be null");   // $NON-NLS-1$
        }
        // The identity map is keyed by the IdentityToken itself, so lookups depend on that type's
        // equals and hashCode.
        WrappedIdentity wrappedIdentity = _identityMap.get(token);
        if (wrappedIdentity != null && wrappedIdentity.isStale()) {
            // remove the stale identity from the cache
            _identityMap.remove(token);
            // This re-read has the same effect as in the token cache: it yields null unless a
            // concurrent update replaced the stale entry with a fresh one.
            wrappedIdentity = _identityMap.get(token);
        }
        if (wrappedIdentity != null) {
            _logger.debug("Found identity in cache: %s", wrappedIdentity._identity);  // $NON-NLS-1$
            _logger.traceLeave("getIdentity");
            return wrappedIdentity._identity;
        }
        _logger.debug("Identity not found in cache");  // $NON-NLS-1$
        _logger.traceLeave("getIdentity");

        return null;
    }

    /**
     * Remove the identity for the specified tokens from the cache.
     *
     * @param identityToken the identity token to remove
     */
    public static void removeIdentityFromCache(IdentityToken identityToken) {
        try {
            _logger.traceEnter("removeIdentityFromCache");

            if (identityToken == null) {
                throw new IllegalArgumentException("identityToken must not be null");   // $NON-NLS-1$
            }

            // check if we have a reference to the identity cached
            String tokenKey = identityToken.toString();
            // The entry removed from the token map, not the caller's instance, is used as the
            // identity map key.
            identityToken = _tokenMap.remove(tokenKey);
            if (identityToken == null) {
                _logger.debug("Identity credentials not found in token cache");  // $NON-NLS-1$
                return;
            }

            // check to see if the identity is also cached
            WrappedIdentity wrappedIdentity = _identityMap.remove(identityToken);
            if (wrappedIdentity == null) {
                _logger.debug("Identity for credentials token not found in identity cache");  // $NON-NLS-1$
                return;
            }
            _logger.debug("Value of removed from cache identity: %s", wrappedIdentity);  // $NON-NLS-1$
        } finally {
            _logger.traceLeave("removeIdentityFromCache");
        }
    }

    /**
     * Add or updates the identity in the identity cache.
     * <p>
     * The identity will either be added to the cache and be associated with
     * the token or, if it already exists in the cache, have it's freshness
     * updated.
     *
     * @param token the token to add the identity for
     * @param identity the identity to add to the cache
     * @return the added or updated identity
     */
    private static Identity updateIdentityCache(IdentityToken token, Identity identity) {
        _logger.traceEnter("updateIdentityCache");

        if (token == null) {
            throw new IllegalArgumentException("token must not be null");  // $NON-NLS-1$
        }
        if (identity == null) {
            throw new IllegalArgumentException("identity must not be null");   // $NON-NLS-1$
        }
        // Each update wraps the identity anew, restarting its 10-minute lifetime even for an
        // identity that is already cached.
        WrappedIdentity wrappedIdentity = new WrappedIdentity(identity);
        _identityMap.put(token, wrappedIdentity);

        _logger.traceLeave("updateIdentityCache");

        return identity;
    }

    /** the timeout for an identity in the cache. */
    final private static long _identityExpiration = 1000 * 60 * 10; // 10 minutes

    /** the tokenKeys identities for an identity. */
    final private static ConcurrentHashMap<IdentityToken, WrappedIdentity> _identityMap = new ConcurrentHashMap<IdentityToken, WrappedIdentity>(127);

    /**
     * A wrapped identity for adding a freshness to the identity.
     */
    private static class WrappedIdentity {
        private final Identity _identity;
        private final long _expiration;

        /**
         * Creates an instance of a wrapped identity and adds an expiration.
         *
         * @param identity the identity instance
         */
        public WrappedIdentity(Identity identity) {
            _identity = identity;
            // Expiry is fixed when the identity is stored. Reading it from the cache does not
            // extend it.
            _expiration = System.currentTimeMillis() + _identityExpiration;
        }

        /**
         * Determine if the identity has elapsed past the expiration time and hence is stale.
         *
         * @return <code>true</code> if stale, <code>false</code> otherwise
         */
        public boolean isStale() {
            // The comparison is strict, so an identity is still fresh at exactly its expiration
            // millisecond.
            if (System.currentTimeMillis() > _expiration) {
                return true;
            }
            return false;
        }
    }

    /** the jFS discovery end points. */
    private static JAuthEndPoints _jauthEndPoints = null;

    /** the Jazz http client. */
    private static JazzHttpClient _jtsHttpClient = new JazzHttpClient();

    /** the logger. */
    private static final LogUtil _logger = new LogUtil(IdentityHelper.class);

    private static final String AUTH_PARM = "authenticated"; //$NON-NLS-1$
    private static final String AUTH_CHALLENGE_PARM = "auth_challenge_header"; //$NON-NLS-1$
    private static final String USER_PRINCIPAL_PARM = "user_principal";  //$NON-NLS-1$
    private static final String USER_ROLES_PARM = "user_roles"; //$NON-NLS-1$
    private static final String USER_TOKEN_PARM = "user_token"; //$NON-NLS-1$
    private static final String OAUTH_TOKEN_PARM = "oauth_token"; //$NON-NLS-1$
    private static final String OAUTH_SECRET_PARM = "oauth_secret"; //$NON-NLS-1$
    private static final String OAUTH_TOKEN_SECRET_PARM = "oauth_token_secret"; //$NON-NLS-1$
    private static final String EXPIRATION_PARM = "expiration"; //$NON-NLS-1$
    private static final String FUNCTIONAL_USER_PARM = "functional_user"; //$NON-NLS-1$
    private static final String APP_PRINCIPAL_PARM = "app_principal";  //$NON-NLS-1$

    /** "X-com-ibm-team-repository-auth-application-id-override" http header field. */
    private static final String APPLICATION_KEY_OVERRIDE_HEADER = "X-com-ibm-team-repository-auth-application-id-override"; //$NON-NLS-1$
}
