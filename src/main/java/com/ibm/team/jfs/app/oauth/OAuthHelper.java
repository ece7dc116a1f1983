package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.CookieUtil;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.http.util.StringUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken.OAuthVersion;
import com.ibm.team.jfs.app.oauth.internal.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/*
 * This class provides helper functions for writing JFS/OAuth clients in Java.
 */
public class OAuthHelper {
  private static Log logger = LogFactory.getLog(OAuthHelper.class);

  private static final HttpClient CLIENT = new JazzHttpClient();

  public static final String ACCESS_TOKEN_COOKIE_NAME = "jfs-oauth-access-token";
  public static final String ACCESS_TOKEN_SECRET_COOKIE_NAME = "jfs-oauth-access_token-secret";
  public static final String AUTHORIZED_REQUEST_TOKEN_PARAM_NAME = "oauth_token";
  public static final String REQUEST_TOKEN_SECRET_PARAM_NAME = "request_token_secret";

  /**
   * String.valueOf returns the same string it is given. The header name is sent on handshake
   * responses with the authorization URL.
   */
  public static final String X_OAUTH_AUTHORIZATION_URL = String.valueOf("X-jazz-web-oauth-url");

  /**
   * Access token cookie name used by the Jazz Application Framework.
   */
  public static final String JAF_ACCESS_TOKEN = ACCESS_TOKEN_COOKIE_NAME + "0"; //$NON-NLS-1$

  /**
   * Access token secret cookie name used by the Jazz Application Framework.
   */
  public static final String JAF_ACCESS_TOKEN_SECRET = ACCESS_TOKEN_SECRET_COOKIE_NAME + "0"; //$NON-NLS-1$

  /**
   * Jazz Application Framework web request token cookie name prefix.
   */
  public static final String JAF_REQUEST_TOKEN_COOKIE_PREFIX = "jfs-request-token-"; //$NON-NLS-1$

  /**
   * URL path to the Jazz Application Framework OAuth call back handler
   */
  public static final String JAF_OAUTH_CALLBACK_PATH = "/oauthCallback"; //$NON-NLS-1$

  /**
   * Jazz Application Framework parm name to specify a chained callback -- the final OAuth callback
   * that JAF provides.
   */
  public static final String JAF_OAUTH_CHAINED_CALLBACK_PARM = "chainedCallback"; //$NON-NLS-1$

  // Internal usage
  private static final String EMPTY = ""; //$NON-NLS-1$
  /**
   * Assigned once in the static initializer below, before any nonce is generated.
   */
  private static SecureRandom randomNumberGenerator = null;
  
  /**
   * System property to turn on plain text signatures.
   */
  public static final String PLAINTEXT_SIGNATURE_ENABLED = "com.ibm.team.jfs.app.oauth.usePlainText";

  /**
   * The private constructor keeps this class from being instantiated. All members are static.
   */
  private OAuthHelper() {
  }

  /**
   * <p>
   * Helper method that checks for oauth access token cookie values in the
   * HttpMessage headers. This class frequently uses default values for cookie
   * names:
   * <ul>
   * <li><code>ACCESS_TOKEN_COOKIE_NAME = "jfs-oauth-access-token"</code></li>
   * <li>
   * <code>ACCESS_TOKEN_SECRET_COOKIE_NAME = "jfs-oauth-access_token-secret"</code> 
   * </li>
   * </ul>
   * <p>
   * If either the cookie name or cookie secret parameters are <code>null</code> or
   * empty-strings, the respective default value is used.
   * 
   * @param request
   *          HttpRequest instance. Note that this object should contain a reference to the
   *          cookies. This may be verified with a call to <code>HttpParseUtil#getCookies(HttpMessage)</code>.
   * @param tokenCookieName
   *          The name of the cookie that contains the oauth access token.
   * @param tokenSecretCookieName
   *          The name of the cookie that contains the oauth access token secret.
   * @return <code>true</code> if this request has a cookie that includes the
   *         oauth access token. <code>false</code> otherwise.
   * @deprecated Use JAF version {@link #hasAccessToken(HttpRequest)}
   */
  @Deprecated
  public static boolean hasAccessToken(HttpRequest request,
      String tokenCookieName, String tokenSecretCookieName) {
    // The deprecated lookup also falls back to the Authorization header when the cookies are
    // missing.
    if (getAccessTokenFromRequest(request, tokenCookieName, tokenSecretCookieName) != null) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Helper method that checks for 3-legged oauth access token and token secret values in the HttpMessage headers.
   * <p>
   * The access token may be contained in the JAF cookies for a request or in the Authorization
   * header (see the method {@link #hasAuthorizationHeader(HttpRequest)}).
   * 
   * @param request
   *          instance. The cookies are parsed in this object.
   * @return <code>true</code> if the request includes the oauth access token and secret
   */
  public static boolean hasAccessToken(HttpRequest request) {
    // Checks the JAF cookie names ending in "0" first, then the Authorization header.
    if (getAccessTokenFromRequest(request, JAF_ACCESS_TOKEN, JAF_ACCESS_TOKEN_SECRET) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Helper method that checks whether the query of the request URI contains an authorized oauth request token.
   * 
   * @param request
   *          The Http request instance. The request line URI is parsed in this object.
   * @return <code>true</code> if the request URI includes the oauth request token
   * @see #getAuthorizedRequestTokenFromRequest(HttpRequest)
   */
  public static boolean hasAuthorizedRequestToken(HttpRequest request) throws URISyntaxException {
    // The request URI must parse as a URI, or URISyntaxException is thrown before any token
    // lookup.
    if (getAuthorizedRequestTokenFromRequest(request) != null) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Return <code>true</code> if the HTTP request contains an Authorization header that starts with the text <code>oauth</code>, ignoring the case.
   * 
   * @param request The HTTP request containing the Authorization header.
   * @return <code>true</code> if an OAuth Authorization header is present, <code>false</code> otherwise.
   */
  public static boolean hasAuthorizationHeader(HttpRequest request) {
    if (request == null) {
      throw new IllegalArgumentException("request must not be null");
    }
    Header[] authHeaders = request.getHeaders("Authorization"); //$NON-NLS-1$
    if (authHeaders == null || authHeaders.length == 0) {
      debug("Request \"%s\" contains no authorization headers", request.getRequestLine());
      return false;
    }
    for (Header authHeader : authHeaders) {
      // We have at least one authorization header
      if (authHeader.getValue().trim().toLowerCase().startsWith("oauth")) { //$NON-NLS-1$
        debug("Request \"%s\" has an oauth authorization header: \"%s\"", request.getRequestLine(), authHeader.getValue());
        return true;
      }
    }
    debug("Request \"%s\" contains no oauth authorization header", request.getRequestLine());
    return false;
  }
  
  /**
   * Read the OAuth access token and OAuth access token secret from the HTTP request. The access token information must be stored in well-known cookies, as defined
   * in the Jazz Application Framework, or in the Authorization header for this request.
   * @param request The HTTP request containing the OAuth information
   * @return The OAuth access token information, or <code>null</code> if this request contains no OAuth access token.
   */
  public static OAuthAccessToken getAccessTokenFromRequest(HttpRequest request) {
    return getAccessTokenFromRequest(request, JAF_ACCESS_TOKEN, JAF_ACCESS_TOKEN_SECRET);
  }
  
  /**
   * Read the OAuth access token and OAuth access token secret from the HTTP request. The access token information must be stored in the
   * well-known JAF cookies provided in this request.
   * @param request The HTTP request containing the OAuth information
   * @return The OAuth access token information, or <code>null</code> if this request contains no OAuth access token.
   */
  public static OAuthAccessToken getAccessTokenFromRequest(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        String token = null;
        String secret = null;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(JAF_ACCESS_TOKEN)) {
                  token = cookie.getValue();
                } else if (cookie.getName().equals(JAF_ACCESS_TOKEN_SECRET)) {
                  secret = cookie.getValue();
                }
            }
        }

        // Values that are only whitespace count as missing. When a cookie name repeats, the last
        // cookie in the array wins.
        if (secret == null || secret.trim().length() == 0
                || token == null || token.trim().length() == 0) {
            return null;
        }

        return new OAuthAccessToken(token, secret);
  }

  /**
   * <p>
   * Helper method that gets the oauth access token and oauth access token secret values from the cookies in the HttpMessage headers,
   * or from the Authorization header. If these values do not exist, then <code>null</code> is returned.
   * 
   * @param request
   *          Http request instance. Note that this object should contain a reference to the
   *          cookies. This may be verified with a call to <code>HttpParseUtil#getCookies(HttpMessage)</code>.
   * @param tokenCookieName
   *          The name of the cookie where the oauth access token exists in the header.
   * @param tokenSecretCookieName
   *          The name of the cookie where the oauth access token secret exists in the header.
   * @return A <code>OAuthAccessToken</code> object that contains the oauth access token and secret values.
   * @deprecated Use JAF version {@link #getAccessTokenFromRequest(HttpRequest)}
   */
  @Deprecated
  public static OAuthAccessToken getAccessTokenFromRequest(HttpRequest request,
      String tokenCookieName, String tokenSecretCookieName) {
    validateRequest(request);

    String token = EMPTY;
    String key = tokenCookieName;
    // A null or empty cookie name falls back to the unsuffixed default name. Note that this is not
    // the JAF name, which ends in "0".
    if (key == null || key.length() == 0) {
      key = ACCESS_TOKEN_COOKIE_NAME;
    }
    token = getCookie(request, key);

    String secret = EMPTY;
    key = tokenSecretCookieName;
    if (key == null || key.length() == 0) {
      key = ACCESS_TOKEN_SECRET_COOKIE_NAME;
    }
    secret = getCookie(request, key);

    // If not found in cookies, look for oauth values in
    // HTTP Authorization header
    if (token == null || token.length() <= 0 || secret == null || secret.length() <= 0) {
        Header[] authHeaders = request.getHeaders("Authorization"); //$NON-NLS-1$
        // If there is no Authorization header, the loop does nothing. A token found in both
        // cookies and header is taken from the header.
        for (Header authHeader : authHeaders) {
            List<OAuth.Parameter> params = OAuthMessage.decodeAuthorization(authHeader.getValue());
            for (OAuth.Parameter param : params) {
                String paramKey = param.getKey();
                if (OAuth.OAUTH_TOKEN.equalsIgnoreCase(paramKey)) {
                  token = param.getValue();
                } else if (OAuth.OAUTH_TOKEN_SECRET.equalsIgnoreCase(paramKey)) {
                  secret = param.getValue();
                }
            }
        }
    }

    // Both token and secret must be non-empty. A token without a secret gives null.
    if (token == null || token.length() <= 0 || secret == null || secret.length() <= 0) {
      return null;
    }

    return new OAuthAccessToken(token, secret);
  }

  /**
   * Get an OAuth access token given the OAuth Authorization header contained in the HTTP request.
   * @param request The HTTP request, containing the OAuth Authorization header.
   * @param hostId The host id of the target service, or <code>null</code> if the request has an absolute URL
   * @param checkAuthUri The URI used to verify the OAuth authorization information
   * @throws IOException if any exception occurs (i.e. IOExceptions, OAuth Exceptions etc) within the implementation
   * @throws OAuthRequestException if the provided request has invalid oauth header values
   * @throws JfsHttpException if a JFS exception occurs. This includes <code>HttpBadRequestException</code>
   * <code>HttpUnauthorizedException</code>, <code>HttpForbiddenException</code>, <code>HttpNotFoundException</code>,
   * <code>HttpMethodNotAllowedException</code>, <code>HttpNotAcceptableException</code> and <code>HttpInternalServerErrorException</code>.
   * @return An OAuth access token that represents the OAuth Authorization header in the provided HTTP request.
   * @see #getPrincipalFromRequest(HttpRequest, HttpHost, String)
   * @see #getAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken)
   */
  public static OAuthAccessToken getAccessTokenFromAuthorizationHeader(final HttpRequest request, final HttpHost hostId, final String checkAuthUri) throws IOException, OAuthRequestException, JfsHttpException {
    // The header check runs first, so a request with only cookie tokens is rejected instead of
    // being sent to the check service.
    if (!hasAuthorizationHeader(request)) {
      throw new IllegalArgumentException(String.format("The specified request \"%s\" contains no OAuth Authorization header", request.getRequestLine()));
    }

    OAuthPrincipal principal = getPrincipalFromRequest(request, hostId, checkAuthUri);
    return new OAuthAccessToken(principal.getAccessToken(), principal.getTokenSecret());
  }
  
  /**
   * Return the principal provided in the HTTP request OAuth Authorization header. This method posts the request
   * to the service at <code>checkAuthUri</code>.
   * @param request The HTTP request containing the OAuth Authorization header
   * @param hostId The host of the target service, or <code>null</code> if the request has an absolute URL.
   * @param checkAuthUri The URI of the repository service checkAuth Servlet.
   * @return The principal provided in the HTTP request OAuth Authorization header.
   * @throws IOException if an error occurs while processing on the server side.
   */
  public static OAuthPrincipal getPrincipalFromRequest(final HttpRequest request, final HttpHost hostId, final String checkAuthUri) throws IOException, OAuthRequestException, JfsHttpException {
    return getPrincipalFromRequest(request, hostId, checkAuthUri, null);
  }
  
  /**
   * Return the principal provided in the HTTP request OAuth Authorization header. This method posts the request
   * to the service provider authentication service at <code>checkAuthUri</code>.
   * @param request The HTTP request containing the OAuth Authorization header.
   * @param hostId The host of the target service, or <code>null</code> if the request has an absolute URL.
   * @param checkAuthUri The URI of the repository service checkAuth Servlet.
   * @param consumerKey If not <code>null</code>, a service provider supporting multiple registered consumers (e.g. an SCM repository)
   * will use the specified consumerKey to locate the registered consumer to use.
   * @return The principal provided in the HTTP request OAuth Authorization header.
   * @throws IOException if an error occurs while processing on the server side.
   */
  public static OAuthPrincipal getPrincipalFromRequest(final HttpRequest request, final HttpHost hostId, 
                                                       final String checkAuthUri, final String consumerKey) throws IOException, OAuthRequestException, JfsHttpException {
    if (request == null) {
      throw new IllegalArgumentException("request must not be null");
    }
    if (checkAuthUri == null) {
      throw new IllegalArgumentException("checkAuthUri must not be null");
    }
    validateRequest(request);
    
    String uri = null;
    // A RequestWrapper can hold a rewritten, relative request line. The original request keeps the
    // URI that was actually signed, and signature checking needs that URI.
    if (request instanceof RequestWrapper) {
      uri = ((RequestWrapper) request).getOriginal().getRequestLine().getUri();
    } else {
      uri = request.getRequestLine().getUri();
    }
    
    // Make sure that we have an absolute URI. Otherwise, the other end will reject it
    URI absUri = null;
    try {
      absUri = new URI(uri);
      // The checkAuth service needs an absolute URI in the request line it receives. A relative
      // URI is only accepted together with a host to resolve it against.
      if (!absUri.isAbsolute()) {
        if (hostId == null) {
          throw new IllegalArgumentException(Messages.getString("app.invalid.uri.missing-host")); //$NON-NLS-1$
        }
        absUri = HostUtil.hostToUri(hostId, uri);
      }
    } catch (URISyntaxException e) {
      throw new IOException(String.format(
          "An error occurred while parsing the request URI: \"%s\": \"%s\"", request
              .getRequestLine().getUri(), e.getMessage()));
    }
    
    StringBuilder requestBuf = new StringBuilder(255);
    requestBuf.append(String.format("%s %s %s\n", request.getRequestLine().getMethod(), absUri, //$NON-NLS-1$
        request.getRequestLine().getProtocolVersion().toString()));
    for (Header header : request.getAllHeaders()) {
      requestBuf.append(String.format("%s: %s\n", header.getName(), header.getValue())); //$NON-NLS-1$
    }
    // A form body must also be sent, because its parameters are part of the OAuth signature that
    // the service checks.
    addXJazzBodyHeader(request, requestBuf);
    return getPrincipalFromRequest(requestBuf, checkAuthUri, consumerKey);
  }

  /**
 * Return the principal provided in the HTTP request OAuth Authorization
 * header. This method posts the request to the service provider
 * authentication service at <code>checkAuthUri</code>.
 * 
 * @param checkAuthUri
 *          The URI of the repository service checkAuth Servlet.
 * @param consumerKey
 *          If not <code>null</code>, a service provider supporting multiple
 *          registered consumers (e.g. an SCM repository) will use the
 *          specified consumerKey to locate the registered consumer to use.
 * @param request
 *          The HTTP request containing the OAuth Authorization header.
 * @return The principal provided in the HTTP request OAuth Authorization
 *         header.
 * @throws IOException
 *           if an error occurs while processing on the server side.
 * @throws OAuthRequestException if the request contains invalid OAuth headers or parameters
 * @throws JfsHttpException for other JFS HTTP error conditions.
 */
  public static OAuthPrincipal getPrincipalFromServletRequest(HttpServletRequest request, String checkAuthUri, String consumerKey) throws IOException, OAuthRequestException, JfsHttpException {
    if (request == null) {
      throw new IllegalArgumentException("request must not be null");
    }
    if (checkAuthUri == null) {
      throw new IllegalArgumentException("checkAuthUri must not be null");
    }
    // getRequestURL does not include the query. The query is added back so the signed URL is
    // rebuilt in full.
    StringBuffer absUri = request.getRequestURL();
    if (request.getQueryString() != null) {
      absUri.append('?').append(request.getQueryString());
    }
    StringBuilder requestBuf = new StringBuilder();
    requestBuf.append(String.format("%s %s %s\n", request.getMethod(), absUri, //$NON-NLS-1$
        request.getProtocol()));
    // Every value of a repeated header is written as its own line, which keeps the order the
    // container reports.
    Enumeration<String> headers = request.getHeaderNames();
    while (headers.hasMoreElements()) {
        final String name = headers.nextElement();
        Enumeration<String> values = request.getHeaders(name);
        while (values.hasMoreElements()) {
            requestBuf.append(String.format("%s: %s\n", name, values.nextElement())); //$NON-NLS-1$
        }
    }
    // For a servlet request this reads the body through getReader. After that, the body cannot be
    // read again through getInputStream or as form parameters.
    addXJazzBodyHeader(request, requestBuf);
    return getPrincipalFromRequest(requestBuf, checkAuthUri, consumerKey);
  }
  
  static OAuthPrincipal getPrincipalFromRequest(final StringBuilder requestBuf, final String checkAuthUri, final String consumerKey) throws IOException, OAuthRequestException, JfsHttpException {
    HttpResponse checkAuthResponse = null;
    try {
      HttpPost postRequest = new HttpPost(checkAuthUri);

      // Add the String to entity
      final String contentType = String.format("%s;charset=%s", "text/plain", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
      StringEntity requestEntity = null;
      try {
        // The entity is encoded in UTF-8 to match the charset named in the content type below.
        requestEntity = new StringEntity(requestBuf.toString(), "UTF-8");
      } catch (java.nio.charset.UnsupportedCharsetException e) {
        // This should NEVER happen!!
        throw new IOException(String.format("Unexpected error creating StringEntity: %s", e.getMessage())); //$NON-NLS-1$
      }
      requestEntity.setContentType(contentType);
      postRequest.setEntity(requestEntity);

      // Add the content type as a header. This allows servlet containers to
      // easily process the content.
      postRequest.setHeader("Content-Type", contentType); //$NON-NLS-1$
      if (consumerKey != null) {
        // Only the first line of the key is used. A key containing a line break cannot add extra
        // headers to the request this way.
        postRequest.setHeader("X-com-ibm-team-repository-auth-application-id-override", StringUtil
            .firstLine(consumerKey));
      }

      checkAuthResponse = CLIENT.execute(postRequest);
      final int responseStatusCode = checkAuthResponse.getStatusLine().getStatusCode();
      // Any status other than 200 is mapped to a JfsHttpException subtype. Statuses not listed,
      // such as 3xx or 503, are reported as internal server errors.
      if (responseStatusCode != 200) {
        String msg = String.format("Unhandled error invoking \"%s\": %s", checkAuthUri, //$NON-NLS-1$
            checkAuthResponse.getStatusLine().getReasonPhrase());
        if (responseStatusCode == HttpStatus.SC_BAD_REQUEST) {
          throw new HttpBadRequestException(msg);
        } else if (responseStatusCode == HttpStatus.SC_UNAUTHORIZED) {
          throw new HttpUnauthorizedException(msg);
        } else if (responseStatusCode == HttpStatus.SC_FORBIDDEN) {
          throw new HttpForbiddenException(msg);
        } else if (responseStatusCode == HttpStatus.SC_NOT_FOUND) {
          throw new HttpNotFoundException(msg);
        } else if (responseStatusCode == HttpStatus.SC_METHOD_NOT_ALLOWED) {
          throw new HttpMethodNotAllowedException(msg);
        } else if (responseStatusCode == HttpStatus.SC_NOT_ACCEPTABLE) {
          throw new HttpNotAcceptableException(msg);
        } else { // default to SC_INTERNAL_SERVER_ERROR
          throw new HttpInternalServerErrorException(msg);
        }
      }
  
      // Parse out the response body. It should be in URL encoding format.
      final HttpEntity entity = checkAuthResponse.getEntity();
      if (entity == null) {
        throw new HttpInternalServerErrorException(String.format(
            "Unexpected empty response from service \"%s\"", checkAuthUri)); //$NON-NLS-1$
      }
      // The body is expected in form-encoding style, for example
      // "authenticated=true&user_principal=bob&user_roles=a%2Cb". Each value is decoded separately
      // below.
      final String authInfo = EntityUtils.toString(entity, "UTF-8").trim();
  
      // parse principal from body
      Map<String, String[]> parms = UriUtil.parseQueryParameters(authInfo);
  
      // Check for authorization -- validates that the user was successfully
      // logged in
      String[] authParm = parms.get(AUTH_PARM);
      if (authParm == null || authParm.length == 0) {
        throw new HttpInternalServerErrorException(String.format(
            "Unexpected missing \"%s\" parm response from service \"%s\"", AUTH_PARM, //$NON-NLS-1$
            checkAuthUri));
      }
      // Boolean.valueOf returns true only for "true", ignoring case. Any other value, such as
      // "yes" or "1", counts as not authenticated.
      final Boolean authenticated = Boolean.valueOf(UriUtil.decode(authParm[0]));
  
      // If the request wasn't authenticated, rebuild the challenge response and throw
      // the matching exception.
      if (!authenticated) {
        String[] challenge = parms.get(AUTH_CHALLENGE_PARM);
        if (challenge == null || challenge.length == 0) {
          throw new HttpInternalServerErrorException(String.format(
              "Unexpected missing \"%s\" parm response from service \"%s\"", AUTH_CHALLENGE_PARM, //$NON-NLS-1$
              checkAuthUri));
        }
  
        // Reconstruct the HttpResponse for error handling
        BasicHttpResponse basicResponse = new BasicHttpResponse(new BasicStatusLine(
            HttpVersion.HTTP_1_1, HttpStatus.SC_UNAUTHORIZED, "Unauthorized")); //$NON-NLS-1$
        String authHeader = UriUtil.decode(challenge[0]);
        basicResponse.setHeader("WWW-Authenticate", authHeader); //$NON-NLS-1$
        // Rebuilding a 401 response with the service's challenge lets the shared OAuth error check
        // raise a specific exception. When the challenge names no known problem, the generic
        // HttpUnauthorizedException below is thrown instead.
        checkResponseForOAuthErrors(basicResponse);
        throw new HttpUnauthorizedException(String.format(
            "Authentication failed with the following challenge: %s", authHeader)); //$NON-NLS-1$
      }
      
      String[] userParm = parms.get(USER_PRINCIPAL_PARM);
      if (userParm == null || userParm.length == 0) {
        throw new HttpInternalServerErrorException(String.format(
            "Unexpected missing \"%s\" parm response from service \"%s\"", USER_PRINCIPAL_PARM, //$NON-NLS-1$
            checkAuthUri));
      }
      debug("User Principal: %s", UriUtil.decode(userParm[0]));
      String[] rolesParm = parms.get(USER_ROLES_PARM);
      if (rolesParm == null || rolesParm.length == 0) {
        throw new HttpInternalServerErrorException(String.format(
            "Unexpected missing \"%s\" parm response from service \"%s\"", USER_ROLES_PARM, //$NON-NLS-1$
            checkAuthUri));
      }
      debug("User roles: %s", UriUtil.decode(rolesParm[0]));
      String[] oauthToken = parms.get(OAUTH_TOKEN_PARM);
      // The token and secret are optional in the reply. They default to empty strings because
      // OAuthPrincipal rejects null.
      if (oauthToken == null || oauthToken.length == 0) { // Oauth token is optional.
        oauthToken = new String[] { EMPTY };
      }
      debug("OAuth Token: %s", UriUtil.decode(oauthToken[0]));
      String[] oauthSecret = parms.get(OAUTH_SECRET_PARM);
      if (oauthSecret == null || oauthSecret.length == 0) { // Oauth secret is optional.
        oauthSecret = new String[] { EMPTY };
      }
      // Only whether a secret is present is logged, never its value.
      debug("OAuth Secret present: %s", oauthSecret[0] != null && oauthSecret[0].length() > 0);
      return new OAuthPrincipal (UriUtil.decode(oauthToken[0]), UriUtil.decode(oauthSecret[0]), 
                                 UriUtil.decode(userParm[0]), UriUtil.decode(rolesParm[0]));
    } finally {
      if (checkAuthResponse != null) {
        HttpResponseUtil.finalize(checkAuthResponse);
      }
    }
  }
  
  /**
   * Add an entry to the HTTP request headers containing the request body. This allows the request body to be parsed during OAuth signature validation.
   * @param request The original HTTP request.
   * @param requestBuf The string builder that will contain the request URI, original HTTP request headers and "X-Jazz-Body" header containing the request body.
   */
  private static void addXJazzBodyHeader(final HttpRequest request, final StringBuilder requestBuf) throws IOException, UnsupportedEncodingException {
    if (request.getRequestLine().getMethod().equalsIgnoreCase("POST")) {
      final Header contentTypeHeader = request.getFirstHeader("Content-Type");
      // Only form-encoded POST bodies are forwarded. Other content types are not part of the OAuth
      // signature base string.
      if (contentTypeHeader != null && contentTypeHeader.getValue().toLowerCase().startsWith("application/x-www-form-urlencoded") && request instanceof HttpEntityEnclosingRequest) { //$NON-NLS-1$
        final HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
        HttpEntity entity = entityRequest.getEntity();
        if (entity != null) {
          // A non-repeatable entity is replaced on the request with a buffered copy, so the
          // request can still be sent after the body is read here.
          if (!entity.isRepeatable()) {
            entity = new BufferedHttpEntity(entity);
            entityRequest.setEntity(entity);
          }

          final String query = EntityUtils.toString(entity).trim();
          // A form body made only of whitespace adds no X-Jazz-Body line.
          if (query.length() > 0) {
            final BasicHeader header = new BasicHeader("X-Jazz-Body", query); //$NON-NLS-1$
            requestBuf.append(String.format("%s: %s\n", header.getName(), header.getValue())); //$NON-NLS-1$ 
          }
        }
      }
    } 
  }

  /**
   * Add an entry to the HTTP request headers containing the request body. This allows the request body to be parsed during OAuth
   * signature validation. The body of the servlet request is copied as read from the request reader.
   *
   * @param request
   *          The original HTTP request.
   * @param requestBuf
   *          The string builder that will contain the request URI, original HTTP request headers and "X-Jazz-Body"
   *          header containing the request body.
   */
  private static void addXJazzBodyHeader(final HttpServletRequest request, final StringBuilder requestBuf)
          throws IOException {
    if (request.getMethod().equalsIgnoreCase("POST") && //$NON-NLS-1$
            request.getContentType() != null &&
            request.getContentType().toLowerCase().startsWith("application/x-www-form-urlencoded")) {  //$NON-NLS-1$
        // The whole body is copied as one X-Jazz-Body header line. A body containing a newline
        // would break the one-line-per-header layout.
        final BufferedReader reader = request.getReader();
        requestBuf.append("X-Jazz-Body: "); //$NON-NLS-1$

        int len;
        char[] buffer = new char[4096];
        while (-1 != (len = reader.read(buffer))) {
          requestBuf.append(buffer, 0, len);
        }
        requestBuf.append("\n");  //$NON-NLS-1$
        return;
    }
  }

  /**
   * Convenience method that determines if the requestContext contains parameters for a oauth authorized request
   * token. The actual values are extracted.
   * If the URL encoded query parameters contain a non-empty <code>oauth_token</code>,
   * then an instance of <code>OAuthRequestToken</code> is returned that contains it, together with the optional
   * <code>request_token_secret</code> and <code>oauth_verifier</code> values.
   * Otherwise, <code>null</code> is returned.
   * 
   * @param request
   *          HTTP request instance. Note that this object should contain a reference to the URI
   *          in the request line (i.e., <code>HttpRequest#getRequestLine().getUri()</code>.
   * @return An instance of <code>OAuthRequestToken</code> if these values are available. Otherwise, null is returned.
   * @throws URISyntaxException
   *           If the request URL is badly formed.
   */
  public static OAuthRequestToken getAuthorizedRequestTokenFromRequest(HttpRequest request)
      throws URISyntaxException {
    validateRequest(request);

    // A request-line URI with unescaped spaces fails here with URISyntaxException. The String
    // overload avoids this.
    URI uri = new URI(request.getRequestLine().getUri());
    return getAuthorizedRequestTokenFromRequest(uri);
  }

  /**
   * Convenience method that determines if the query portion of the given URI contains parameters for a oauth
   * authorized request token. The actual values are extracted. If the URI's raw query contains a non-empty
   * <code>oauth_token</code> parameter, then an instance of <code>OAuthRequestToken</code>
   * is returned that contains it, together with the optional <code>request_token_secret</code> and
   * <code>oauth_verifier</code> values.
   * Otherwise, <code>null</code> is returned.
   *
   * @param uri
   *          URI instance. This should the complete uri that was assigned a request token.
   * @return An instance of <code>OAuthRequestToken</code> if these values are available. Otherwise, null is returned.
   * @see #getAuthorizedRequestTokenFromRequest(String)
   */
  public static OAuthRequestToken getAuthorizedRequestTokenFromRequest(URI uri) {
    // Only the raw, still-encoded query is passed on. Decoding is done by OAuth.decodeForm.
    if (uri == null) {
      throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
    }
    return getAuthorizedRequestTokenFromRequest(uri.getRawQuery());
  }
  
  /**
   * Convenience method that determines if the URI query string contains parameters for a oauth authorized request
   * token. The actual values are extracted.
   * If the query parameters contain a non-empty <code>oauth_token</code> parameter,
   * then an instance of <code>OAuthRequestToken</code> is returned that contains it, together with the optional
   * <code>request_token_secret</code> and <code>oauth_verifier</code> values.
   * Otherwise, <code>null</code> is returned.
   *
   * @param queryString
   *          The URL query string containing the request token and (optional) request token secret
   * @return An instance of <code>OAuthRequestToken</code> if these values are available. Otherwise, null is returned.
   */
    public static OAuthRequestToken getAuthorizedRequestTokenFromRequest(String queryString) {

        // Alternatively, this code can use UriUtil.parseQueryParameters and parse the raw query string
        // We cannot create a URI from a query string and use URI.getParameter, because space is unescaped in a
        // signed OAuth token, resulting in URISyntaxException.
        if (queryString == null) {
            return null;
        }
  
        String token = EMPTY;
        String secret = EMPTY;
        String verifier = null;
        // OAuth.decodeForm splits on "&" and percent-decodes each name and value. When a name
        // repeats, the last value wins, because the loop below overwrites earlier values.
        List<OAuth.Parameter> parameters = OAuth.decodeForm(queryString);
        for (OAuth.Parameter parameter : parameters) {
            if (parameter.getKey().equals(AUTHORIZED_REQUEST_TOKEN_PARAM_NAME)) {
                token = parameter.getValue();
            } else if (parameter.getKey().equals(REQUEST_TOKEN_SECRET_PARAM_NAME)) {
                secret = parameter.getValue();
                // Check for possibly converted "+" (String.replace("+", " ")). If found, revert
                // back to original. The "+" is a possible part of the OAuth token signature
                if(secret != null && secret.indexOf(" ") != -1) {
                    // Form decoding turns "+" into a space. A secret can legitimately contain "+",
                    // so every space is turned back. For example, "ab cd" becomes "ab+cd". A
                    // secret that really held a space would therefore come back with "+" instead.
                    secret = secret.replace(" ", "+");
                }
            } else if (parameter.getKey().equals(OAUTH_VERIFIER)) {
                verifier = parameter.getValue();
            }
        }

        // A token value is required. The secret and verifier are optional, so a query with only
        // request_token_secret gives null.
        if (token != null && token.length() > 0) {
            if (verifier != null) {
                // When a verifier is present, a secret still equal to its initial EMPTY reference
                // is turned into null. The check is by reference, so it matches only when no
                // request_token_secret parameter was assigned. Without a verifier, a missing
                // secret stays as the empty string.
                secret = (secret == EMPTY) ? null : secret;
            }
            return new OAuthRequestToken(token, secret, verifier);
        } 
        return null;
    }










  /**
   * Convenience method to handle all the logic in requesting a new request
   * token from a provider
   * 
   * @param provider
   *          The OAuthProviderProperties instance. Must not be null.
   * @param consumer
   *          The OAuthConsumerProperties instance. Must not be null.
   * @return A new request token from the provider.
   * @throws an
   *           IOException is returned if any issue occurs. This may include a
   *           non-network related exception from the execution of this
   *           operation (i.e., a RuntimeException).
   * @throws OAuthRequestException 
   *           if the request for a new token failed.
   * @throws JfsHttpException 
   *           for other exceptions/errors
   * @deprecated Use JAF version {@link #getRequestTokenFromProvider(OAuthProviderProperties, OAuthConsumerProperties, String)}
   */
  @Deprecated
  public static OAuthRequestToken getNewRequestTokenFromProvider(
      OAuthProviderProperties provider,
      OAuthConsumerProperties consumer) throws IOException, URISyntaxException, JfsHttpException {

    validateProvider(provider);
    validateConsumer(consumer);

    // Unlike getRequestTokenFromProvider, this sends no oauth_callback at all.
    HttpPost post = new HttpPost(provider.requestTokenURL);
    OAuthRequestToken token = getToken(post, consumer);
    logger.debug(new StringBuilder("Successfully received a new request token from:") //$NON-NLS-1$
        .append(provider.requestTokenURL).toString());
    return token;
  }

  /**
   * Convenience method to handle all the logic in requesting a new request
   * token from a provider
   * 
   * @param provider
   *          The {@link OAuthProviderProperties} instance. Must not be null.
   * @param consumer
   *          The {@link OAuthConsumerProperties} instance. Must not be null.
   * @param applicationURL
   *          The string which contains the consumer application URL where the
   *          user request on application authorization came from.
   *          The request token is sent to this URL when user authorizes 
   *          the application to access the user protected resources.
   *          Can be null for OAuth 1.0a consumers. String "oob" is sent
   *          instead as a callback parm.
   * @throws an
   *           IOException is returned if any issue occurs. This may include a
   *           non-network related exception from the execution of this
   *           operation (i.e., a RuntimeException).
   * @throws OAuthRequestException 
   *           if the request for a new token failed.
   * @throws JfsHttpException 
   *           for other exceptions/errors
   */
  public static OAuthRequestToken getRequestTokenFromProvider(
      OAuthProviderProperties provider,
      OAuthConsumerProperties consumer, String applicationURL) 
            throws IOException, URISyntaxException, JfsHttpException {

    validateProvider(provider);
    validateConsumer(consumer);
    // The callback is sent in the Authorization header, so the provider can confirm it and the
    // token becomes OAuth 1.0a.
    OAuthRequestToken token = getRequestToken(provider, consumer, applicationURL);
    logger.debug(new StringBuilder("Successfully received a new request token from:") //$NON-NLS-1$
        .append(provider.requestTokenURL).toString());
    return token;
  }

  /**
   * Builds a URL that should be redirected to after creating a new request
   * token for an application
   * 
   * @param provider
   *          The {@link OAuthProviderProperties} instance. Cannot be null.
   * @param applicationURL
   *          The String consumer application URL where the
   *          provider bounces back the user after authorizing the application
   *          to access the user protected resources.
   * @param token
   *          the new request token from calling {@link #getRequestTokenFromProvider}
   *          method. This must not be null.
   * @return A URL which should be used for application authorization with a provider
   * @throws IOException 
   *           If the user authorization URL could not be built.
   */
  public static String buildAuthorizationRedirectURL(
      OAuthProviderProperties provider, String applicationURL,
      OAuthRequestToken token) throws IOException {

    validateProvider(provider);
    validateRequestToken(token);

    String result = OAuth.addParameters(provider.userAuthorizationURL, 
                                        AUTHORIZED_REQUEST_TOKEN_PARAM_NAME, token.token);
    // Only OAuth 1.0 tokens carry the callback in the authorization URL. For 1.0a the callback was
    // already registered when the request token was obtained. The request token secret rides along
    // in the callback query so that it comes back together with the authorized token. A blank
    // applicationURL leaves only oauth_token in the result.
    if (token.version == OAuthVersion.OAuth10) {
      if (applicationURL != null && applicationURL.trim().length() > 0) {
        applicationURL = OAuth.addParameters(applicationURL, 
                                             REQUEST_TOKEN_SECRET_PARAM_NAME, token.secret);
        result = OAuth.addParameters(result, OAUTH_CALLBACK, applicationURL);
      }
    }
    
    return result;
  }

  /**
   * Updates the provided http response for authentication. Requests an OAuth request token and sets the required response 
   * headers and cookies. If an authenticated request is SUCCESSFUL, then the OAuth access token is provided in the request parameters.
   * <p>
   * This implementation is customized for JAF {@link HttpRequest} based requests.
   * 
   * @param consumer The consumer information.
   * @param provider The provider information
   * @param requestContext The original HTTP request context.
   * @param response The original HTTP response.
   * @param callbackUrl The original callback URL that will be called after a successful authorization url request.
   *   It is URL encoded and set as the "chainedCallback" query parameter of the {@link #JAF_OAUTH_CALLBACK_PATH} URL.
   * @param redirect A flag determining how to respond to an unauthorized request. If set to <code>true</code>, then a HTTP 302 (redirect)
   *   is sent to the client, with a <code>Location</code> header set to the authorization URL. This allows the client to redirect for authorization
   *   of the OAuth request token. If set to <code>false</code>, then a HTTP 401 (unauthorized) is sent, with an <code>WWW-Authenticate</code> header used
   *   to determine the authorization URL. These headers apply ONLY to clients without an automatic redirect (302) interception and evaluation mechanism 
   *   (i.e. it does not apply to web browsers).
   * @throws IOException
   * @throws JfsHttpException 
   */
  public static void updateResponseForAuthentication(OAuthConsumerProperties consumer, OAuthProviderProperties provider, 
                                                     HttpRequest requestContext, HttpResponse response, String callbackUrl, 
                                                     boolean redirect) throws OAuthRequestException, IOException {
    debug("Entering requestAuthorizationUrl - HttpRequest");
    String uriStr;
    if (requestContext instanceof RequestWrapper) {
      uriStr = ((RequestWrapper) requestContext).getOriginal().getRequestLine().getUri();
    } else {
      uriStr = requestContext.getRequestLine().getUri();
    }

    debug("Value of requestContext URL: %s", uriStr);
    // URI.create throws IllegalArgumentException on a malformed URI, which is the same exception
    // type as the checks below.
    final URI uri = URI.create(uriStr);
    if (!uri.isAbsolute()) {
      String msg="The referenced HttpRequest must contain a reference to an absolute URI"; 
       error(msg);
      throw new IllegalArgumentException(msg); 
    }
    // The context path is read from a request parameter named
    // "com.ibm.team.jfs.request.context.path", not from the URI. It must be set by whoever built
    // the request. A missing value is rejected, while an empty value is allowed.
    String contextPath = (String)requestContext.getParams().getParameter("com.ibm.team.jfs.request.context.path");
    if (contextPath == null) {
      String msg = String.format("The referenced HttpRequest is missing the required \"%s\" parameter",
          "com.ibm.team.jfs.request.context.path"); //$NON-NLS-2$
      error(msg);
      throw new IllegalArgumentException(msg);
    }
    
    StringBuilder buffer = new StringBuilder(128);
    buffer.append(uri.getScheme());
    buffer.append("://"); //$NON-NLS-1$
    final String authority = uri.getAuthority();
    buffer.append(authority);
    if (contextPath.length() > 0) {
      buffer.append(contextPath);
    } else {
      buffer.append('/');
    }
    final String baseUrl = buffer.toString();
    updateAuthResponse(consumer, provider, response, null, baseUrl, callbackUrl, redirect);
  }
  
  /**
   * Updates the provided http response for authentication. Requests an OAuth request token and sets the required response 
   * headers and cookies. If an authenticated request is SUCCESSFUL, then the OAuth access token is provided in the request parameters.
   * <p>
   * This implementation is customized for JAF {@link HttpServletRequest} based requests.
   * 
   * @param consumer The consumer information.
   * @param provider The provider information
   * @param requestContext The original HTTP request context.
   * @param response The original HTTP response.
   * @param callbackUrl The original callback URL that will be called after a successful authorization url request.
   *   It is URL encoded and set as the "chainedCallback" query parameter of the {@link #JAF_OAUTH_CALLBACK_PATH} URL.
   * @param redirect A flag determining how to respond to an unauthorized request. If set to <code>true</code>, then a HTTP 302 (redirect)
   *   is sent to the client, with a <code>Location</code> header set to the authorization URL. This allows the client to redirect for authorization
   *   of the OAuth request token. If set to <code>false</code>, then a HTTP 401 (unauthorized) is sent, with an <code>WWW-Authenticate</code> header used
   *   to determine the authorization URL. These headers apply ONLY to clients without an automatic redirect (302) interception and evaluation mechanism 
   *   (i.e. it does not apply to web browsers).
   * @throws IOException 
   * @throws JfsHttpException 
   */
  public static void updateResponseForAuthentication(OAuthConsumerProperties consumer, OAuthProviderProperties provider, 
                                                     HttpServletRequest requestContext, HttpServletResponse response, String callbackUrl,
                                                     boolean redirect) throws OAuthRequestException, IOException {
    debug("Entering requestAuthorizationUrl - HttpServletRequest");
    
    final URI uri = URI.create(requestContext.getRequestURL().toString());
    if (!uri.isAbsolute()) {
      String msg="The referenced HttpServletRequest must contain a reference to an absolute URI"; 
       error(msg);
      throw new IllegalArgumentException(msg); 
    }
    // The raw authority keeps any percent-escapes in user info or host. The HttpRequest variant
    // uses the decoded authority.
    String baseUrl =  new StringBuilder(uri.getScheme()).append("://").append(uri.getRawAuthority()).toString();//$NON-NLS-1$
    String contextPath = requestContext.getContextPath();
    if (contextPath.length() > 0) {
      baseUrl += contextPath;
    }
    updateAuthResponse(consumer, provider, null, response, baseUrl, callbackUrl, redirect);
  }

  /**
   * Generate an authroization URL and set the updated OAuth client information into the HTTP response.
   */
  private static void updateAuthResponse(OAuthConsumerProperties consumer, OAuthProviderProperties provider, 
                                         HttpResponse httpResponse, HttpServletResponse servletResponse,
                                         String baseUrl, String callbackUrl, boolean redirect) 
                                             throws IOException, JfsHttpException {
    // Append the call back URI to provide to the Oauth server provider.
    // Also, set a custom parameter to identify the actual application callback URI. The JAF
    // Oauth helper servlet named {@link #JAF_OAUTH_CALLBACK_PATH} consumes the values
    // of the Oauth response, and redirects back to the original "chained" callback request.
    String appUrl = baseUrl + JAF_OAUTH_CALLBACK_PATH;
    if (callbackUrl != null) {
      appUrl += String.format("?%s=%s", JAF_OAUTH_CHAINED_CALLBACK_PARM, //$NON-NLS-1$
          UriUtil.encode(callbackUrl));
    }
    debug("The chained callback URL: %s", appUrl);
    
    OAuthRequestToken requestToken;
    try {
      requestToken = getRequestTokenFromProvider(provider, consumer, appUrl);
    } catch (URISyntaxException e) {
      // Should never happen. Avoid changing public APIs here.
      error("An unexpected URI syntax error occurred while requesting an OAuth token from a provider: \"%s\". Throwing an IOException", e.getMessage()); //$NON-NLS-1$
      // Only the message of the URISyntaxException is kept in the IOException.
      throw new IOException(e.getMessage());
    }

    // Build a call to the original authorization server, that includes the redirect URL to the app callback
    String authUrl = buildAuthorizationRedirectURL(provider, appUrl, requestToken);
    debug("The authorization URL: %s", authUrl);
    
    // Get the authorization URI's path. This is the value that must be used by the servlet engine
    // to send the cookies back to the correct loop back "chainedCallback" servlet.
    // Since this includes the CONTEXT_PATH for the application, it must always be true that the
    // callback uri of an HTTP request be identical, or contain a substring that is identical
    // to this one (typically, the context path of the whole web application). This is absolutely
    // necessary, or the cookies used in the authentication handshake will not persist across requests
    String callbackCookiePath = UriUtil.getAppContext(URI.create(baseUrl));
    final boolean useSecure = shouldUseSecureModeForCookies();
    // HttpOnly is always set on handshake cookies. The Secure flag follows
    // shouldUseSecureModeForCookies.
    final boolean useHttpOnly = true;
    if (servletResponse != null) {
      // Clear existing access token cookies. They may have been part of the request that failed.
      CookieUtil.setCookieHeader(servletResponse, JAF_ACCESS_TOKEN, //$NON-NLS-1$ 
                                 EMPTY, //$NON-NLS-1$
                                 callbackCookiePath, 0, useSecure, useHttpOnly);
      CookieUtil.setCookieHeader(servletResponse, JAF_ACCESS_TOKEN_SECRET, //$NON-NLS-1$
                                 EMPTY, //$NON-NLS-1$
                                 callbackCookiePath, 0, useSecure, useHttpOnly);
      // The cookie name carries the request token, and its value holds the token secret. This lets
      // the callback find the secret from the token it receives. Max-age 600 seconds gives the
      // user 10 minutes to authorize.
      CookieUtil.setCookieHeader(servletResponse, JAF_REQUEST_TOKEN_COOKIE_PREFIX + requestToken.token, //$NON-NLS-1$ 
                                 requestToken.secret,
                                 callbackCookiePath, 600, useSecure, useHttpOnly); // Expire in 10 minutes
      // The authorization URL header is set in both modes, so clients that follow neither the
      // redirect nor the challenge can still read it.
      servletResponse.setHeader(X_OAUTH_AUTHORIZATION_URL, authUrl); 
      if (redirect) {
        debug("Setting response for redirect");
        servletResponse.setHeader("Location", authUrl); //$NON-NLS-1$
        servletResponse.setStatus(HttpStatus.SC_MOVED_TEMPORARILY);
      } else {
        servletResponse.setHeader("WWW-Authenticate", String.format("OAuth realm=%s", provider.userAuthorizationURL)); //$NON-NLS-1$ //$NON-NLS-2$
        // sendError commits the servlet response. The headers and cookies must therefore be set
        // before this call, as they are above.
        servletResponse.sendError(HttpStatus.SC_UNAUTHORIZED, Messages.getString("app.oauth.authRequested")); //$NON-NLS-1$
      }
    } else if (httpResponse != null) {
      // Clear existing access token cookies. They may have been part of the request that failed.
      CookieUtil.setCookieHeader(httpResponse, JAF_ACCESS_TOKEN, //$NON-NLS-1$ 
                                 EMPTY, //$NON-NLS-1$
                                 callbackCookiePath, 0, useSecure, useHttpOnly);
      CookieUtil.setCookieHeader(httpResponse, JAF_ACCESS_TOKEN_SECRET, //$NON-NLS-1$ 
                                 EMPTY, //$NON-NLS-1$
                                 callbackCookiePath, 0, useSecure, useHttpOnly);
      CookieUtil.setCookieHeader(httpResponse, JAF_REQUEST_TOKEN_COOKIE_PREFIX + requestToken.token, //$NON-NLS-1$ 
                                 requestToken.secret, 
                                 callbackCookiePath, 600, useSecure, useHttpOnly); // Expire in 10 minutes
      httpResponse.setHeader(X_OAUTH_AUTHORIZATION_URL, authUrl); 
      if (redirect) {
        debug("Setting response for redirect");
        httpResponse.setHeader("Location", authUrl); //$NON-NLS-1$
        httpResponse.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_MOVED_TEMPORARILY);
      } else {
        httpResponse.setHeader("WWW-Authenticate", String.format("OAuth realm=%s", provider.userAuthorizationURL)); //$NON-NLS-1$ //$NON-NLS-2$
        httpResponse.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_UNAUTHORIZED, Messages.getString("app.oauth.authRequested")); //$NON-NLS-1$
      } 
    } else {
      // Exactly one of the two response arguments is expected to be non-null. Both callers pass
      // null for the other one.
      throw new IllegalStateException("Unspecified response type");
    }
  }
  
  /**
   * Convenience method to handle all the logic in exchanging a request token
   * for an access token
   * 
   * @param provider
   *          The OAuthProviderProperties instance. Can not be null.
   * @param consumer
   *          The OAuthConsumerProperties instance. Can not be null.
   * @param token
   *          The OAuthRequestToken instance. Can not be null.
   * @return An access token from the provider.
   * @throws an
   *           IOException is returned if any issue occurs. This may include a
   *           non-network related exception from the execution of this
   *           operation (i.e., a RuntimeException).
   * @throws JfsHttpException 
   *           if the request for a new token failed.
   */
  public static OAuthAccessToken exchangeRequestTokenForAccessToken(
      OAuthProviderProperties provider,
      OAuthConsumerProperties consumer, OAuthRequestToken token)
      throws IOException, URISyntaxException, JfsHttpException {

    validateProvider(provider);
    validateConsumer(consumer);
    validateRequestToken(token);

    OAuthRequestToken responseToken = getAccessToken(provider, consumer, token);
    logger.debug(new StringBuilder("Successfully exchanged request token for access token from:") //$NON-NLS-1$
        .append(provider.accessTokenURL).toString());
    // The access token keeps only the token and secret. The version and verifier are dropped.
    return new OAuthAccessToken(responseToken.token, responseToken.secret);
  }

  /**
   * Helper method that sets the oauth access token and secret values as cookies in the
   * HttpResponse headers.
   * 
   * @param response
   *          http response object used to store cookies
   * @param token
   *          the access token and matching secret
   * @param tokenCookieName
   *          The name to use for the OAuth token cookie. If <code>null</code>, the default 
   *          JAF OAuth access token cookie name is used.
   * @param tokenSecretCookieName
   *          The name to use for the OAuth secret cookie. If <code>null</code>, the default 
   *          JAF OAuth access token secret cookie name is used.
   * @see #setAccessTokenAsCookies(HttpResponse, OAuthAccessToken, String, String, String, boolean)
   * @deprecated Use JAF version {@link #setAccessTokenAsCookies(HttpResponse, OAuthAccessToken, String, String, String, boolean)}
   */
  @Deprecated
  public static void setAccessTokenAsCookies(HttpResponse response, OAuthAccessToken token, 
      String tokenCookieName, String tokenSecretCoookieName) {
    // This passes null as the cookie path, so the path choice is left to CookieUtil.
    setAccessTokenAsCookies(response, token, tokenCookieName, tokenSecretCoookieName, null);
  }
  
  /**
   * Adds an Authentication header to the supplied request containing the access token and token secret, using
   * the OAuth 1.0a specification. This allows local clients using the Java client API to make 
   * authenticated requests, after obtaining the OAuth access token and secret in another handshake.
   * 
   * By default, the OAuth access token secret is signed in the Authorization header text, and not provided
   * as a parameter.
   * 
   * @param request The original HTTP request making a protected resource call
   * @param host The HTTP host for a relative request, or <code>null</code> if the request has an absolute URL
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   * @see #getAccessTokenFromAuthorizationHeader(HttpRequest, HttpHost, String)
   * @see #getAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken) 
   */
  public static void addAuthorizationHeader(HttpRequest request, HttpHost host, OAuthConsumerProperties consumerProp, OAuthAccessToken accessToken) 
      throws IOException, URISyntaxException {
    addAuthorizationHeader(request,host, consumerProp, accessToken, false);
  }      

  /**
   * Adds an Authentication header to the supplied request containing the access token and token secret, using
   * the OAuth 1.0a specification. This allows local clients using the Java client API to make 
   * authenticated requests, after obtaining the OAuth access token and secret in another handshake.
   * 
   * @param request The original HTTP request making a protected resource call
   * @param host The HTTP host for a relative request, or <code>null</code> if the request has an absolute URL
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @param addSecretInParm if <code>true</code> add the access token secret as a parameter. Otherwise,
   *   add it as part of the header signature
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   * @see #getAccessTokenFromAuthorizationHeader(HttpRequest, HttpHost, String)
   * @see #getAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken, boolean) 
   */
  public static void addAuthorizationHeader(HttpRequest request, HttpHost host, OAuthConsumerProperties consumerProp, 
                                            OAuthAccessToken accessToken, boolean addSecretInParm) 
      throws IOException, URISyntaxException {
    String authHeaderValue = getAuthorizationHeader(request, host, consumerProp, accessToken, addSecretInParm);
    // addHeader keeps any existing Authorization header, so calling this twice sends two headers.
    request.addHeader("Authorization", authHeaderValue); //$NON-NLS-1$
  }    
  
  /**
   * Create an OAuth Authorization header for this request containing the access token and token secret, using
   * the OAuth 1.0a specification. This allows local clients using the Java client API to make 
   * authenticated requests, after obtaining the OAuth access token and secret in another handshake.
   * 
   * By default, the OAuth access token secret is signed in the Authorization header text, and not provided
   * as a parameter.
   * 
   * @param request The original HTTP request making a protected resource call
   * @param host The HTTP host for a relative request, or <code>null</code> if the request has an absolute URL
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   * @see #addAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken) 
   */
  public static String getAuthorizationHeader(HttpRequest request, HttpHost host, OAuthConsumerProperties consumerProp, 
      OAuthAccessToken accessToken) 
      throws IOException, URISyntaxException {
    return getAuthorizationHeader(request, host, consumerProp, accessToken, false);
  }      

  /**
   * Create an OAuth Authorization header for this request containing the access token and token secret, using
   * the OAuth 1.0a specification. This allows local clients using the Java client API to make 
   * authenticated requests, after obtaining the OAuth access token and secret in another handshake.
   * 
   * @param request The original HTTP request making a protected resource call
   * @param host The HTTP host for a relative request, or <code>null</code> if the request has an absolute URL
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @param addSecretInParm if <code>true</code> add the access token secret as a parameter. Otherwise,
   *   add it as part of the header signature
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   * @see #addAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken, boolean)
   */
  public static String getAuthorizationHeader(HttpRequest request, HttpHost host, OAuthConsumerProperties consumerProp, 
                                              OAuthAccessToken accessToken, boolean addSecretInParm) 
      throws IOException, URISyntaxException {
    validateRequest(request);
    String uri;
    if (request instanceof RequestWrapper) {
      uri = ((RequestWrapper) request).getOriginal().getRequestLine().getUri();
    } else {
      uri = request.getRequestLine().getUri();
    }
    
    // Make sure that we have an absolute URI. Otherwise, the other end will reject it
    URI absUri = new URI(uri);
    if (!absUri.isAbsolute()) {
      if (host == null) {
        throw new URISyntaxException(uri, Messages.getString("app.invalid.uri.missing-host")); //$NON-NLS-1$
      }
      // The host supplies the scheme and authority that a relative request line lacks.
      absUri = HostUtil.hostToUri(host, uri);
    }
    String method = request.getRequestLine().getMethod();

    // accessToken is not validated here before use, so a null accessToken would throw
    // NullPointerException instead of IllegalArgumentException.
    return getAuthorizationHeaderInternal(request, absUri.toString(), method, consumerProp, null, 
                                          accessToken.token, accessToken.secret, addSecretInParm, null, null);
  }    
  
  /**
   * Adds an Authentication header to the supplied request containing the access 
   * token and token secret, using the OAuth 1.0a specification. This allows local 
   * clients using the Java client API to make authenticated requests, after 
   * obtaining the OAuth access token and secret in another handshake.
   * @deprecated Use JAF version {@link #addAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken)}
   *             
   * @param request The original HTTP request making a protected resource call
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   */
  @Deprecated
  public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumerProp, OAuthAccessToken accessToken) 
      throws IOException, URISyntaxException {
    validateRequest(request);

    String uri;
    if (request instanceof RequestWrapper) {
      uri = ((RequestWrapper) request).getOriginal().getRequestLine().getUri();
    } else {
      uri = request.getRequestLine().getUri();
    }

    String method = request.getRequestLine().getMethod();

    // The deprecated form signs the URI exactly as given, so a relative URI is signed as relative.
    String authHeaderValue = getAuthorizationHeaderInternal(request, uri, method, consumerProp, null, 
                                                            accessToken.token, accessToken.secret, 
                                                            false, null, null);
    request.addHeader("Authorization", authHeaderValue); //$NON-NLS-1$
  }    
  /**
   * Adds an Authentication header to the supplied request containing the access 
   * token and token secret, using the OAuth 1.0a specification. This allows local 
   * clients using the Java client API to make authenticated requests, after 
   * obtaining the OAuth access token and secret in another handshake.
   * @deprecated Use JAF version {@link #addAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken, boolean)}
   *             
   * @param request The original HTTP request making a protected resource call
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @param addSecretInParm if <code>true</code> add the access token secret as a parameter. Otherwise,
   *   add it as part of the header signature
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   */
  @Deprecated
  public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumerProp, 
                                            OAuthAccessToken accessToken, boolean addSecretInParm) 
      throws IOException, URISyntaxException {
    validateRequest(request);

    String uri;
    if (request instanceof RequestWrapper) {
      uri = ((RequestWrapper) request).getOriginal().getRequestLine().getUri();
    } else {
      uri = request.getRequestLine().getUri();
    }

    String method = request.getRequestLine().getMethod();

    String authHeaderValue = getAuthorizationHeaderInternal(request, uri, method, consumerProp, null, 
                                                            accessToken.token, accessToken.secret, 
                                                            addSecretInParm, null, null);
    request.addHeader("Authorization", authHeaderValue); //$NON-NLS-1$
  }    
  
  /**
   * Returns the OAuth Authentication header value to use in an OAuth 1.0a request. This is useful for
   * repeatable requests (i.e., a GET request), where the caller might want to re-use the same OAuth
   * authorization header in multiple HTTP requests.
   * <p>
   * The provided request is NOT modified. No header is added to it.
   * @deprecated Use JAF version {@link #getAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken)}
   *              
   * @param uri The URL for the HTTP request
   * @param method The HTTP request method (e.g., "GET", "POST")
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   */
  @Deprecated
  public static String getAuthorizationHeader(String uri, String method, OAuthConsumerProperties consumerProp, OAuthAccessToken accessToken) 
      throws IOException, URISyntaxException {
    validateConsumer(consumerProp);
    validateAccessToken(accessToken);

    return getAuthorizationHeaderInternal(null, uri, method, consumerProp, null, accessToken.token, accessToken.secret, 
                                          false, null, null);
  }    
  
  /**
   * Returns the OAuth Authentication header value to use in an OAuth 1.0a request. This is useful for
   * repeatable requests (i.e., a GET request), where the caller might want to re-use the same OAuth
   * authorization header in multiple HTTP requests. Other request headers and parameters are combined 
   * with the URL to generate the OAuth signature.
   * <p>
   * No header is added to the provided 'source' request.
   * @deprecated Use JAF version {@link #getAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken)}
   *              
   * @param request The source HTTP request used to generate the OAuth signature from URL parameters and body parameters.
   *                Other headers in the request are not used.
   * @param uri The URL for the HTTP request. Use this URL instead of the <code>request</code> parameter's URL.
   * @param method The HTTP request method (e.g., "GET", "POST")
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   */
  @Deprecated
  public static String getAuthorizationHeader(HttpRequest request, String uri, String method, OAuthConsumerProperties consumerProp, OAuthAccessToken accessToken) 
      throws IOException, URISyntaxException {
    validateConsumer(consumerProp);
    validateAccessToken(accessToken);

    return getAuthorizationHeaderInternal(request, uri, method, consumerProp, null, accessToken.token, accessToken.secret, 
                                          false, null, null);
  }
  
  /**
   * Returns the OAuth Authentication header value to use in an OAuth 1.0a request. This is useful for
   * repeatable requests (i.e., a GET request), where the caller might want to re-use the same OAuth
   * authorization header in multiple HTTP requests. Other request headers and parameters are combined 
   * with the URL to generate the OAuth signature.
   * <p>
   * No header is added to the provided 'source' request.
   * @deprecated Use JAF version {@link #getAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken, boolean)}
   *              
   * @param request The source HTTP request used to generate the OAuth signature from URL parameters and body parameters.
   *                Other headers in the request are not used.
   * @param uri The URL for the HTTP request. Use this URL instead of the <code>request</code> parameter's URL.
   * @param method The HTTP request method (e.g., "GET", "POST")
   * @param consumerProp The OAuth consumer information. Typically the enterprise application information
   * @param accessToken The access token given by an OAuth provider.
   * @param addSecretInParm if <code>true</code> add the access token secret as a parameter. Otherwise,
   *   add it as part of the header signature
   * @throws IOException if an error occurred reading or writing the HTTP request
   * @throws URISyntaxException if the request has a malformed URI.
   */
  @Deprecated
  public static String getAuthorizationHeader(HttpRequest request, String uri, String method, OAuthConsumerProperties consumerProp, 
                                              OAuthAccessToken accessToken, boolean addSecretInParm) 
      throws IOException, URISyntaxException {
    validateConsumer(consumerProp);
    validateAccessToken(accessToken);

    return getAuthorizationHeaderInternal(request, uri, method, consumerProp, null, accessToken.token, accessToken.secret, 
                                          addSecretInParm, null, null);
  }
  
  /**
   * Helper method that sets the oauth access token and secret values as cookies in the
   * HttpResponse headers.
   * This method requires a cookie path as input. It is defined as a uri path. To set the cookie
   * path for all paths that contain the same root as the original request, use the appropriate
   * cookie path based on the original request's target ID using the following method: <br><br>
   * 
   * <code>
   * // Get the HTTP request's context path (e.g. "/jazz"), and use it to define the cookie's path.
   * String cookiePath = UriUtil.getAppContext(URI.create(requestContext.getRequestLine().getUri()));
   * </code>
   * @param response
   *          http response object used to store cookies
   * @param token
   *          the access token and matching secret
   * @param tokenCookieName
   *          The name to use for the OAuth token cookie. If <code>null</code>, the default 
   *          JAF OAuth access token cookie name is used.
   * @param tokenSecretCookieName
   *          The name to use for the OAuth secret cookie. If <code>null</code>, the default 
   *          JAF OAuth access token secret cookie name is used.
   * @param includeSecure if <code>true</code> then mark the cookie as "secure"
   * @param cookiePath The uri path to the oauth cookie. Must start with "/". For example, to set the 
   *          cookie applicable to all URIs under the path of '/jazz', use the cookie path of <code>"/jazz"</code>.
   */
  public static void setAccessTokenAsCookies(HttpResponse response, OAuthAccessToken token, 
                                             String tokenCookieName, String tokenSecretCookieName, 
                                             String cookiePath, boolean includeSecure) {
    validateResponse(response);
    validateAccessToken(token);
    
    String key = tokenCookieName;
    if (key == null || key.length() == 0) {
      key = ACCESS_TOKEN_COOKIE_NAME;
    }
    // A null max-age is passed, so the cookie is not given a lifetime here.
    CookieUtil.setCookieHeader(response, key, token.token, cookiePath, null, includeSecure);
    
    key = tokenSecretCookieName;
    if (key == null || key.length() == 0) {
      key = ACCESS_TOKEN_SECRET_COOKIE_NAME;
    }
    CookieUtil.setCookieHeader(response, key, token.secret, cookiePath, null, includeSecure);
  }
  
  /**
   * Helper method that sets the oauth access token and secret values as cookies in the
   * HttpResponse headers, without the "secure" flag.
   * This method requires a cookie path as input. It is defined as a uri path. To set the cookie
   * path for all paths that contain the same root as the original request, use the appropriate
   * cookie path based on the original request's target ID using the following method: <br><br>
   * 
   * <code>
   * // Get the HTTP request's context path (e.g. "/jazz"), and use it to define the cookie's path.
   * String cookiePath = UriUtil.getAppContext(URI.create(requestContext.getRequestLine().getUri()));
   * </code>
   * @param response
   *          http response object used to store cookies
   * @param token
   *          the access token and matching secret
   * @param tokenCookieName
   *          The name to use for the OAuth token cookie. If <code>null</code>, the default 
   *          JAF OAuth access token cookie name is used.
   * @param tokenSecretCookieName
   *          The name to use for the OAuth secret cookie. If <code>null</code>, the default 
   *          JAF OAuth access token secret cookie name is used.
   * @param cookiePath The uri path to the oauth cookie. Must start with "/". For example, to set the 
   *          cookie applicable to all URIs under the path of '/jazz', use the cookie path of <code>"/jazz"</code>.
   */
  public static void setAccessTokenAsCookies(HttpResponse response, OAuthAccessToken token, 
                                             String tokenCookieName, String tokenSecretCookieName, 
                                             String cookiePath) {
    setAccessTokenAsCookies(response, token, tokenCookieName, tokenSecretCookieName, cookiePath, false);
  }
  
  /**
   * Helper method that sets the oauth access token and secret values as cookies in the
   * HttpResponse headers.
   * This method requires a cookie path as input. It is defined as a uri path. To set the cookie
   * path for all paths that contain the same root as the original request, use the appropriate
   * cookie path based on the original request's target ID using the following method: <br><br>
   * 
   * <code>
   * // Get the HTTP request's context path (e.g. "/jazz"), and use it to define the cookie's path.
   * String cookiePath = UriUtil.getAppContext(URI.create(requestContext.getRequestLine().getUri()));
   * </code>
   * @param response
   *          http servlet response object used to store cookies
   * @param token
   *          the access token and matching secret
   * @param tokenCookieName
   *          The name to use for the OAuth token cookie. If <code>null</code>, the default 
   *          JAF OAuth access token cookie name is used.
   * @param tokenSecretCookieName
   *          The name to use for the OAuth secret cookie. If <code>null</code>, the default 
   *          JAF OAuth access token secret cookie name is used.
   * @param includeSecure if <code>true</code> then mark the cookie as "secure"
   * @param cookiePath The uri path to the oauth cookie. Must start with "/". For example, to set the 
   *          cookie applicable to all URIs under the path of '/jazz', use the cookie path of <code>"/jazz"</code>.
   */
  public static void setAccessTokenAsCookies(HttpServletResponse response, OAuthAccessToken token, 
                                             String tokenCookieName, String tokenSecretCookieName, 
                                             String cookiePath, boolean includeSecure) {
    validateResponse(response);
    validateAccessToken(token);
    
    String key = tokenCookieName;
    if (key == null || key.length() == 0) {
      key = ACCESS_TOKEN_COOKIE_NAME;
    }
    CookieUtil.setCookieHeader(response, key, token.token, cookiePath, null, includeSecure);
    
    key = tokenSecretCookieName;
    if (key == null || key.length() == 0) {
      key = ACCESS_TOKEN_SECRET_COOKIE_NAME;
    }
    CookieUtil.setCookieHeader(response, key, token.secret, cookiePath, null, includeSecure);
  }

	/**
	 * Helper method that sets the oauth access token and secret values as cookies in the
	 * HttpServletResponse headers, without the "secure" flag.
	 * This method requires a cookie path as input. It is defined as a uri path. To set the cookie
	 * path for all paths that contain the same root as the original request, use the appropriate
	 * cookie path based on the original request's target ID using the following method: <br><br>
	 * 
	 * <code>
	 * // Get the servlet request's context path (e.g. "/jazz"), and use it to define the cookie's path.
	 * String cookiePath = UriUtil.getAppContext(URI.create(servletRequest.getRequestURL()));
	 * </code>
	 * @param response
	 *          http servlet response object used to store cookies
	 * @param token
	 *          the access token and matching secret
	 * @param tokenCookieName
	 *          The name to use for the OAuth token cookie. If <code>null</code>, the default 
	 *          JAF OAuth access token cookie name is used.
	 * @param tokenSecretCookieName
	 *          The name to use for the OAuth secret cookie. If <code>null</code>, the default 
	 *          JAF OAuth access token secret cookie name is used.
	 * @param cookiePath The uri path to the oauth cookie. Must start with "/". For example, to set the 
	 *          cookie applicable to all URIs under the path of '/jazz', use the cookie path of <code>"/jazz"</code>.
	 */
  public static void setAccessTokenAsCookies(HttpServletResponse response, OAuthAccessToken token, 
                                             String tokenCookieName, String tokenSecretCookieName, 
                                             String cookiePath) {
    setAccessTokenAsCookies(response, token, tokenCookieName, tokenSecretCookieName, cookiePath, false);
  }
  
  /**
   * Checks the response for OAuth errors and throws the matching exception.
   * @param response The HTTP response used to check for OAuth errors
   * @throws OAuthInvalidOrExpiredTokenException the send request may contain an invalid header, or a revoked token.
   * @throws OAuthBadRequestException if an invalid protocol, parameter, signature or tiemstamp is provided in the signed request.
   * @throws OAuthUnauthorizedException if the signed token, nonce, or consumer key is not accepted.
   * @throws IllegalArgumentException if <code>response</code> is <code>null</code>
   */
  public static void checkResponseForOAuthErrors(final HttpResponse response) throws OAuthRequestException {
    // Without a request or context, an invalid consumer key is reported with a null host and a
    // null key.
    checkResponseForOAuthErrorsInternal(response, null, null);
  }
  
  /**
   * Checks the response for OAuth errors and throws the matching exception.
   * @param response The HTTP response used to check for OAuth errors
   * @param context The HTTP context <b>used to first search</b> for the HTTP Request and HTTP Host objects.
   *               This request object should contain an OAuth consumer key within the OAuth authorization header. The host is used
   *               to get the consumer key.
   * @throws OAuthInvalidOrExpiredTokenException the send request may contain an invalid header, or a revoked token.
   * @throws OAuthBadRequestException if an invalid protocol, parameter, signature or tiemstamp is provided in the signed request.
   * @throws OAuthUnauthorizedException if the signed token, nonce, or consumer key is not accepted.
   * @throws IllegalArgumentException if <code>response</code> is <code>null</code>
   */
  static void checkResponseForOAuthErrors(final HttpResponse response, final HttpContext context) throws OAuthRequestException {
    // The context supplies the request and target host when there is no direct request.
    checkResponseForOAuthErrorsInternal(response, null, context);
  }

  /**
   * Checks the response for OAuth errors and throws the matching exception.
   * @param response The HTTP response used to check for OAuth errors
   * @param request The HTTP request <b>used to first search</b> for the HTTP Host objects. This HTTP request
   *               should contain an OAuth consumer key within the OAuth authorization header. 
   * @param context The optional HTTP context <b>used to first search</b> for the HTTP Request and HTTP Host objects.
   *               This request object should contain an OAuth consumer key within the OAuth authorization header. The host is used
   *               to get the consumer key.
   * @throws OAuthInvalidOrExpiredTokenException the send request may contain an invalid header, or a revoked token.
   * @throws OAuthBadRequestException if an invalid protocol, parameter, signature or tiemstamp is provided in the signed request.
   * @throws OAuthUnauthorizedException if the signed token, nonce, or consumer key is not accepted.
   * @throws IllegalArgumentException if <code>response</code> is <code>null</code>
   */
  private static void checkResponseForOAuthErrorsInternal(final HttpResponse response, final HttpRequest request, final HttpContext context) throws OAuthRequestException {
    validateResponse(response);
    // check for status code and oauth problem
    final int status = response.getStatusLine().getStatusCode();
    // Only 401 and 400 are examined. Any other status, or a problem name not listed, returns
    // without throwing, and the caller must then handle the response itself.
    switch (status) {
    case HttpStatus.SC_UNAUTHORIZED:
      // An empty string is returned when there is no oauth_problem, so the case-insensitive
      // comparisons never see null.
      String oauthProblem = getOAuthProblemString(response);
      if (oauthProblem.equalsIgnoreCase("invalid_consumer_key")) { //$NON-NLS-1$
        final String targetHost = getTargetHost(request, context);
        String consumerKey = getConsumerKey(request, context); // returns null is there is none
        if (consumerKey != null) {
          // The consumer key is shortened before it goes into the exception message.
          consumerKey = ellipsisString(consumerKey);
        }
        throw new OAuthInvalidConsumerKeyException(targetHost, consumerKey); 
      } else if (oauthProblem.equalsIgnoreCase("signature_invalid")) { //$NON-NLS-1$
        throw new OAuthInvalidSignatureException(); 
      } else if (oauthProblem.equalsIgnoreCase("invalid_expired_token")) { //$NON-NLS-1$
        throw new OAuthInvalidOrExpiredTokenException(); 
      } else if (oauthProblem.equalsIgnoreCase("invalid_used_nonce") || //$NON-NLS-1$
              oauthProblem.equalsIgnoreCase("token_not_authorized")) { //$NON-NLS-1$
        String buf = buildExceptionMessage(response);
        throw new OAuthUnauthorizedException(status, buf);
      }
      break;
    case HttpStatus.SC_BAD_REQUEST:
      oauthProblem = getOAuthProblemString(response);
      if (oauthProblem.equalsIgnoreCase("version_rejected") || oauthProblem.equalsIgnoreCase("parameter_absent") || oauthProblem.equalsIgnoreCase("parameter_rejected") || oauthProblem.equalsIgnoreCase("timestamp_refused") || oauthProblem.equalsIgnoreCase("signature_method_rejected")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        String buf = buildExceptionMessage(response);
        throw new OAuthBadRequestException(status, buf); 
      }
      break;
    }
  }
  
  /**
   * Checks the response for OAuth errors and throws the matching exception.
   *
   * @param response The HTTP response used to check for OAuth errors
   * @throws OAuthInvalidOrExpiredTokenException the send request may contain an invalid header, or a revoked token.
   * @throws OAuthInvalidSignatureException if the request's oauth signature is invalid (not use the same signature hash
   *                                         as the ones originally signed by the consumer)
   * @throws OAuthInvalidConsumerKeyException if the consumer key cannot be accepted because the provider cannot verify
   *                                          the request signature using the specified consumer 
   * @throws OAuthTokenRequestFailedException for all other error situations. Use this method
   *                                        if it is not important to caller that the OAuth exception
   *                                        describe the cause of the issue.
   * @throws IllegalArgumentException if the checkAuth response is <code>null</code>
   * @deprecated Use {@link #checkResponseForOAuthErrors(HttpResponse response)}
   */
  @Deprecated
  public static void checkUnauthorizedResponse(HttpResponse response) throws OAuthInvalidConsumerKeyException,
      OAuthInvalidSignatureException, OAuthInvalidOrExpiredTokenException, OAuthTokenRequestFailedException {

    validateResponse(response);
    // check for status code and oauth problem
    final int status = response.getStatusLine().getStatusCode();
    if (status != HttpStatus.SC_UNAUTHORIZED) {
      return;
    }
    final String oauthProblem = getOAuthProblemString(response);
    String msg = buildExceptionMessage(response);
    // A 401 without an oauth_problem returns quietly.
    if (oauthProblem.length() != 0) {
      if (oauthProblem.equalsIgnoreCase("invalid_consumer_key")) { //$NON-NLS-1$
        throw new OAuthInvalidConsumerKeyException(); 
      } else if (oauthProblem.equalsIgnoreCase("signature_invalid")) { //$NON-NLS-1$
        throw new OAuthInvalidSignatureException(); 
      } else if (oauthProblem.equalsIgnoreCase("invalid_expired_token")) { //$NON-NLS-1$
        throw new OAuthInvalidOrExpiredTokenException(); 
      } else {
        throw new OAuthTokenRequestFailedException(response.getStatusLine().getStatusCode(), msg);
      }
    }
  }

  /**
   * Strips the oauth_token and request_token_secret parameters from this URL, if they
   * exist.
   *
   * @param uri The source URI
   * @return Same URI, without <code>oauth_token</code> and <code>request_token_secret</code> parameters.
   * @throws URISyntaxException
   */
  public static URI stripOAuthParms(final URI uri) throws URISyntaxException {
    Map<String, String[]> queryParms = UriUtil.parseQueryParameters(uri.getRawQuery());
    // Both OAuth parameters are removed wherever they appear in the query. Other parameters are
    // kept in the order UriUtil produces them.
    String queryString = UriUtil.queryString(queryParms, new String[] {AUTHORIZED_REQUEST_TOKEN_PARAM_NAME, REQUEST_TOKEN_SECRET_PARAM_NAME});
    // An empty remaining query becomes null so that no trailing "?" is left. The multi-part URI
    // constructor quotes characters that are not legal in each component.
    URI newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), queryString.length() == 0 ? null : queryString, uri.getFragment());
    return newUri;
  }
  
  /*
   * Helper method that fetches oauth tokens from a given provider. This handles the case that all
   * tokens are requested in an Authorization header.
   */
  private static OAuthRequestToken getToken(
      HttpRequestBase requestBase, OAuthConsumerProperties consumerProp)
      throws JfsHttpException, IOException, URISyntaxException {
    HttpResponse response = null;
    HttpHost target = null;
    URI uri = requestBase.getURI();
    if (uri.isAbsolute()) {
      // For an absolute URL, the target host is given explicitly. A relative URL passes a null
      // target to the client.
      target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    }
    
    // Post the request
    String authHeaderValue = getAuthorizationHeaderInternal(
        requestBase,
        uri.toString(),
        requestBase.getMethod(),  
        consumerProp,
        null, null, null, false, null, null);
    // setHeader replaces any earlier Authorization header on this request.
    requestBase.setHeader("Authorization", authHeaderValue); //$NON-NLS-1$
    
    try {
      response = CLIENT.execute(target, requestBase);
      final int sc = response.getStatusLine().getStatusCode();
      // The body is read before the status check, so the error exceptions can be built while the
      // response is still readable.
      String responseString = EntityUtils.toString(response.getEntity());
      if (sc != HttpStatus.SC_OK) {
        if (sc == HttpStatus.SC_UNAUTHORIZED || sc == HttpStatus.SC_BAD_REQUEST) {
          // A 401 or 400 with a known problem throws its own exception; any other fails below.
          checkResponseForOAuthErrorsInternal(response, requestBase, null); // throws an exception with details
        }
        throw new OAuthTokenRequestFailedException(sc, buildExceptionMessage(response));
      }

      // Decode the form and read out the response values
      List<OAuth.Parameter> decodedForm = OAuth.decodeForm(responseString);
      // Tokens missing from the reply stay as empty strings instead of null.
      String token = EMPTY;
      String secret = EMPTY;
      for (OAuth.Parameter param : decodedForm) {
        if (param.getKey().equals(OAuth.OAUTH_TOKEN)) {
          token = param.getValue();
        } else if (param.getKey().equals(OAuth.OAUTH_TOKEN_SECRET)) {
          secret = param.getValue();
        }
      }

      OAuthRequestToken tokenResponse = new OAuthRequestToken(token, secret);
      return tokenResponse;
    } finally {
      // The response is always released, including when the execute call or the error checks
      // throw.
      HttpResponseUtil.finalize(response);
    }
  }

  /*
   * Helper method that exchanges a request token for an access token at a given provider.
   * The request token and verifier are sent in an Authorization header.
   */
  private static OAuthRequestToken getAccessToken(OAuthProviderProperties provider,
      OAuthConsumerProperties consumerProp, OAuthRequestToken requestToken) throws JfsHttpException, 
      IOException, URISyntaxException {
    HttpRequestBase request = new HttpPost(provider.accessTokenURL);
    HttpResponse response = null;
    HttpHost target = null;
    URI uri = request.getURI();
    if (uri.isAbsolute()) {
      target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    }
    
    // Post the request
    String authHeaderValue = getAuthorizationHeaderInternal(
        request,
        uri.toString(),
        request.getMethod(),
        consumerProp, 
        requestToken.token, 
        null, requestToken.secret, 
        false, null, requestToken.verifier);
    request.setHeader("Authorization", authHeaderValue); //$NON-NLS-1$
    
    try {
      response = CLIENT.execute(target, request);
      final int sc = response.getStatusLine().getStatusCode();
      String responseString = EntityUtils.toString(response.getEntity());
      if (sc != HttpStatus.SC_OK) {
        if (sc == HttpStatus.SC_UNAUTHORIZED || sc == HttpStatus.SC_BAD_REQUEST) {
          checkResponseForOAuthErrorsInternal(response, request, null); // throws an exception with details
        }
        throw new OAuthTokenRequestFailedException(sc, buildExceptionMessage(response));
      }
      // Decode the form and read out the response values
      List<OAuth.Parameter> decodedForm = OAuth.decodeForm(responseString);
      String token = EMPTY;
      String secret = EMPTY;
      for (OAuth.Parameter param : decodedForm) {
        if (param.getKey().equals(OAuth.OAUTH_TOKEN)) {
          token = param.getValue();
        } else if (param.getKey().equals(OAuth.OAUTH_TOKEN_SECRET)) {
          secret = param.getValue();
        }
      }
  
      // The version of the original request token is carried over to the access token.
      OAuthRequestToken tokenResponse = new OAuthRequestToken(token, secret, requestToken.version);
      return tokenResponse;
    } finally {
      // The response is always released, including when the execute call or the error checks
      // throw.
      HttpResponseUtil.finalize(response);
    }
  }

  /*
   * Helper method that fetches oauth request tokens from a given provider.
   * This handles the case that callback and verifier parms are requested in 
   * an Authorization header.
   */
  private static OAuthRequestToken getRequestToken(OAuthProviderProperties provider,
      OAuthConsumerProperties consumerProp, String callbackUrl) 
          throws OAuthRequestException, IOException, URISyntaxException {
    HttpRequestBase request = new HttpPost(provider.requestTokenURL);
    HttpResponse response = null;
    HttpHost target = null;
    URI uri = request.getURI();
    if (uri.isAbsolute()) {
      target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    }
    
    if (callbackUrl == null || callbackUrl.trim().length() == 0) {
      // "oob" is sent when no callback is given, so the request always carries an oauth_callback
      // parameter. For example, a blank string of spaces is treated the same as null.
      callbackUrl = "oob"; //$NON-NLS-1$
    }
    // Post the request
    String authHeaderValue = getAuthorizationHeaderInternal(
        request, 
        uri.toString(),
        request.getMethod(),
        consumerProp, 
        null, null, null, false, 
        callbackUrl, null);
    request.setHeader("Authorization", authHeaderValue); //$NON-NLS-1$
    
    //Response is OAuth 1.0 until callback confirmed
    //is found in response
    OAuthVersion version = OAuthVersion.OAuth10;
    try {
      response = CLIENT.execute(target, request);
      final int sc = response.getStatusLine().getStatusCode();
      String responseString = EntityUtils.toString(response.getEntity());
      if (sc != HttpStatus.SC_OK) {
        if (sc == HttpStatus.SC_UNAUTHORIZED || sc == HttpStatus.SC_BAD_REQUEST) {
          checkResponseForOAuthErrorsInternal(response, request, null); // throws an exception with details
        }
        throw new OAuthTokenRequestFailedException(sc, buildExceptionMessage(response));
      }
      // Decode the form and read out the response values
      List<OAuth.Parameter> decodedForm = OAuth.decodeForm(responseString);
      String token = EMPTY;
      String secret = EMPTY;
      for (OAuth.Parameter param : decodedForm) {
        if (param.getKey().equals(OAuth.OAUTH_TOKEN)) {
          token = param.getValue();
        } else if (param.getKey().equals(OAuth.OAUTH_TOKEN_SECRET)) {
          secret = param.getValue();
        } else if (param.getKey().equals(OAUTH_CALLBACK_CONFIRMED)) {
          // The provider confirming the callback is the only sign of OAuth 1.0a. The value of the
          // parameter is not checked, only that it is present. Without it the token stays marked
          // OAuth10, and buildAuthorizationRedirectURL then puts the callback into the
          // authorization URL itself.
          version = OAuthVersion.OAuth10a;
        }
      }
  
      OAuthRequestToken tokenResponse = new OAuthRequestToken(token, secret, version);
      return tokenResponse;
    } finally {
      // The response is always released, including when the execute call or the error checks
      // throw.
      HttpResponseUtil.finalize(response);
    }
  }
  
  /*
   * Generates an oauth authorization request header string given the parameters.
   * @param httpRequestMessage The actual HTTP request message, if generating an authorization
   *  header for a in-transit request. May be null
   */
  private static String getAuthorizationHeaderInternal(HttpRequest httpRequestMessage, 
      String url,
      String method, 
      OAuthConsumerProperties consumerProps, 
      String requestToken, 
      String accessToken, 
      String tokenSecret,
      boolean addSecretAsParm,
      String callbackUrl,
      String verifier) 
      throws IOException, URISyntaxException {
    validateConsumer(consumerProps);

    try {
      List<OAuth.Parameter> parameters = new ArrayList<OAuth.Parameter>();
      // The request token goes in as oauth_token only when there is no access token. When both are
      // present, the accessor's accessToken field supplies the token value instead.
      if (accessToken == null && requestToken != null) {
        parameters.add(new OAuth.Parameter(OAuth.OAUTH_TOKEN, requestToken));
      }
      // The token secret goes out as a plain parameter only when this is requested and both access
      // token and secret are set. Otherwise the secret is used only as part of the signing key.
      if (accessToken != null && tokenSecret != null && addSecretAsParm) {
        parameters.add(new OAuth.Parameter(OAuth.OAUTH_TOKEN_SECRET, tokenSecret));
      }

      if (callbackUrl != null) {
        parameters.add(new OAuth.Parameter(OAUTH_CALLBACK, callbackUrl));
      }
      if (verifier != null) {
        parameters.add(new OAuth.Parameter(OAUTH_VERIFIER, verifier));
      }

      // When the system property is "true", the PLAINTEXT signature method is requested for every
      // header built here. The static initializer logs a warning about this once, when the class
      // loads.
      if (Boolean.valueOf(System.getProperty(PLAINTEXT_SIGNATURE_ENABLED, "false"))) {
        parameters.add(new OAuth.Parameter(OAuth.OAUTH_SIGNATURE_METHOD, "PLAINTEXT"));
      }
      // Ensures a unique nonce each time, with low chance of reuse
      parameters.add(new OAuth.Parameter(OAuth.OAUTH_NONCE, String
          .valueOf(System.nanoTime() + randomNumberGenerator.nextLong())));

      // If this is a POST message, ensure that any body parameters are included
      // in the signature of the oauth Authorization header
      if (method.equals("POST") && httpRequestMessage != null //$NON-NLS-1$
          && httpRequestMessage instanceof HttpEntityEnclosingRequest) {
        // Only a form encoded body ("Content-Type: application/x-www-form-urlencoded")
        // contributes its parameters to the signature. The body is buffered so that it
        // can still be sent after being read here.
        final Header[] contentTypeHeaders = HttpParseUtil.getContentType(httpRequestMessage);
        for (Header header : contentTypeHeaders) {
          final String headerValue = header.getValue().toLowerCase();
          if (OAuth.isFormEncoded(headerValue)) {
            final HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) httpRequestMessage;
            final HttpEntity orignalEntity = enclosingRequest.getEntity();
            if (orignalEntity != null) {
              // The entity is read here to collect the form parameters. Wrapping it in a
              // BufferedHttpEntity and setting it back on the request keeps the body readable when
              // the request is sent. Without that, a one-shot stream would already be used up.
              final BufferedHttpEntity entity = new BufferedHttpEntity(orignalEntity);
              final String content = EntityUtils.toString(entity);
              parameters.addAll(OAuth.decodeForm(content));
              enclosingRequest.setEntity(entity);
            }
            // Only the first form-encoded Content-Type header adds its parameters. Adding them
            // again from a second header would put each body parameter into the signature twice.
            break;
          }
        }
      }

      final OAuthConsumer consumer = new OAuthConsumer(null, consumerProps.consumerKey,
          consumerProps.consumerSecret, null);
      final OAuthAccessor accessor = new OAuthAccessor(consumer);
      // The accessor holds the tokens and the secret that the library uses when signing. A null
      // field means that role is absent. For the request-token call, all three fields are null.
      accessor.requestToken = requestToken;
      accessor.accessToken = accessToken;
      accessor.tokenSecret = tokenSecret;
      final OAuthMessage message = accessor.newRequestMessage(method, url, parameters);
      // Passing null as the realm makes the header start with "OAuth" and hold no realm attribute.
      // The signature, consumer key, token and timestamp are added by the net.oauth library.
      return message.getAuthorizationHeader(null);
    } catch (OAuthException ex) {
      // Only OAuthException is converted here, and just its message is kept in the IOException.
      // IOException and URISyntaxException pass through unchanged.
      throw new IOException(new StringBuilder("Exception building OAuth Authorization Header.")
          .append(ex.getMessage()).toString());
    }
  }


  /*
   * Helper method that fetches a cookie value. If no such cookie exists, then ""
   * is returned.
   */
  private static String getCookie(HttpRequest request, String key) {
    validateRequest(request);

    // A null or empty cookie name gives "" rather than a lookup.
    if (key == null || key.equals(EMPTY)) {
      return EMPTY;
    }

    String cookieValue= CookieUtil.getCookieValue(request, key);
    if (cookieValue == null) {
      return EMPTY;
    }
    else {
     return cookieValue;
    }
  }

  /*
   * Helper method that throws an IllegalArgument Exception if the given
   * OAuthRequestToken is null or invalid.
   */
  private static void validateRequestToken(OAuthRequestToken token) {
    // Empty token or secret strings are accepted. Only null is rejected.
    if (token == null) {
      throw new IllegalArgumentException("OAuthRequestToken must not be null"); //$NON-NLS-1$
    } else if (token.token == null) {
      throw new IllegalArgumentException("OAuthRequestToken.token must not be null"); //$NON-NLS-1$
    } else if (token.secret == null) {
      throw new IllegalArgumentException("OAuthRequestToken.secret must not be null"); //$NON-NLS-1$
    }
  }

  /*
   * Helper method that throws an IllegalArgument Exception if the given
   * OAuthAccessToken is null or invalid.
   */
  private static void validateAccessToken(OAuthAccessToken token) {
    if (token == null) {
      throw new IllegalArgumentException("OAuthAccessToken token must not be null"); //$NON-NLS-1$
    } else if (token.token == null) {
      throw new IllegalArgumentException("OAuthAccessToken.token must not be null"); //$NON-NLS-1$
    } else if (token.secret == null) {
      throw new IllegalArgumentException("OAuthAccessToken.secret must not be null"); //$NON-NLS-1$
    }
  }

  /*
   * Helper method that throws an IllegalArgument Exception if the given
   * OAuthProviderInstance is null or invalid.
   */
  private static void validateProvider(OAuthProviderProperties provider) {
    if (provider == null) {
      throw new IllegalArgumentException("OAuthProviderProperties must not be null"); //$NON-NLS-1$
    } else if (provider.requestTokenURL == null || provider.requestTokenURL.equals(EMPTY)) {
      throw new IllegalArgumentException("OAuthProviderProperties.requestTokenURL must not be null or empty"); //$NON-NLS-1$
    } else if (provider.accessTokenURL == null || provider.accessTokenURL.equals(EMPTY)) {
      throw new IllegalArgumentException("OAuthProviderProperties.accessTokenURL must not be null or empty"); //$NON-NLS-1$
    } else if (provider.userAuthorizationURL == null || provider.userAuthorizationURL.equals(EMPTY)) {
      throw new IllegalArgumentException(
          "OAuthProviderProperties.userAuthorizationURL must not be null or empty"); //$NON-NLS-1$
    }
  }

  /*
   * Helper method that throws an IllegalArgument Exception if the given
   * OAuthConsumerInstance is null or invalid.
   */
  private static void validateConsumer(OAuthConsumerProperties consumer) {
    if (consumer == null) {
      throw new IllegalArgumentException("OAuthConsumerProperties must not be null"); //$NON-NLS-1$
    } else if (consumer.consumerKey == null) {
      throw new IllegalArgumentException("OAuthConsumerProperties.consumerKey must not be null"); //$NON-NLS-1$
    } else if (consumer.consumerSecret == null) {
      throw new IllegalArgumentException("OAuthConsumerProperties.consumerSecret must not be null"); //$NON-NLS-1$
    }
  }

  /*
   * Helper method that throws an IllegalArgumentException if the given HttpRequest
   * is null
   */
  private static void validateRequest(HttpRequest request) {
    if (request == null) {
      throw new IllegalArgumentException("HttpRequest must not be null"); //$NON-NLS-1$
    }
  }

  /*
   * Helper method that throws an IllegalArgumentException if the given HttpResponse
   * is null
   */
  private static void validateResponse(HttpResponse response) {
    if (response == null) {
      throw new IllegalArgumentException("HttpResponse must not be null"); //$NON-NLS-1$
    }
  }
  /**
   * Helper method that throws an <code>IllegalArgumentException</code> if the given {@link HttpServletResponse} is <code>null</code>
   */
  private static void validateResponse(HttpServletResponse response) {
    if (response == null) {
      throw new IllegalArgumentException("HttpServletResponse must not be null"); //$NON-NLS-1$
    }
  }

  /*
   * Returns the value of the oauth_problem in a HttpResponse if the WWW-Authenticate
   * header contained it. Else, returns an empty string.
   */
  private static String getOAuthProblemString(final HttpResponse response) {
    return getOAuthStringFromHttpMessage(response, "WWW-Authenticate", "oauth_problem"); //$NON-NLS-1$ //$NON-NLS-2$
  }
    
  /**
   * @param message HTTP message containing the headers
   * @param headerName The name of the header. Correct header values would search for "WWW-Authenticate" or "Authorization"
   * @param key The key containing the returned value.
   * @return value of the provided key in the specified header. Empty string if not found
   */
  private static String getOAuthStringFromHttpMessage(final HttpMessage message, final String headerName, final String key) {
    final Header[] authHeaders = message.getHeaders(headerName);
    for (Header authHeader : authHeaders) {
      final HeaderElement[] authHeaderElements = authHeader.getElements();
      for (HeaderElement element : authHeaderElements) {
        final String name = element.getName();
        // Element names are compared with exact case. An element that is not found gives the empty
        // string.
        if (name.equals(key)) {
          return element.getValue();
        }
      }
    }
    return EMPTY;
  }
  
  /**
   * @return A consumerKey from the HTTP request or context
   */
  private static String getConsumerKey(final HttpRequest request, final HttpContext context) {
    String consumerKey = null;
    HttpRequest theRequest = request;
    // The context is consulted only when no request was passed in directly.
    if (theRequest == null && context != null) {
      // ExecutionContext.HTTP_REQUEST is the attribute under which HttpClient stores the request
      // it sent.
      final Object attribute = context.getAttribute(ExecutionContext.HTTP_REQUEST);
      if (attribute instanceof HttpRequest) {
        theRequest = (HttpRequest) attribute;
      }
    }
    
    if (theRequest != null) {
      consumerKey = getOAuthStringFromHttpMessage(theRequest, "Authorization", "oauth_consumer_key"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return consumerKey;
  }
  
  /**
   * @return A target host URI string representation from the HTTP request or context
   */
  private static String getTargetHost(final HttpRequest request, final HttpContext context) {
    String targetHost = null;
    if (request != null) {
      try {
        URI uri = new URI(request.getRequestLine().getUri());
        targetHost = new StringBuilder(String.valueOf(uri.getScheme())).append("://").append(uri.getHost()).append(":").append(uri.getPort()).toString();
      } catch (URISyntaxException e) {
        // Nothing to do here. We'll try sending the context's host
      }
    }
    if (targetHost == null && context != null) {
      // ExecutionContext.HTTP_TARGET_HOST is the attribute under which HttpClient stores the
      // target host.
      final Object attribute = context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
      if (attribute instanceof HttpHost) {
        targetHost = attribute.toString();
      }
    }
    return targetHost;
  }
  
  /**
   * Used to replace the middle characters of an OAuth string with ellipsis (...). This allows
   * more secure display of OAuth values.
   */
  private static String ellipsisString(String str) {
    final int len = str.length();
    // Values of 2 characters or fewer are returned unchanged, since there is no middle part to
    // hide.
    if (len <= 2) {
      return str;
    }
    // Set the ellipsis index to min(len/2, 3) so that we don't display too many characters.
    // At the most, 6 characters of the value will be displayed.
    final int dispLen = Math.min(len/2, 3); 
    str = new StringBuilder(str.substring(0, dispLen)).append("...").append(str.substring(len-dispLen)).toString();
    return str;
  }

  /*
   * Helper method that constructs an exception message while adding the
   * status line and pretty printed response headers.
   */
  private static String buildExceptionMessage(HttpResponse response) {
    // For example: "\nHTTP/1.1 401 Unauthorized\nWWW-Authenticate:OAuth ...\n".
    StringBuilder result = new StringBuilder(EMPTY);
    result.append("\n");
    result.append(response.getStatusLine().toString());
    result.append("\n");
    result.append(prettyPrintResponseHeaders(response));
    return result.toString();
  }

  /*
   * Helper method that pretty prints a response's headers for debugging
   * purposes.
   */
  private static String prettyPrintResponseHeaders(HttpResponse response) {
    StringBuilder result = new StringBuilder(EMPTY);
    // A null response gives an empty string instead of throwing.
    if (response != null) {
      for (Header header : response.getAllHeaders()) {
        result.append(header.getName());
        result.append(":"); //$NON-NLS-1$
        result.append(header.getValue());
        result.append("\n");
      }
    }
    return result.toString();
  }
  
  private static void debug(String message, Object... args) {
    if (message == null) {
      return;
    }
    // The check runs before formatting, so the String.format cost is paid only when this level is
    // enabled.
    if (logger.isDebugEnabled()) {
      if (args == null || args.length == 0) {
        logger.debug(message);
      } else {
        logger.debug(String.format(message, args));
      }
    }
  }
  
  private static void info(String message, Object... args) {
    if (message == null) {
      return;
    }
    if (logger.isInfoEnabled()) {
      if (args == null || args.length == 0) {
        logger.info(message);
      } else {
        logger.info(String.format(message, args));
      }
    }
  }
    
  private static void warn(String message, Object... args) {
    if (message == null) {
      return;
    }
    if (logger.isWarnEnabled()) {
      if (args == null || args.length == 0) {
        logger.warn(message);
      } else {
        logger.warn(String.format(message, args));
      }
    }
  }
  
  private static void error(String message, Object... args) {
    if (message == null) {
      return;
    }
    if (logger.isErrorEnabled()) {
      if (args == null || args.length == 0) {
        logger.error(message);
      } else {
        logger.error(String.format(message, args));
      }
    }
  }
  
  static {
    // The SecureRandom is created once for the class and used for every nonce. It is asked for 8
    // bytes once, and those bytes are then dropped. Any seeding happens as a side effect of that
    // first use.
    byte[] bytes = new byte[8];
    randomNumberGenerator = new SecureRandom();
    randomNumberGenerator.nextBytes(bytes);
    bytes = null;
    // Read once when the class loads, only to log the warning. The signing code reads the property
    // again on every call.
    if (Boolean.valueOf(System.getProperty(PLAINTEXT_SIGNATURE_ENABLED, "false"))) {
      logger.warn("OAuthHelper is signing all OAuth requests using PLAINTEXT signature method. "
        + "It is recommended that you disable PLAINTEXT signing. "
        + "To do so, remove the system property -D" + PLAINTEXT_SIGNATURE_ENABLED + " or set it to false");
    }
  }
  
  /**
   * These are parameter names in the checkAuth service reply. OAUTH_SECRET_PARM differs from the
   * protocol name oauth_token_secret.
   */
  private static final String AUTH_PARM = "authenticated"; 
  private static final String AUTH_CHALLENGE_PARM = "auth_challenge_header"; 
  private static final String USER_PRINCIPAL_PARM = "user_principal"; 
  private static final String USER_ROLES_PARM = "user_roles"; 
  private static final String OAUTH_TOKEN_PARM = "oauth_token"; 
  private static final String OAUTH_SECRET_PARM = "oauth_secret"; 
  private static final String OAUTH_CALLBACK = "oauth_callback"; 
  private static final String OAUTH_CALLBACK_CONFIRMED = "oauth_callback_confirmed"; 
  private static final String OAUTH_VERIFIER = "oauth_verifier"; 

  private static final String DISABLE_SECURE_MODE_FOR_COOKIES = "com.ibm.team.jfs.app.oauth.OAuthHelper.disableSecureCookies"; //$NON-NLS-1$

  /**
   * Returns whether the <code>Secure</code> flag is used for the cookies set during the OAuth handshake.
   * This is <code>true</code> unless the system property
   * <code>com.ibm.team.jfs.app.oauth.OAuthHelper.disableSecureCookies</code> is set to <code>true</code>.
   */
  @Deprecated
  public static boolean shouldUseSecureModeForCookies() {
    // Only the value "true", ignoring case, turns the Secure flag off. An unset property or any
    // other value keeps it on.
    final boolean disabled = Boolean.valueOf(System.getProperty(DISABLE_SECURE_MODE_FOR_COOKIES, "false")); //$NON-NLS-1$
    return !disabled;
  }

  /**
   * Value object representation of an authenticated OAuth principal, with its access token, token secret
   * and roles.
   * @see #getPrincipalFromRequest(HttpRequest, HttpHost, String)
   * @see #getPrincipalFromServletRequest(HttpServletRequest, String, String)
   */
  public static class OAuthPrincipal {
    /**
     * All fields are final and set once in the constructor. The array returned by getRoles is the
     * internal one, not a copy.
     */
    private final String _userToken;
    private final String _tokenSecret;
    private final String _principal;
    private final String[] _roles;
    
    /**
     * @return The OAuth access token
     */
    public String getAccessToken() {
      return _userToken;
    }
    
    /**
     * @return The OAuth access token secret
     */
    public String getTokenSecret() {
      return _tokenSecret;
    }
    
    /**
     * @return The authenticated principal
     */
    public String getName() {
      return _principal;
    }
    
/**
     * @return The array of roles for an authenticated principal
     */
    public String[] getRoles() {
      return _roles;
    }
    
    /**
     * Create an general-purpose instance. For methods returning null values, set an empty string as the input value.
     */
    OAuthPrincipal(final String token, final String secret, final String principal, final String roleStr) {
      if (token == null) {
        throw new IllegalArgumentException("token must not be null");
      }
      if (secret == null) {
        throw new IllegalArgumentException("secret must not be null");
      }
      if (principal == null) {
        throw new IllegalArgumentException("principal must not be null");
      }
      
      _userToken = token;
      _tokenSecret = secret;
      _principal = principal;
      Set<String> roles = new HashSet<String>(5);
      if (roleStr != null) {
        // Roles are split on commas only, and duplicates are removed by the set. Their order is
        // not kept. Surrounding spaces are kept, so "a, b" gives "a" and " b".
        final StringTokenizer tokenizer = new StringTokenizer(roleStr, ",");
        while (tokenizer.hasMoreElements()) {
          roles.add(tokenizer.nextToken());
        }
      }
      // A null or empty role string gives an empty array, never null.
      _roles = roles.toArray(new String[roles.size()]);
    }
  }
  
  public static String getAuthorizedRequestTokenQueryString(String uri) {
    String retVal = null;
    if (uri != null) {
        uri = UriUtil.decode(uri);
      // The whole URI is decoded before parsing. An encoded "&" or "=" inside a value therefore
      // splits it into a separate parameter.
      Map<String, String[]> queryParms = UriUtil.parseQueryParameters(uri);
      final String[] tokenValue  = queryParms.get(AUTHORIZED_REQUEST_TOKEN_PARAM_NAME);
      final String[] secretValue = queryParms.get(REQUEST_TOKEN_SECRET_PARAM_NAME);
      // Both parameters must be present. Only the first value of each is used, and they are
      // written back without re-encoding. For example, "oauth_token=t&request_token_secret=s".
      if (tokenValue != null && secretValue != null) {
        retVal = String.format("%s=%s&%s=%s", 
                               AUTHORIZED_REQUEST_TOKEN_PARAM_NAME,  tokenValue[0],
                               REQUEST_TOKEN_SECRET_PARAM_NAME, secretValue[0]);
      }
    }
    return retVal;
  }
}
