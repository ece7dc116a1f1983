/*
 * Decides how each servlet request is authenticated and returns a runnable that later performs the
 * actual service call, or a marker meaning the response was already written. The order matters. If
 * any required registry service is missing, every request is run as an administrator. Otherwise a
 * request signed with a locally registered consumer key goes to the OAuth handler. Everything else
 * has its identity resolved through the discovery service, using consumer properties taken from
 * the friend entry for the configured server. A failed resolution becomes an auth challenge for
 * protected paths or an anonymous pass-through for others. A success becomes a runnable that fills
 * the auth context, may set a token cookie, and calls the service with a request that carries the
 * user's id and roles. The OAuth provider and consumer properties are cached in static fields
 * shared by every instance and guarded by one lock.
 */
package com.ibm.team.repository.service.internal.compatibility.auth;

import com.ibm.team.jfs.app.auth.AuthenticationException;
import com.ibm.team.jfs.app.auth.Identity;
import com.ibm.team.jfs.app.auth.IdentityHelper;
import com.ibm.team.jfs.app.auth.JAuthUtil;
import com.ibm.team.jfs.app.auth.JazzTokenCookie;
import com.ibm.team.jfs.app.auth.OAuthEndPoints;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.servlet.util.RequestStringAdapter;
import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.provision.AuthHelper;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.auth.OAuthUtil;
import com.ibm.team.repository.service.internal.AuthContext;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.auth.TeamServletUtil;
import com.ibm.team.repository.service.internal.compatibility.auth.nls.Messages;
import com.ibm.team.repository.service.internal.identity.DelegatedHttpRequest;
import com.ibm.team.repository.service.internal.identity.UserIdentity;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthConsumerRegistrationService;
import com.ibm.team.repository.service.internal.oauth.IOAuthHandler;
import com.ibm.team.repository.service.internal.util.IRequestHandler;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelegatedAuthHandler extends AbstractService implements IDelegatedAuthHandler {

    /**
     * Returns HANDLED when this method has already written an error or challenge to the response;
     * otherwise it returns a runnable whose run does the service call, so the caller must still
     * invoke it.
     */
    @SuppressWarnings("nls")
    public IAuthRequestHandlerRunnable handleRequest(final HttpServletRequest request,
                                                     final HttpServletResponse response,
                                                     final IRequestHandler        servletHandler)
            throws ServletException, IOException {
        try {
            _logger.traceEnter("handleRequest");
            _logger.debug( "Value of incoming request: %s",
                           RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()));

            // Checked first because every later step uses these registry services; a non-null
            // runnable means at least one is missing.
            IAuthRequestHandlerRunnable runnable = getUnconfiguredServerAuthRequestHandler(request, response, servletHandler);
            if (runnable != null) {
                _logger.debug( "No configured authRequestHandler");
                return runnable;
            }

            // Only keys this server has registered are routed to the local OAuth handler; unknown
            // keys fall through to identity discovery below.
            String consumerKey = OAuthUtil.getConsumerKeyFromRequest(request) ;
            if (consumerKey != null) {
                try {
                    if (getOauthConsumerService().isRegisteredConsumer(consumerKey)) {
                        IOAuthHandler oauthHandler = getOauthHandlerService();
                        // The handler is looked up from the registry again, so it is null-checked
                        // even though the unconfigured-server check tested it earlier.
                        if (oauthHandler == null) {
                            servletHandler.handleException(request, response,
                                                           HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                           NLS.bind(Messages.getClientString("DelegatedAuthHandler.2"),
                                                                    consumerKey, IOAuthHandler.class.getName()),
                                                           null,
                                                           true);
                            return IAuthRequestHandlerRunnable.HANDLED;
                        }
                        _logger.debug( "Handling a request signed with a local consumer key");
                        return oauthHandler.handleRequest(request, response, servletHandler);
                    }
                } catch (TeamRepositoryException e) {
                    // A failed registration lookup ends the request with status 500 instead of
                    // falling through to identity discovery.
                    servletHandler.handleException(request, response,
                                                   HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                   NLS.bind("Unable to determine if \"{0}\" is an local consumer key", consumerKey),
                                                   e,
                                                   false);
                    _logger.debug( "Handling TeamRepository exception raised by oauthHandler");
                    return IAuthRequestHandlerRunnable.HANDLED;
                }
            }

            // All later identity work and the final service call use this wrapper, while the path
            // is read from the original request below.
            final HttpServletRequest wrappedRequest = IdentityHelper.wrapRequestForIdentity(request);

            final Identity identityFromRequest;
            try {
                // getConsumer and getDiscoveryUri run here, so a missing friend entry raises an
                // IOException that goes to the IOException branch below.
                identityFromRequest = IdentityHelper.getIdentityFromRequest(wrappedRequest,
                                                                            getConsumer(),
                                                                            getDiscoveryUri());
                _logger.debug( "Identity retrieved from request: %s", identityFromRequest);
            } catch (AuthenticationException ex) {
                _logger.debug( "The identity information associated to the request caused an AuthenticationException: %s", ex);

                if ( TeamServletUtil.requiresAuthentication(wrappedRequest) ) {
                    _logger.debug( "authentication required");

                    // With no Authorization header the client has not tried to authenticate, so
                    // the OAuth flow is started. With one present, its credentials were rejected,
                    // so the exception's challenge is returned with status 401.
                    if (wrappedRequest.getHeader("Authorization") == null) {
                        // request authorization
                        _logger.debug( "no %s header so requesting OAuth authorization", "Authorization");
                        requestOAuthAuthorization(wrappedRequest, response);
                    } else {
                        _logger.debug( "found %s header. setting status to %s with the header name %s with value %s",
                                       "Authorization",
                                       HttpServletResponse.SC_UNAUTHORIZED, "WWW-Authenticate", ex.getAuthChallenge());
                        response.setHeader("WWW-Authenticate", ex.getAuthChallenge());
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                    return IAuthRequestHandlerRunnable.HANDLED;
                } else {
                    _logger.debug( "Authentication not required - returning an anonymous auth handler");
                    // Unprotected paths are still served, but without an identity attached.
                    return getRawRequestHandler(servletHandler, wrappedRequest, response);
                }
            } catch (IOException ex) {
                // An I/O failure is fatal only for protected paths; other paths are served
                // anonymously.
                if (TeamServletUtil.requiresAuthentication(wrappedRequest)) {
                    // Request requires authentication, so re-throw this exception.
                    _logger.debug( "Exception \"%s\" raised during identity discovery - rethrowing." +
                                   " Message: %s",
                                   ex.getClass().getSimpleName(), ex.getMessage());
                    throw ex;
                } else {
                    _logger.debug( "Because the specified request does not require authentication, the following exception " +
                                   "from IdentityHelper is ignored");
                    _logger.debug( "Exception \"%s\" raised during identity discovery: %s",
                                   ex.getClass().getSimpleName(), ex.getMessage());
                    return getRawRequestHandler(servletHandler, wrappedRequest, response);
                }
            }

            _logger.debug( "resending request with retrieved identity");
            // Captured now because the runnable may run after this method has returned.
            final String serviceRequest = request.getPathInfo();
            return new IAuthRequestHandlerRunnable() {
                @SuppressWarnings("synthetic-access")
                public boolean run() throws IOException, ServletException {
                    boolean restoreXSRFValue = false;
                    Boolean oldValue = null;
                    // Signed OAuth or JAuth requests switch off the CSRF header check for this
                    // call only; the previous value is kept so the finally block can restore it.
                    if (OAuthUtil.hasOAuthAuthorization(wrappedRequest) ||
                        JAuthUtil.isJAuthAuthorization(wrappedRequest) ){
                        // the security header checking is turned off when OAuth or JAuth
                        // Authorization headers are present.
                        oldValue = SecurityHelper.setCouldBeSCRFAttack(false); // turn off security header checking
                        restoreXSRFValue = true;
                    }
                    // populate the auth context with the information from the identity.
                    try {
                        _logger.traceEnter( "run");

                        // Copies token, secret and client id from the identity into the current
                        // context; the app secret is cleared rather than left from an earlier
                        // value.
                        AuthContext context = AuthContext.getCurrent();
                        context.setAuthType(identityFromRequest.getAuthType());
                        context.setToken(identityFromRequest.getAuthToken());
                        context.setSecret(identityFromRequest.getAuthSecret());
                        context.setAppToken(identityFromRequest.getClientId());
                        context.setAppSecret(null);

                        if (   (serviceRequest == null ||
                                !serviceRequest.equals("/service/com.ibm.team.repository.service.internal.ILogoutRestService")) 
                            && identityFromRequest.getAuthToken().trim().length() > 0) {
                            //only set the cookie if we got a token
                            //and make sure a log-out request doesn't re-issue the same cookie
                            JazzTokenCookie cookie = new JazzTokenCookie(identityFromRequest.getAuthToken(),
                                                                         identityFromRequest.getAuthSecret(),
                                                                         identityFromRequest.getExpiration());
                            // Added before the service runs, so the header is set before the
                            // service can commit the response.
                            setCookieHeader(cookie, wrappedRequest, response);
                        }
                        UserIdentity userIdentity = new UserIdentity(identityFromRequest.getUserId(),
                                                                     identityFromRequest.getRoles());
                        // The service sees a wrapper that carries the resolved user id and roles.
                        servletHandler.service(new DelegatedHttpRequest(wrappedRequest, userIdentity),
                                               response);
                    } finally {
                        // Cleared even when the service throws, so later work does not see this
                        // request's token or secret.
                        AuthContext.setCurrent(null);
                        if (restoreXSRFValue) {
                            SecurityHelper.setCouldBeSCRFAttack(oldValue);
                        }
                        _logger.traceLeave( "run");
                    }

                    return true;
                }
            };
        } finally {
            _logger.traceLeave( "handleRequest");
        }
    }

    /**
     * Pass-through used for anonymous requests: no identity wrapper, no auth context, and no
     * change to the CSRF setting.
     */
    private static IAuthRequestHandlerRunnable getRawRequestHandler(final IRequestHandler servletHandler,
                                                                    final HttpServletRequest request,
                                                                    final HttpServletResponse response) {
        return new IAuthRequestHandlerRunnable() {
            @SuppressWarnings("synthetic-access")
            public boolean run() throws IOException, ServletException {
                try {
                    _logger.traceEnter( "run");
                    servletHandler.service(request, response);
                } finally {
                    _logger.traceLeave( "run");
                }
                return true;
            }
        };
    }

    /**
     * Returns null when all five services are registered. Otherwise it returns a runnable that
     * runs the service inside runAsAdmin as user "ADMIN" with _adminRoles, and reports any failure
     * as status 500.
     */
    @SuppressWarnings("nls")
    private IAuthRequestHandlerRunnable getUnconfiguredServerAuthRequestHandler(final HttpServletRequest request,
                                                                                final HttpServletResponse response,
                                                                                final IRequestHandler servletHandler) { 
        if (getInternalContributorService() == null ||
            getFriendsService() == null ||
            getOauthConsumerService() == null ||
            getOauthHandlerService() == null ||
            getServerDescriptionService() == null) {
            // Logged on every request that takes this path, not just once.
            _logger.warn(Messages.getClientString("DelegatedAuthHandler.1"));
            return new IAuthRequestHandlerRunnable() {
                @SuppressWarnings("synthetic-access")
                public boolean run() throws IOException, ServletException {
                    try {
                        TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
                            public Object run() throws TeamRepositoryException {
                                try {
                                    UserIdentity userIdentity = new UserIdentity("ADMIN", _adminRoles);
                                    servletHandler.service(new DelegatedHttpRequest(request, userIdentity), response);
                                } catch (Exception e) {
                                    // Wrapping lets every failure leave the transaction runnable
                                    // the same way, so the single catch below handles it.
                                    throw new TeamRepositoryException(e);
                                }
                                return null;
                            }
                        });
                    } catch (TeamRepositoryException e) {
                        servletHandler.handleException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                       e.getMessage(), e, true);
                    }
                    return true;
                }
            };
        }
        return null;
    }

    private void requestOAuthAuthorization(HttpServletRequest request,
                                           HttpServletResponse response)
            throws IOException {
        _logger.traceEnter( "requestOAuthAuthorization");
        OAuthProviderProperties provider = getProvider();
        OAuthConsumerProperties consumer = getConsumer();

        String callback;
        boolean redirect;

        String requestedWithValue = request.getHeader("X-Requested-With"); //$NON-NLS-1$
        if (   requestedWithValue != null &&
               requestedWithValue.trim().equalsIgnoreCase("XMLHttpRequest")) { //$NON-NLS-1$
            callback = null;
            redirect = false;
        } else {
            StringBuffer requestURL = request.getRequestURL();
            String queryString = request.getQueryString();
            // A blank query string is not appended, so no bare '?' ends up on the callback.
            if (queryString != null && queryString.trim().length() > 0 ) {
                requestURL.append('?');
                requestURL.append(request.getQueryString());
            }
            callback = requestURL.toString();
            redirect = true;
        }

        _logger.debug( "Value of redirect parm: %s", String.valueOf(redirect));
        _logger.debug( "Value of callback: %s", callback);
        
        if (redirect) {
            // The marker header is sent only on the redirect path.
            response.addHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        OAuthHelper.updateResponseForAuthentication(consumer, provider, request, response, callback, redirect);
        _logger.traceLeave( "requestOAuthAuthorization");
    }

    /**
     * On the first call this resolves the request, authorization and token endpoints from the
     * discovery URI; later calls return the static cached value. If resolution fails, nothing is
     * stored, so the next call tries again.
     */
    @SuppressWarnings("nls")
    private OAuthProviderProperties getProvider() throws IOException {
        if (_oauthProvider != null) {
            return _oauthProvider;
        }
        synchronized(_lock) {
            OAuthEndPoints endPoints = OAuthEndPoints.get(getDiscoveryUri());
            _oauthProvider = new OAuthProviderProperties(endPoints.getRequestUrl().toASCIIString(),
                                                         endPoints.getAuthUrl().toASCIIString(),
                                                         endPoints.getTokenUrl().toASCIIString());
        }
        return _oauthProvider;
    }

    /**
     * Uses the friend entry whose OAuth domain matches the configured server URL as the source of
     * the consumer key and secret. A friends-configuration error or a missing match is raised as
     * an IOException and leaves the cache empty. In handleRequest that exception follows the
     * IOException branch.
     */
    private OAuthConsumerProperties getConsumer() throws IOException {
        if (_oauthConsumer != null) {
            return _oauthConsumer;
        }
        synchronized(_lock) {
            String jtsUrl = getConfiguredJazzTeamServerURL();
            IFriend friend;
            try {
                friend = getFriendsService().getFriendsConfig().getFriendMatchForOauthDomain(jtsUrl);
            } catch (TeamRepositoryException e) {
                String msg = String.format("There was an error retrieving the friends configuration information: \"%s\"",
                                           e.getMessage());
                throw new IOException(msg);
            }

            if (friend == null) {
                throw new IOException(String.format("No friend configured for: \"%s\"", jtsUrl));
            }
            // Note that this method uses _lock for synchronization
            _oauthConsumer = new OAuthConsumerProperties(friend.getOauthConsumerKey(),
                                                         friend.getOauthConsumerSecret());
        }
        return _oauthConsumer;
    }

    @SuppressWarnings("nls")
    private String getDiscoveryUri() {
        return getServerDescriptionService().getJazzTeamServerDiscoveryService();
    }

    /**
     * These registry lookups are not cached, so a service's presence is checked again on every
     * call.
     */
    private IInternalContributorService getInternalContributorService() {
        return (IInternalContributorService)ServiceRegistry.getInstance().getService(IInternalContributorService.class.getName());
    }

    private IInternalFriendsService getFriendsService() {
        return (IInternalFriendsService)ServiceRegistry.getInstance().getService(IInternalFriendsService.class.getName());
    }

    private IOAuthHandler getOauthHandlerService() {
        return (IOAuthHandler)ServiceRegistry.getInstance().getService(IOAuthHandler.class.getName());
    }

    private IInternalOAuthConsumerRegistrationService getOauthConsumerService() {
        return (IInternalOAuthConsumerRegistrationService)ServiceRegistry.getInstance().getService(IInternalOAuthConsumerRegistrationService.class.getName());
    }

    private IServerDescriptionService getServerDescriptionService() {
        return (IServerDescriptionService)ServiceRegistry.getInstance().getService(IServerDescriptionService.class.getName());
    }

    private String getConfiguredJazzTeamServerURL() {
        String serverUri = getServerDescriptionService().getConfiguredJazzTeamServerURI();
        return serverUri;
    }

    /**
     * Get the context path of the specified request
     * @param request
     * @return the context path of the specified request without a trailing
     *         slash, or the empty string if there is none.
     */
    private static String getContextPath(HttpServletRequest request) {
        String contextPath = UriUtil.trimTrailingSlash(request.getContextPath());
        if (contextPath == null) {
            contextPath = ""; //$NON-NLS-1$
        }
	    return contextPath;
    }

    /**
     * Builds the header by hand. For example, in secure mode with context path "/app" and a maxAge
     * of 3600 it yields "NAME=value; Path=/app; Secure; HttpOnly; Max-Age=3600". A maxAge of -1
     * omits Max-Age, which gives a session cookie.
     */
    private static void setCookieHeader(JazzTokenCookie cookie,
                                        HttpServletRequest request,
                                        HttpServletResponse response) {
        String mask = AuthHelper.shouldUseSecureModeForCookies()
                ? "%s=%s; Path=%s; Secure; HttpOnly"  //$NON-NLS-1$
                : "%s=%s; Path=%s; HttpOnly";  //$NON-NLS-1$
        String cookieValue = String.format(mask, 
                                           JazzTokenCookie.JAZZ_AUTH_TOKEN_COOKIE_NAME,
                                           cookie.toString(),
                                           getContextPath(request));
        long maxAge = cookie.maxAge();
        if (-1L != maxAge) {
            cookieValue = String.format("%s; Max-Age=%s", cookieValue, Long.toString(maxAge)); //$NON-NLS-1$
        }
        // Only the cookie name is logged, never the token value.
        _logger.debug( "Set-cookie header added for cookie: %s", JazzTokenCookie.JAZZ_AUTH_TOKEN_COOKIE_NAME); //$NON-NLS-1$
        response.addHeader("set-cookie", cookieValue); //$NON-NLS-1$
    }

    private static final LogUtil _logger = new LogUtil(DelegatedAuthHandler.class);
    /**
     * Roles given to the administrator identity that the unconfigured-server fallback uses.
     */
    private static final Set<String> _adminRoles = Collections.singleton("JazzAdmins");

    /**
     * Static, so one lock guards the cached properties for every instance.
     */
    private static Object _lock = new Object();
    /**
     * Set once and then shared by all instances; nothing here ever resets them, so configuration
     * changes made later are not picked up.
     */
    private static OAuthConsumerProperties _oauthConsumer = null;
    private static OAuthProviderProperties _oauthProvider = null;
}
