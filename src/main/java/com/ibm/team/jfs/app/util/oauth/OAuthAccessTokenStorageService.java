package com.ibm.team.jfs.app.util.oauth;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.jfs.app.util.LogUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The OAuth access tokens this server holds at its friends, one for each user and friend, and
 * the request tokens of the authorizations users were sent to and have not come back from.
 */
public class OAuthAccessTokenStorageService {

    /**
     * Tokens live only in these maps, so a restart loses them.
     */
    private static final OAuthAccessTokenStorageService INSTANCE = new OAuthAccessTokenStorageService();

    private static final LogUtil _logger = new LogUtil(OAuthAccessTokenStorageService.class);

    /** Access tokens by user and consumer key. */
    private final Map<String, OAuthAccessToken> accessTokens = new ConcurrentHashMap<String, OAuthAccessToken>();

    /** Request tokens sent for authorization, by token. */
    private final Map<String, PendingToken> pending = new ConcurrentHashMap<String, PendingToken>();

    private OAuthAccessTokenStorageService() {
    }

    public static OAuthAccessTokenStorageService instance() {
        return INSTANCE;
    }

    /**
     * The user's access token at the friend, or null if the user has not authorized this server
     * there.
     *
     * @param consumerKey the key the token was given to, or null for the friend's
     */
    public OAuthAccessToken getOAuthAccess(IFriend friend, String userId, String consumerKey) {
        // A null key means the friend's key, the one doExchange stores under.
        return accessTokens.get(key(userId, consumerKey == null ? friend.getOauthConsumerKey() : consumerKey));
    }

    /**
     * Gets a request token from the friend for the user and answers the friend's URL where the user
     * authorizes it. The friend then sends the user to this server's callback, which exchanges the
     * token ({@link #doExchange(String, String)}).
     *
     * @param callbackUrl the callback, or null for {@link OAuthHelper#JAF_OAUTH_CALLBACK_PATH} of sourceUriContext
     * @param chainedCallback where the callback sends the user on, or null
     * @param outOfBand whether the friend shows the verifier instead of calling back
     */
    public String requestAuthenticationURL(IFriend friend, String userId, String callbackUrl, String sourceUriContext, String chainedCallback,
            boolean outOfBand) throws IOException {
        String callback = callbackUrl;
        if (outOfBand) {
            // Out of band, the given callback and chainedCallback are ignored.
            callback = "oob"; //$NON-NLS-1$
        } else if (callback == null) {
            callback = sourceUriContext + OAuthHelper.JAF_OAUTH_CALLBACK_PATH;
            if (chainedCallback != null) {
                // Encoded so the chained URL's own query does not split the callback's.
                callback += '?' + OAuthHelper.JAF_OAUTH_CHAINED_CALLBACK_PARM + '=' + UriUtil.encode(chainedCallback);
            }
        }
        OAuthProviderProperties provider = providerProperties(friend);
        try {
            OAuthRequestToken requestToken = OAuthHelper.getRequestTokenFromProvider(provider, consumerProperties(friend), callback);
            // The secret is kept to sign the exchange. The entry stays until doExchange takes it.
            pending.put(requestToken.token, new PendingToken(friend, userId, requestToken.secret));
            return OAuthHelper.buildAuthorizationRedirectURL(provider, callback, requestToken);
        } catch (URISyntaxException e) {
            // Keeps the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Exchanges a request token the user authorized for an access token, and keeps it for the user
     * who was sent to authorize it.
     *
     * @return the access token, or null if the token is not one this server sent, or the exchange failed
     */
    public OAuthAccessToken doExchange(String requestToken, String verifier) {
        // Removed before exchanging, so a token is exchanged at most once; after a failed exchange
        // the user must authorize again.
        PendingToken token = pending.remove(requestToken);
        if (token == null) {
            return null;
        }
        try {
            OAuthAccessToken access = OAuthHelper.exchangeRequestTokenForAccessToken(providerProperties(token.friend), consumerProperties(token.friend),
                    new OAuthRequestToken(requestToken, token.secret, verifier));
            // Stored for the user who started the authorization, not whoever calls back; a later
            // exchange replaces the token.
            accessTokens.put(key(token.userId, token.friend.getOauthConsumerKey()), access);
            return access;
        } catch (Exception e) {
            _logger.getLog().error("The request token could not be exchanged", e); //$NON-NLS-1$
            return null;
        }
    }

    private static String key(String userId, String consumerKey) {
        // "u1" and "key" give "u1\nkey"; keys stay distinct while user ids contain no newline.
        return userId + '\n' + consumerKey;
    }

    private static OAuthConsumerProperties consumerProperties(IFriend friend) {
        return new OAuthConsumerProperties(friend.getOauthConsumerKey(), friend.getOauthConsumerSecret());
    }

    private static OAuthProviderProperties providerProperties(IFriend friend) {
        // The provider URLs are read from the friend's root services on every call.
        RootServicesUtil rootServices = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
        return new OAuthProviderProperties(rootServices.getOauthRequestTokenUrl(), rootServices.getOauthUserAuthorizationUrl(),
                rootServices.getOauthAccessTokenUrl());
    }

    private static final class PendingToken {
        final IFriend friend;
        final String userId;
        final String secret;

        PendingToken(IFriend friend, String userId, String secret) {
            this.friend = friend;
            this.userId = userId;
            this.secret = secret;
        }
    }
}
