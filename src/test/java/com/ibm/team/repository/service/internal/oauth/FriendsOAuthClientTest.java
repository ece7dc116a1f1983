/*
 * Tests OAuth calls from this server to a second server set up as its friend. start launches both,
 * registers an approved consumer at the friend, and posts the friend's rootservices URL, consumer
 * key and secret to this server's newFriend service. Tests then send through
 * IAuthenticatingClientService as a user, as the application and to a host that is no friend, and
 * drive the OAuth helper directly against the friend's token endpoints. sendAsAdmin fakes the
 * servlet request and response behind a TeamServiceContext so the status and headers the service
 * sets when authorization is needed can be read. Each admin call at the friend first registers one
 * more consumer to act on.
 */
package com.ibm.team.repository.service.internal.oauth;

import static com.ibm.team.repository.service.internal.oauth.OAuthProviderTest.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidConsumerKeyException;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken.OAuthVersion;
import com.ibm.team.jfs.app.oauth.OAuthTokenRequestFailedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.FriendServer;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService.ProviderStatus;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This server (B) and a friend (A, a second server): the friend made by newFriend, outbound calls
 * to it as the current user and as the application, and the OAuth client helper against it.
 */
public class FriendsOAuthClientTest {

	/**
	 * The consumer secret B holds for its key at A, used both for the friend entry and by the
	 * helper test.
	 */
	private static final String SECRET = "friend-secret";
	/**
	 * Root of the OAuth REST service, called at A for consumer administration.
	 */
	private static final String REST = "/jts/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/";
	/** A call that answers 200 only to an administrator. */
	private static final String ADMIN_CALL = REST + "setConsumerAttributes";

	private static final FriendServer friend = new FriendServer();
	private static final ServerFixture server = new ServerFixture();
	/** B's consumer key at A. */
	private static String key;

	@BeforeClass
	public static void start() throws Exception {
		friend.start();
		server.start();
		// The consumer must exist at A before newFriend is posted, since the friend entry carries
		// its key.
		key = friendConsumer(SECRET);
		// The rootservices URL is form-encoded; a status other than 200 fails with the answer's
		// body as message.
		OAuthProviderTest.Response created = http("POST", "/jts/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/newFriend",
				"ADMIN:ADMIN", null, "application/x-www-form-urlencoded", "title=A&rootServices=" + URLEncoder.encode(friend.url("/jts/rootservices"), "UTF-8")
						+ "&oauthConsumerKey=" + key + "&oauthConsumerSecret=" + SECRET);
		assertEquals(created.body, 200, created.status);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		friend.stop();
	}

	/** An approved consumer at A. */
	private static String friendConsumer(String secret) throws Exception {
		// The consumer is requested as untrusted with a plain-string secret.
		OAuthProviderTest.Response r = http("POST", friend.url("/jts/oauth-request-consumer"), null, null, "application/json",
				"{\"name\":\"b\",\"secret\":\"" + secret + "\",\"secretType\":\"string\",\"trusted\":false}");
		// The regular expression keeps only the value of the key field from the JSON answer.
		String consumer = r.body.replaceAll(".*\"key\":\"([^\"]*)\".*", "$1");
		// ADMIN at A accepts the provisional registration, which makes the consumer approved.
		assertEquals(200, http("POST", friend.url(REST + "acceptProvisionalRegistration?consumerKey=" + consumer + "&accept=true&trusted=false"),
				"ADMIN:ADMIN", null, null, null).status);
		return consumer;
	}

	/** The verifier A gives when ADMIN authorizes the request token, from the callback it redirects to. */
	private static String authorizeAtFriend(String token) throws Exception {
		OAuthProviderTest.Response authorized = http("POST", friend.url("/jts/oauth-authorize"), "ADMIN:ADMIN", null, "application/x-www-form-urlencoded",
				"oauth_token=" + token + "&authorize=true");
		// A 302 shows A authorized the token; the whole callback URL from Location is returned,
		// and callers either read oauth_verifier from it or follow it.
		assertEquals(302, authorized.status);
		return authorized.header("Location");
	}

	private static String param(String url, String name) {
		// Decodes the query after the first question mark and returns the first parameter with
		// that name, or null; with no question mark, indexOf gives -1 and the whole string is
		// decoded.
		for (OAuth.Parameter p : OAuth.decodeForm(url.substring(url.indexOf('?') + 1))) {
			if (p.getKey().equals(name)) {
				return p.getValue();
			}
		}
		return null;
	}

	/** A call at A that answers 200 only to an administrator. */
	private static HttpPost adminCallAtFriend() throws Exception {
		// Registers a fresh consumer at A as the target of the admin-only call; the
		// CSRF-prevention header goes with it as with the other REST calls.
		HttpPost post = new HttpPost(friend.url(ADMIN_CALL + "?consumerKey=" + friendConsumer("other") + "&trusted=false"));
		post.setHeader("X-Jazz-CSRF-Prevent", "1");
		return post;
	}

	/** Runs as ADMIN in a request to B whose response the handler records; answers the status of the call. */
	private static ProviderStatus sendAsAdmin(HttpPost call, Map<String, Object> response, int[] answered) throws Exception {
		// The fake request answers only the request URL, the /jts context path and an empty header
		// list; any other method gives null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(FriendsOAuthClientTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRequestURL":
						return new StringBuffer("http://localhost:" + ServerFixture.httpPort() + "/jts/service/x");
					case "getContextPath":
						return "/jts";
					case "getHeaders":
						return Collections.emptyEnumeration();
					default:
						return null;
					}
				});
		HttpServletResponse servletResponse = (HttpServletResponse) Proxy.newProxyInstance(FriendsOAuthClientTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					// Each response call with arguments is recorded: setStatus(401) under status,
					// and for example setHeader(name, value) as name mapped to value, the last
					// argument always being the value.
					if (args != null && args.length > 0) {
						response.put(method.getName().equals("setStatus") ? "status" : (String) args[0], args[args.length - 1]);
					}
					return null;
				});
		TeamServiceContext context = new TeamServiceContext(null, request, servletResponse);
		context.setUserid("ADMIN");
		// setCurrent returns the context it replaces, which finally restores.
		TeamServiceContext previous = TeamServiceContext.setCurrent(context);
		try {
			// The handler stores the status code of A's answer in answered[0].
			return ServerFixture.service(IAuthenticatingClientService.class).send(null, call, true, r -> answered[0] = r.getStatusLine().getStatusCode());
		} finally {
			TeamServiceContext.setCurrent(previous);
		}
	}

	@Test
	public void sendAsUserAfterAuthorizationAtFriend() throws Exception {
		Map<String, Object> response = new HashMap<String, Object>();
		int[] answered = { 0 };
		// Before any authorization the call ends in PROVIDER_REQUIRES_AUTH, and the fake response
		// gets 401 and the authorization URL header.
		assertEquals(ProviderStatus.PROVIDER_REQUIRES_AUTH, sendAsAdmin(adminCallAtFriend(), response, answered));
		assertEquals(401, response.get("status"));
		String authorizationUrl = (String) response.get(OAuthHelper.X_OAUTH_AUTHORIZATION_URL);
		assertTrue(authorizationUrl, authorizationUrl.startsWith(friend.url("/jts/oauth-authorize?oauth_token=")));

		// ADMIN authorizes at A the request token named in that URL, and A redirects to B's
		// oauthCallback.
		String callback = authorizeAtFriend(param(authorizationUrl, "oauth_token"));
		assertTrue(callback, callback.startsWith(OAuthProviderTest.url("/jts/oauthCallback?")));
		// Following the callback at B answers 200; afterwards the same call as ADMIN reaches A and
		// gets 200.
		OAuthProviderTest.Response stored = http("GET", callback, null, null, null, null);
		assertEquals(200, stored.status);

		assertEquals(ProviderStatus.PROVIDER_RESPONDED, sendAsAdmin(adminCallAtFriend(), new HashMap<String, Object>(), answered));
		assertEquals(200, answered[0]);
	}

	@Test
	public void sendAsApplicationRunsAsPreAuthorizedUser() throws Exception {
		// ADMIN at A sets userId=ADMIN on B's consumer, so calls B makes as the application act as
		// ADMIN.
		assertEquals(200, http("POST", friend.url(ADMIN_CALL + "?consumerKey=" + key + "&trusted=false&userId=ADMIN"), "ADMIN:ADMIN", null, null, null).status);
		int[] answered = { 0 };
		// A context with neither request nor user; sendAsApplication still gets 200 from the
		// admin-only call.
		TeamServiceContext previous = TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
		try {
			assertEquals(ProviderStatus.PROVIDER_RESPONDED,
					ServerFixture.service(IAuthenticatingClientService.class).sendAsApplication(null, adminCallAtFriend(), r -> answered[0] = r.getStatusLine().getStatusCode()));
		} finally {
			TeamServiceContext.setCurrent(previous);
		}
		assertEquals(200, answered[0]);
	}

	@Test
	public void targetThatIsNoFriendIsRefused() throws Exception {
		TeamServiceContext previous = TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
		try {
			// localhost:1 is not among the friends, so send throws instead of answering a status,
			// and no handler is given.
			ServerFixture.service(IAuthenticatingClientService.class).send(null, new HttpGet("http://localhost:1/jts/x"), true, null);
			fail();
		} catch (TeamRepositoryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not a trusted friend"));
		} finally {
			TeamServiceContext.setCurrent(previous);
		}
	}

	@Test
	public void helperGetsAndExchangesTokensAtFriend() throws Exception {
		OAuthProviderProperties provider = new OAuthProviderProperties(friend.url("/jts/oauth-request-token"), friend.url("/jts/oauth-authorize"),
				friend.url("/jts/oauth-access-token"));
		OAuthConsumerProperties consumer = new OAuthConsumerProperties(key, SECRET);
		// The request token comes back as OAuth 1.0a, which needs a verifier for the exchange.
		OAuthRequestToken requestToken = OAuthHelper.getRequestTokenFromProvider(provider, consumer, "http://localhost/cb");
		assertEquals(OAuthVersion.OAuth10a, requestToken.version);
		// The verifier is read from A's redirect after ADMIN authorizes, then sent with the token
		// and its secret.
		String verifier = param(authorizeAtFriend(requestToken.token), "oauth_verifier");
		OAuthAccessToken access = OAuthHelper.exchangeRequestTokenForAccessToken(provider, consumer, new OAuthRequestToken(requestToken.token, requestToken.secret, verifier));
		assertEquals(32, access.token.length());
		assertTrue(access.secret.length() > 0);

		try {
			OAuthHelper.getRequestTokenFromProvider(provider, new OAuthConsumerProperties("nokey", SECRET), null);
			fail();
		} catch (OAuthInvalidConsumerKeyException e) {
			// the provider does not know the key
		}
		// a 401 that names no OAuth problem (the login the authorize page asks for) is no token
		try {
			// The authorize URL serves as request-token URL here, so A answers with the login 401.
			OAuthHelper.getRequestTokenFromProvider(new OAuthProviderProperties(friend.url("/jts/oauth-authorize"), provider.userAuthorizationURL,
					provider.accessTokenURL), consumer, null);
			fail();
		} catch (OAuthTokenRequestFailedException e) {
			assertEquals(401, e.getStatus());
		}
	}
}
