/*
 * Sends outbound HTTP requests on behalf of the service call currently running, and attaches OAuth
 * authorization and filtered cookies taken from the inbound call. Each public send method builds
 * an Operation. Its constructor resolves the target, reads the user, cookies and source context
 * from TeamServiceContext, and chooses consumer credentials and an access token: local targets use
 * the implicit key service, and remote targets must match a configured friend. Operation.send then
 * sets the headers, executes the request through one lazily built HttpClient shared by the
 * service, and classifies the response as responded, requiring authorization or denied. When
 * authorization is required, it writes a 401 challenge onto the inbound servlet response.
 * deactivate shuts the shared client down, and the next send builds a new one.
 */
package com.ibm.team.repository.service.internal.oauth.shared;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.util.oauth.ICookieFilter;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.OAuth1TeamServiceContextUserState;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Service to allow OAuth-enabled outbound calls from inbound calls
 * 
 */
public class AuthenticatingClientService extends AbstractService implements IAuthenticatingClientService
{
    /**
     * Header whose value AUTH_REQUIRED_KEY marks a 200 or 302 response as a demand for
     * authorization in isNotAuthorized. The custom redirect strategy also refuses to follow any
     * redirect that carries it.
     */
    private static final String RESPONSE_HEADER_AUTH_REQUIRED = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$
    private static final String AUTH_REQUIRED_KEY = "authrequired"; //$NON-NLS-1$
    /**
     * Header carrying the URL where the user can grant authorization. It is written into the
     * inbound 401 response, and on a remote 401 its presence counts as a real authorization
     * challenge.
     */
    private static final String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url"; //$NON-NLS-1$
    /**
     * Header read from the inbound request and passed unchanged to requestAuthenticationURL when a
     * fresh authorization URL is built.
     */
    private static final String OAUTH_CHAINED_CALLBACK = "X-jazz-proxy-chained-callback"; //$NON-NLS-1$
    /**
     * WWW-Authenticate value written on every challenge this class sends back. A remote response
     * whose first WWW-Authenticate value starts with it is relayed rather than answered with a new
     * authorization URL.
     */
    private static final String DOWNSTREAM_CHALLENGE = "DownstreamAuth"; //$NON-NLS-1$

    /**
     * Chooses how Operation picks credentials. REGULAR_OUTBOUND acts as the calling user with that
     * user's token and forwards inbound cookies. FUNCTIONAL_OUTBOUND acts as ADMIN for local
     * targets or uses the two-legged token for remote friends, and never forwards cookies.
     */
    public static enum OutgoingRequestType {
        REGULAR_OUTBOUND,     // normal OAuth-enabled outbound request, never functional
        FUNCTIONAL_OUTBOUND   // OAuth 2-legged request to a friend that is *not* a JSA
    };
    
    /**
     * Token with an empty key and secret, used for FUNCTIONAL_OUTBOUND calls to a remote friend.
     * Because it is non-null, send still adds an authorization header and checks the response for
     * OAuth errors.
     */
    private static final OAuthAccessToken TWO_LEGGED_OAUTH_ACCESS_TOKEN = new OAuthAccessToken("", ""); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Cache-Reset Header
     */
    private static final String X_JAZZ_CACHE_RESET = "X-jazz-cache-reset"; //$NON-NLS-1$

    /**
     * Guards creation and shutdown of httpClient. Because the field is volatile, the unlocked
     * first read in setHttpClient sees either null or a client whose configuration is complete.
     */
    private static final Object HTTP_CLIENT_LOCK = new Object();
    private volatile HttpClient httpClient = null;

    /**
     * Shuts down the shared client's connection manager after the superclass deactivation. A later
     * send would lazily create a new client through setHttpClient.
     */
    @Override
    protected void deactivate()
    {
        super.deactivate();
        destroyHttpClient();
    }

    private IServerDescriptionService getServerDescriptionService()
    {
        return (IServerDescriptionService) getService(IServerDescriptionService.class);
    }

    /**
     * @see IAuthenticatingClientService#hasAccessToken(HttpHost, HttpRequest)
     */
    @Deprecated
    public boolean hasAccessToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException
    {
        // Reports only whether the constructor resolved a non-null token. Construction itself
        // throws when the target is neither local nor a matching friend.
        return new Operation(host, request, OutgoingRequestType.REGULAR_OUTBOUND).hasAccessToken();
    }
    
    @Deprecated
    public boolean hasAuthorizedRequestToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException
    {
        return false;
    }

    /**
     * @see IAuthenticatingClientService#send(HttpHost, HttpRequest, boolean, IResponseProcessor)
     */
    public ProviderStatus send(HttpHost host, HttpRequest request, boolean handleAuthResponse, IResponseProcessor responseProcessor) throws IOException,
            TeamRepositoryException
    {
        // The cache-reset header only makes send call cookieFilter.resetCache before filtering.
        // The header itself stays on the outgoing request.
        boolean resetCache = request.getFirstHeader(X_JAZZ_CACHE_RESET) != null;
        // close is true, so the entity is consumed before this returns, and callers must read the
        // body inside responseProcessor.
        return new Operation(host, request, OutgoingRequestType.REGULAR_OUTBOUND).send(handleAuthResponse, responseProcessor, true, resetCache);
    }

    /**
     * @see IAuthenticatingClientService#sendAsApplication(org.apache.http.HttpHost,
     *              org.apache.http.HttpRequest,
     *              com.ibm.team.repository.service.oauth.IResponseProcessor)
     */
    public ProviderStatus sendAsApplication(HttpHost host, HttpRequest request, IResponseProcessor responseProcessor) throws IOException,
            TeamRepositoryException
    {
        boolean resetCache = request.getFirstHeader(X_JAZZ_CACHE_RESET) != null;
        // handleAuthResponse is fixed to false, so an authorization failure returns
        // PROVIDER_DENIED_AUTH and nothing is written to the inbound response.
        return new Operation(host, request, OutgoingRequestType.FUNCTIONAL_OUTBOUND).send(false, responseProcessor, true, resetCache);
    }

    /**
     * Send, keeping the response even if authentication is required. Check the returned IProviderStatus to see if this method received a legitimate processed response, or a response requiring authentication 
     */
    public IClientResponse sendWithResponse(HttpHost host, HttpRequest request, boolean handleAuthResponse) throws IOException, TeamRepositoryException{
        // One-element array lets the anonymous processor hand the response out, because local
        // variables captured by an inner class must be final.
        final HttpResponse[] internalResponse = new HttpResponse[1];

        IResponseProcessor processor = new IResponseProcessor() {
            public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
                // send calls the processor only when the status is PROVIDER_RESPONDED. On
                // authorization failures the slot stays null, and getResponse then returns null.
                internalResponse[0] = response;
            }
        };

        boolean resetCache = request.getFirstHeader(X_JAZZ_CACHE_RESET) != null;

         // do not consume the response
        final ProviderStatus status = new Operation (host, request, OutgoingRequestType.REGULAR_OUTBOUND).send(handleAuthResponse, processor, false, resetCache);

        // close was false, so a processed response keeps its entity open. The caller owns it and
        // must call close on the returned object to release the connection.
        return new IClientResponse() {
            private final HttpResponse httpResponse;
            {
                this.httpResponse = internalResponse[0];
            }

            public HttpResponse getResponse ()
            {
                return this.httpResponse;
            }

            public ProviderStatus getProviderStatus ()
            {
                return status;
            }

            public void close() throws IOException
            {
                // Null when the response was not processed because authorization was required or
                // denied. In that case send had already consumed the entity.
                if (this.httpResponse != null) {
                    EntityUtils.consume (this.httpResponse.getEntity());
                }
            }
        };
    }

    /**
     * Same as sendWithResponse, but with FUNCTIONAL_OUTBOUND credentials and with authorization
     * handling fixed to false.
     */
    public IClientResponse sendAsApplicationWithResponse(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException
    {
        final HttpResponse[] internalResponse = new HttpResponse[1];

        IResponseProcessor processor = new IResponseProcessor() {
            public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
                internalResponse[0] = response;
            }
        };
        boolean resetCache = request.getFirstHeader(X_JAZZ_CACHE_RESET) != null;

        // do not consume the response
        final ProviderStatus status = new Operation (host, request, OutgoingRequestType.FUNCTIONAL_OUTBOUND).send(false, processor, false, resetCache);

        // Captures the response once at construction. Closing it consumes the entity, which send
        // left open because close was false.
        return new IClientResponse() {
            private final HttpResponse httpResponse;
            {
                this.httpResponse = internalResponse[0];
            }

            public HttpResponse getResponse ()
            {
                return this.httpResponse;
            }

            public ProviderStatus getProviderStatus ()
            {
                return status;
            }

            public void close() throws IOException
            {
                if (this.httpResponse != null) {
                    EntityUtils.consume (this.httpResponse.getEntity());
                }
            }
        };
    }


    /**
     * Represents a single operation to send the (presumably outbound) oauth request.
     */
    public class Operation {
        /**
         * Either the caller's host or one derived from the request's absolute URI when no host was
         * given.
         */
        private final HttpHost targetHost;
        private final HttpRequest targetRequest;
        /**
         * Absolute URI string of the request. It is used to decide locality, to match a friend's
         * OAuth domain and to filter cookies.
         */
        private final String targetUri;
        /**
         * Base URI of the inbound call. A target under it counts as local even if it is not under
         * the public URI root.
         */
        private final String sourceUriContext;
        private final String proxyOauthChainedCallBackHeader;
        /**
         * Null when the call runs with a user state instead of a live servlet exchange. send then
         * turns off authorization handling, because there is nowhere to write a challenge.
         */
        private final HttpServletResponse incomingResponse;
        /**
         * Inbound Cookie headers, or null for functional calls. The Enumeration is drained by the
         * first send and cannot be rewound.
         */
        private final Enumeration<String> cookies;
        private final String userId;

        private final OAuthAccessToken accessToken;
        private final OAuthConsumerProperties oauthConsumerProperties;
        private final IFriend friend;
        private final boolean sourceIsJsa;
        private final boolean targetIsJsa;

        @SuppressWarnings("boxing")
        public Operation(HttpHost host, HttpRequest request, OutgoingRequestType outgoingRequestType) throws TeamRepositoryException, IOException {
            if (request == null) {
                throw new IllegalArgumentException("request must not be null");
            }
            if (host == null) {
                if (!(request instanceof HttpUriRequest)) {
                    throw new IllegalArgumentException("host must not be null if not providing an HttpUriRequest");
                }
                HttpUriRequest uriRequest = (HttpUriRequest)request;
                URI targetURI = uriRequest.getURI();
                if (!targetURI.isAbsolute()) {
                    throw new IllegalArgumentException("host was null and the provided HttpUriRequest did not have an absolute URI");
                }
                targetHost = new HttpHost(targetURI.getHost(), targetURI.getPort(), targetURI.getScheme());
            } else {
                targetHost = host;
            }
            targetRequest = request;
            try {
                targetUri = HostUtil.hostToUri(targetHost, request.getRequestLine().getUri()).toString();
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }

            TeamServiceContext context = TeamServiceContext.getCurrent();
            // A user state on the context means there is no servlet response to write challenges
            // to. An OAuth1 user state supplies the user id, cookies and source context. Any other
            // state leaves all three null.
            if (context.getUserState() != null) {
                this.incomingResponse = null;
                this.proxyOauthChainedCallBackHeader = null;
                if (context.getUserState() instanceof OAuth1TeamServiceContextUserState) {
                    OAuth1TeamServiceContextUserState oauth1UserState = (OAuth1TeamServiceContextUserState) context.getUserState();
                    this.userId = oauth1UserState.getUserId();
                    this.cookies = outgoingRequestType.equals(OutgoingRequestType.FUNCTIONAL_OUTBOUND) ? null : oauth1UserState.getCookies();
                    this.sourceUriContext = oauth1UserState.getSourceUriContext();
                }
                else {
                  this.userId = null;
                  this.cookies = null;
                  this.sourceUriContext = null;
                }
            }
            else {
                // Otherwise everything comes from the live servlet exchange. When the servlet
                // request is null, no cookies or chained-callback header are forwarded.
                HttpServletRequest incomingRequest = context.getHttpServletRequest();
                this.sourceUriContext = TeamServiceContext.sourceUriContext(incomingRequest);
                this.incomingResponse = context.getHttpServletResponse();
                this.userId = context.getUserid();
                this.cookies = ( incomingRequest == null || outgoingRequestType.equals(OutgoingRequestType.FUNCTIONAL_OUTBOUND)
                                 ? null /* may be null */ : incomingRequest.getHeaders("Cookie")); //$NON-NLS-1$
                this.proxyOauthChainedCallBackHeader = (incomingRequest == null ? null : incomingRequest.getHeader(OAUTH_CHAINED_CALLBACK));
            }

            // Always false here, and no other code shown reads it.
            this.sourceIsJsa = false;

            // Local targets are signed with implicit credentials for LocalOauthProvider instead of
            // friend configuration. Functional calls act as ADMIN, and regular calls act as the
            // calling user.
            if (isLocalTarget()) {
                this.targetIsJsa = false;
                this.friend = null;
                String outboundImplicitUser;
                if (outgoingRequestType.equals(OutgoingRequestType.FUNCTIONAL_OUTBOUND)) {
                    outboundImplicitUser = "ADMIN";
                }
                else {
                    outboundImplicitUser = this.userId;
                }
                try {
                    IOAuthImplicitKeyService implicit = getOAuthImplicitKeyService();
                    // A missing key service and a missing key pair both abort construction with
                    // the same message.
                    if (implicit == null)
                        throw new TeamRepositoryException(Messages.getServerString("AuthenticatingClientService.UnableToActiveate"));
                    IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = implicit.getKeyAndSecret("LocalOauthProvider", outboundImplicitUser);
                    if (keyAndSecret == null)
                        throw new TeamRepositoryException(Messages.getServerString("AuthenticatingClientService.UnableToActiveate"));
                    this.oauthConsumerProperties = new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
                    // The token is fetched for the same consumer key and user as the key pair. It
                    // is paired with the consumer secret as its token secret.
                    String token = getOAuthImplicitKeyService().getAccessToken(oauthConsumerProperties.consumerKey, outboundImplicitUser);
                    this.accessToken = new OAuthAccessToken(token, oauthConsumerProperties.consumerSecret);
                } catch (OAuthException e) {
                    throw new TeamRepositoryException(e);
                }
            }
            else {
                // check if the target is a trusted friend
                this.friend = getFriendsService().getFriendsConfig().getFriendMatchForOauthDomain(targetUri);
                if (this.friend != null) {
                    // the local user has registered this uri as a trusted friend
                    this.targetIsJsa = (this.friend.getOauthConsumerKey() == null);
                }
                else {
                    this.targetIsJsa = false;
                    if (!this.targetIsJsa) {
                        // With no matching friend, construction fails, so no request is sent to a
                        // URI that is not a configured friend.
                        throw new TeamRepositoryException(String.format("The URI \"%s\" cannot be the target of a request, as it is not a trusted friend.", targetUri));
                    }
                }

                if (this.targetIsJsa) {
                    // creating a request which will be authenticated by the JSA
                    this.oauthConsumerProperties = null;
                    this.accessToken = null;
                    // JSA targets are rejected for both request types. So any Operation that
                    // finishes construction has targetIsJsa false.
                    switch (outgoingRequestType) {
                        case REGULAR_OUTBOUND:
                            throw new TeamRepositoryException(String.format("Outgoing JSA calls are not implemented right now"));
                        case FUNCTIONAL_OUTBOUND:
                            throw new TeamRepositoryException(String.format("Outgoing functional JSA calls are not implemented right now"));
                        default:
                            // should never be reached...
                            throw new RuntimeException("State cannot be reached");
                    }
                }
                else {
                    // OAuth is possible with this target
                    switch (outgoingRequestType) {
                        case REGULAR_OUTBOUND:
                            // Regular calls use the friend's consumer key and secret with the
                            // token stored for this user. If storage returns null, send adds no
                            // authorization header.
                            this.oauthConsumerProperties = getOAuthProperties(this.friend).getOauthConsumerProperties();
                            this.accessToken = OAuthAccessTokenStorageService.instance().getOAuthAccess(this.friend, this.userId, null);
                            break;
                        case FUNCTIONAL_OUTBOUND:
                            // Functional calls use the friend's consumer credentials with the
                            // shared empty two-legged token, independent of the calling user.
                            this.oauthConsumerProperties = getOAuthProperties(this.friend).getOauthConsumerProperties();
                            this.accessToken = TWO_LEGGED_OAUTH_ACCESS_TOKEN;
                            break;
                        default:
                            this.oauthConsumerProperties = null;
                            this.accessToken = null;
                            break;
                    }
                }
            }
        }

        /**
         * Local means the target lies under this server's public URI root or under the inbound
         * source context. A null root or context simply fails to match.
         */
        private boolean isLocalTarget() {
            String incomingPublicUriRoot = getServerDescriptionService().getPublicUriRoot();
            if (!startsWithforUris(this.targetUri, incomingPublicUriRoot) && !startsWithforUris(this.targetUri, this.sourceUriContext)) {
                return false;
            }
            return true;
        }

        // looks at two URIs, and determines if the authority is a match, then if the path of the first starts with the path of the second
        private boolean startsWithforUris(String uriString1, String uriString2) {
            // Null on either side means no match. Otherwise URI.create throws
            // IllegalArgumentException on a malformed string.
            if(uriString1 == null || uriString2 == null){
                return false;
            }
            URI uri1 = URI.create(uriString1);
            URI uri2 = URI.create(uriString2);
            boolean equivalentAuthorities = HostUtil.authorityEquivalent(uri1, uri2);
            if (equivalentAuthorities) {
                return UriUtil.startsWithPath(uri1, uri2);
            }
            return false;
        }

        @Deprecated
        private boolean hasAccessToken() throws IOException {
            if (this.accessToken != null) {
                return true;
            }
            return false;
        }

        /**
         * @param handleAuthResponse if true, handle a not authorized (401) response by sending down headers to get authentication.
         *          If false, do not handle, but return ProviderStatus.PROVIDER_DENIED_AUTH
         * @param responseProcessor the response handler, which is run inside this method
         * @param close if true, closes the http response before returning.
         * @return the status of the outbound call.  Shall not return null under any circumstance
         */
        private ProviderStatus send(boolean handleAuthResponse, IResponseProcessor responseProcessor, boolean close, boolean resetCaches) throws TeamRepositoryException, IOException {
            // With no inbound servlet response, a challenge cannot be passed back, so
            // authorization failures are reported as PROVIDER_DENIED_AUTH.
            if (this.incomingResponse == null) {
                // this can happen if there is no incoming servlet response
                handleAuthResponse = false;
            }
            
            // Any Cookie headers the caller set are always removed. Only inbound cookies that pass
            // the filter are sent, and without a cookie filter no cookies go out at all.
            this.targetRequest.removeHeaders("Cookie"); //$NON-NLS-1$
            if (this.cookies != null) {
                ICookieFilter cookieFilter = RepoServiceBundleActivator.getCookieFilter();
                if (cookieFilter != null) {
                    //Reset Cookie Cache
                    if (resetCaches) cookieFilter.resetCache();
                    while (cookies.hasMoreElements()) {
                        // Each inbound Cookie header is filtered against the target URI, and a
                        // null result drops that header.
                        String value = cookieFilter.filter(targetUri, cookies.nextElement());
                        if (value != null) {
                            this.targetRequest.addHeader("Cookie", value); //$NON-NLS-1$
                        }
                    }
                }
            }

            // Returns before any network call. Construction rejects JSA targets, so this branch is
            // not taken by any Operation the constructor completes.
            if (this.targetIsJsa) {
                ProviderStatus result = ProviderStatus.PROVIDER_RESPONDED;
                return result;
                // implementation of JSA call goes here
            }
            
            // target is not a JSA. Using OAuth headers to authenticate the outbound request.
            if (this.accessToken != null) {
                try {
                    // Signing happens after the cookie headers are settled. The header is added
                    // for any non-null token, including the two-legged one.
                    OAuthHelper.addAuthorizationHeader(this.targetRequest, this.targetHost, this.oauthConsumerProperties, this.accessToken, false);
                }
                catch (URISyntaxException e1) {
                    // this should never happen
                    throw new RuntimeException(e1);
                }
            }
            
            HttpResponse response;
            try {
                // Builds the shared client on first use. Each call gets its own context and an
                // empty cookie store, so calls share no cookie state through the context.
                setHttpClient();
                HttpContext context = new BasicHttpContext();
                context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
                response = httpClient.execute (this.targetHost, this.targetRequest, context);
            }
            catch (final IOException e) {
                // I/O failures are wrapped. There is no response to release, so the finally block
                // below is never entered.
                throw new TeamRepositoryException(e);
            }

            try {
                // so the httpClient call didn't throw an exception, but did the remote server authorize (if required)?

                ProviderStatus result = ProviderStatus.PROVIDER_RESPONDED;

                // first check -- did we get a standard indication of not authorized
                if (isNotAuthorized(response)) {
                    // On an authorization failure, close is forced to true, so the entity is
                    // released even when the caller asked to keep it.
                    if (handleAuthResponse) {
                        result = ProviderStatus.PROVIDER_REQUIRES_AUTH;
                    }
                    else {
                        result = ProviderStatus.PROVIDER_DENIED_AUTH;
                    }
                    close = true;
                }

                try {
                    // second check -- did we get an OAuth-centric indication of a bad key or a revoked key
                    if (this.accessToken != null) {
                        // OAuth-level errors are checked only when a token was sent. An invalid or
                        // expired token gets the same outcome as a 401.
                        OAuthHelper.checkResponseForOAuthErrors(response);
                    }
                }
                catch (OAuthInvalidOrExpiredTokenException e) {
                    if (handleAuthResponse) {
                        result = ProviderStatus.PROVIDER_REQUIRES_AUTH;
                    }
                    else {
                        result = ProviderStatus.PROVIDER_DENIED_AUTH;
                    }
                    close = true;
                }

                // The processor runs only for a normal response, while the entity is still open.
                // The finally block consumes it afterwards when close is true.
                if (result == ProviderStatus.PROVIDER_RESPONDED && responseProcessor != null) {
                    responseProcessor.processResponse(response);
                }
                else if(result == ProviderStatus.PROVIDER_REQUIRES_AUTH && this.friend != null){
                    /* there are two options: pass on a downstream challenge, or
                       ask for authorization directly
                     */
                    boolean isDownstreamChallenge = isDownstreamChallenge(response);
                    // A friend is required, so for local targets no challenge is written. A remote
                    // DownstreamAuth challenge has its URL relayed; otherwise a new URL for this
                    // friend is requested.
                    if (isDownstreamChallenge) {
                        updateTransitiveResponse(response);
                    } else {
                        updateResponse();
                    }
                }

                return result;
            }
            finally {
                
                // Runs even if the processor throws, so the connection is released whenever close
                // is true.
                if (close) {
                    EntityUtils.consume(response.getEntity());
                }
            }
        }

        /**
         * Writes a 401 with this friend's authorization URL and the DownstreamAuth challenge, then
         * flushes so the status and headers are committed to the client.
         */
        private void updateResponse() throws IOException {
            this.incomingResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            String oauthUrl = OAuthAccessTokenStorageService.instance().requestAuthenticationURL(this.friend, this.userId, null, this.sourceUriContext, this.proxyOauthChainedCallBackHeader, false);
            this.incomingResponse.setHeader(X_OAUTH_AUTHORIZATION_URL, oauthUrl);
            this.incomingResponse.setHeader("WWW-Authenticate", DOWNSTREAM_CHALLENGE); //$NON-NLS-1$
            this.incomingResponse.flushBuffer();
        }

        /**
         * Copies the remote side's authorization URL into the inbound 401, so the user authorizes
         * at the server further down the chain.
         */
        private void updateTransitiveResponse(HttpResponse response) throws IOException {
            this.incomingResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            Header xOauthAuthorizationUrl = response.getFirstHeader(X_OAUTH_AUTHORIZATION_URL);
            this.incomingResponse.setHeader(X_OAUTH_AUTHORIZATION_URL, xOauthAuthorizationUrl.getValue());
            this.incomingResponse.setHeader("WWW-Authenticate", DOWNSTREAM_CHALLENGE); //$NON-NLS-1$
            this.incomingResponse.flushBuffer();
        }
    }

    /**
     * Only the first WWW-Authenticate header is tested for the DownstreamAuth prefix.
     */
    private boolean isDownstreamChallenge(HttpResponse response) {
        boolean challenge = response.containsHeader("WWW-Authenticate");
        if (challenge) {
            return response.getFirstHeader("WWW-Authenticate").getValue().startsWith(DOWNSTREAM_CHALLENGE);
        } else {
            return false;
        }
    }

    /**
     * For example, a 401 with WWW-Authenticate or X-jazz-web-oauth-url gives true, and a bare 401
     * gives false. A 200 or 302 whose auth-message header equals authrequired gives true. Every
     * other status gives false.
     */
    private boolean isNotAuthorized(HttpResponse response) {
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_UNAUTHORIZED:
                // must have one of these indications to avoid considering this a 401
                if (!response.containsHeader("WWW-Authenticate") &&
                        !response.containsHeader(X_OAUTH_AUTHORIZATION_URL))
                {
                    return false;
                }
                return true;

            // the following HttpStatus values must also have an indication that authorization is required
            case HttpStatus.SC_MOVED_TEMPORARILY:
            case HttpStatus.SC_OK:
                final Header header = response.getFirstHeader(RESPONSE_HEADER_AUTH_REQUIRED);
                return (header != null && AUTH_REQUIRED_KEY.equals(header.getValue()));

            default:
                return false;
        }
    }

    /**
     * Double-checked lazy creation: the lock is taken only while no client exists, and the second
     * read under the lock keeps two callers from both building one.
     */
    private void setHttpClient(){
        // Double-Checked locking
        HttpClient tempHttpClient = this.httpClient;
        if (tempHttpClient == null){
            synchronized (HTTP_CLIENT_LOCK){
                tempHttpClient = this.httpClient;
                if (tempHttpClient == null) {

                    AbstractHttpClient jazzClient = new JazzHttpClient();
                    // With the cookie interceptors removed, the client neither adds stored cookies
                    // nor records Set-Cookie headers. Only the Cookie headers set by send are
                    // sent.
                    jazzClient.removeRequestInterceptorByClass(RequestAddCookies.class);
                    jazzClient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
                    jazzClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,  true);
                    // Redirects that carry the auth-required header are not followed. The 302
                    // therefore reaches isNotAuthorized and is classified as requiring
                    // authorization.
                    jazzClient.setRedirectStrategy (new DefaultRedirectStrategy (){
                        @Override
                        public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
                                throws ProtocolException
                        {
                            if (super.isRedirected(request, response, context)) {
                                if(response.containsHeader(RESPONSE_HEADER_AUTH_REQUIRED)){
                                    return false;
                                }
                                return true;
                            }
                            return false;
                        }

                    });
                    // Assigned only after full configuration, so the volatile write publishes a
                    // ready client.
                    this.httpClient = (tempHttpClient = jazzClient);

                }
            }
        }
    }

    /**
     * Uses the same lock as creation, so shutdown and a concurrent first creation cannot
     * interleave.
     */
    private void destroyHttpClient() {
        synchronized (HTTP_CLIENT_LOCK) {
            if (this.httpClient != null) {
                this.httpClient.getConnectionManager().shutdown();
                this.httpClient = null;
            }
        }
    }

    private IInternalFriendsService getFriendsService() {
        return (IInternalFriendsService)getService(IInternalFriendsService.class);
    }

    /**
     * Looks the service up in the OSGi registry and wraps registry failures as
     * TeamRepositoryException.
     */
    private IOAuthImplicitKeyService getOAuthImplicitKeyService() throws TeamRepositoryException {
        try {
            return (IOAuthImplicitKeyService) OsgiServicesManager.INSTANCE.getServiceByClass(IOAuthImplicitKeyService.class);
        }
        catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Builds properties from the friend: the host from its root services location, the consumer
     * key and secret from the friend, and the provider URLs from its root services document.
     * Operation uses only the consumer part.
     */
    private OAuthProperties getOAuthProperties(IFriend friend) {
        RootServicesUtil rootServices = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
        return new OAuthProperties(HostUtil.uriToHost(friend.getRootServicesLocation()),
                                   new OAuthConsumerProperties(friend.getOauthConsumerKey(), friend.getOauthConsumerSecret()),
                                   new OAuthProviderProperties(rootServices.getOauthRequestTokenUrl(),
                                                               rootServices.getOauthUserAuthorizationUrl(),
                                                               rootServices.getOauthAccessTokenUrl()));
    }
}
