/*
 * Runs two servers: a FriendServer as the team server A, and a ServerFixture as B. B is told
 * through system properties, set before it starts, to delegate authentication to A. The class
 * setup registers B as an OAuth consumer at A, accepts that registration as ADMIN, and adds A as a
 * friend of B with the consumer key and secret. The tests then walk the OAuth exchange by hand
 * through call(), which does not follow redirects, and carry cookies from one answer into the next
 * request.
 */
package com.ibm.team.repository.service.internal.compatibility.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.app.auth.IdentityHelper;
import com.ibm.team.jfs.app.auth.JazzTokenCookie;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.repository.service.internal.FriendServer;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This server (B) with its users logging in at a friend (A, a second server) as its team server.
 */
public class DelegatedAuthTest {

	/**
	 * Base path of B's friends admin service; the tests append the method name.
	 */
	private static final String FRIENDS = "/jts/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/";
	/**
	 * The same secret is given when asking A for a consumer key and when adding A as B's friend,
	 * so the two must match.
	 */
	private static final String SECRET = "jts-secret";

	private static final FriendServer jts = new FriendServer();
	private static final ServerFixture server = new ServerFixture();

	@BeforeClass
	public static void start() throws Exception {
		jts.start();
		// Both properties must be set before server.start(), so B starts already delegating to A.
		System.setProperty("servlet.useDelegatedAuthentication", "true");
		System.setProperty("jazzTeamServer.url", jts.url("/jts/"));
		server.start();
		// The key is cut out of the JSON answer with a regular expression that keeps only the
		// value of "key".
		String key = call("POST", jts.url("/jts/oauth-request-consumer"), "{\"name\":\"b\",\"secret\":\"" + SECRET + "\",\"secretType\":\"string\"}",
				"Content-Type", "application/json").body.replaceAll(".*\"key\":\"([^\"]*)\".*", "$1");
		assertEquals(200, call("POST", jts.url("/jts/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/acceptProvisionalRegistration?consumerKey="
				+ key + "&accept=true&trusted=false"), null, "Authorization", basic("ADMIN:ADMIN")).status);
		// The root services URL is URL-encoded because it goes into a query parameter.
		assertEquals(200, call("POST", b(FRIENDS + "newFriend?title=A&rootServices=" + URLEncoder.encode(jts.url("/jts/rootservices"), "UTF-8")
				+ "&oauthConsumerKey=" + key + "&oauthConsumerSecret=" + SECRET), null, "Authorization", basic("ADMIN:ADMIN")).status);
	}

	@AfterClass
	public static void stop() throws Exception {
		// B is stopped before A, and the properties are cleared only after both servers are down.
		server.stop();
		jts.stop();
		System.clearProperty("servlet.useDelegatedAuthentication");
		System.clearProperty("jazzTeamServer.url");
	}

	/**
	 * What the tests read from one HTTP answer. cookies keeps only the name=value part of each
	 * Set-Cookie header.
	 */
	static final class Response {
		int status;
		String body;
		String location;
		List<String> cookies = new ArrayList<String>();
		String authorizationUrl;
	}

	/**
	 * Turns a path into a full URL on B.
	 */
	private static String b(String path) {
		return "http://localhost:" + ServerFixture.httpPort() + path;
	}

	private static String basic(String user) {
		return "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
	}

	/** A request with the headers (name, value, …). */
	private static Response call(String method, String url, String body, String... headers) throws Exception {
		HttpURLConnection c = ServerFixture.open(url, headers);
		// Redirects are not followed, so a 302 and its Location header reach the test.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("X-Jazz-CSRF-Prevent", "1");
		ServerFixture.Answer answer = ServerFixture.send(c, method, body);
		Response r = new Response();
		r.status = answer.status;
		r.location = c.getHeaderField("Location");
		r.authorizationUrl = c.getHeaderField(OAuthHelper.X_OAUTH_AUTHORIZATION_URL);
		// On HttpURLConnection, index 0 is the status line and has no key, so the scan starts at 1
		// and ends at the first missing key. Text after the first ';' (attributes such as Path) is
		// dropped.
		for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
			if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				r.cookies.add(c.getHeaderField(i).split(";")[0]);
			}
		}
		r.body = answer.body;
		return r;
	}

	/**
	 * Returns the first cookie that starts with the prefix and has more than one character after
	 * it. With prefix "X", the cleared cookie "X=" (length 2, not above 1 + 1) is skipped, and
	 * "X=v" is returned. Returns null if none matches.
	 */
	private static String cookie(Response r, String prefix) {
		for (String cookie : r.cookies) {
			if (cookie.startsWith(prefix) && cookie.length() > prefix.length() + 1) {
				return cookie;
			}
		}
		return null;
	}

	/**
	 * Decodes the part after '?'. If there is no '?', indexOf gives -1, so the whole string is
	 * decoded. Returns null when the name is missing.
	 */
	private static String param(String url, String name) {
		for (OAuth.Parameter p : OAuth.decodeForm(url.substring(url.indexOf('?') + 1))) {
			if (p.getKey().equals(name)) {
				return p.getValue();
			}
		}
		return null;
	}

	@Test
	public void browserLogsInAtTeamServerAndIsServedAsItsUser() throws Exception {
		// The page is requested with no credentials, so B must start the login at A.
		String page = b(FRIENDS + "friendsOAuthInfo?url=" + URLEncoder.encode(jts.url("/jts/rootservices"), "UTF-8"));
		Response sent = call("GET", page, null);
		assertEquals(302, sent.status);
		assertTrue(sent.location, sent.location.startsWith(jts.url("/jts/oauth-authorize?oauth_token=")));
		String token = param(sent.location, "oauth_token");
		// B keeps the request token in a cookie whose name is the prefix followed by the token
		// itself.
		String requestTokenCookie = cookie(sent, OAuthHelper.JAF_REQUEST_TOKEN_COOKIE_PREFIX + token);
		assertNotNull(sent.cookies.toString(), requestTokenCookie);

		// ADMIN approves the request token at A, and A redirects the browser to B's oauthCallback.
		Response authorized = call("POST", jts.url("/jts/oauth-authorize"), "oauth_token=" + token + "&authorize=true", "Authorization", basic("ADMIN:ADMIN"),
				"Content-Type", "application/x-www-form-urlencoded");
		assertTrue(authorized.location, authorized.location.startsWith(b("/jts/oauthCallback?")));
		// The callback needs the request token cookie. B answers by redirecting to the page first
		// asked for and setting the access token, its secret, and the jazz token cookies.
		Response callback = call("GET", authorized.location, null, "Cookie", requestTokenCookie);
		assertEquals(302, callback.status);
		assertEquals(page, callback.location);
		assertNotNull(cookie(callback, OAuthHelper.JAF_ACCESS_TOKEN));
		assertNotNull(cookie(callback, OAuthHelper.JAF_ACCESS_TOKEN_SECRET));
		final String jazzToken = cookie(callback, JazzTokenCookie.JAZZ_AUTH_TOKEN_COOKIE_NAME);
		assertNotNull(callback.cookies.toString(), jazzToken);

		// The jazz token cookie alone is now enough for B to serve the page, which lists A's
		// consumer request URL.
		Response back = call("GET", page, null, "Cookie", jazzToken);
		assertEquals(back.body, 200, back.status);
		assertTrue(back.body, back.body.contains(jts.url("/jts/oauth-request-consumer")));
		// an administrator's call, served as A's user ADMIN: past the check of JazzAdmins, its parameter is missing
		Response served = call("POST", b(FRIENDS + "testNewFriend"), null, "Cookie", jazzToken);
		assertEquals(served.body, 400, served.status);
		assertTrue(served.body, served.body.contains("The root services URL is required"));

		// The proxy request offers only the jazz token cookie, with its value taken after the
		// first '=', and an empty header enumeration. IdentityHelper resolves that token to A's
		// user ADMIN.
		HttpServletRequest withCookie = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getCookies")
						? new Cookie[] { new Cookie(JazzTokenCookie.JAZZ_AUTH_TOKEN_COOKIE_NAME, jazzToken.substring(jazzToken.indexOf('=') + 1)) }
						: method.getName().equals("getHeaders") ? Collections.emptyEnumeration() : null);
		assertEquals("ADMIN", IdentityHelper.getCachedIdentityFromRequest(withCookie).getUserId());
	}

	@Test
	public void scriptRequestIsAnswered401() throws Exception {
		// A script request, marked by X-Requested-With, gets a 401 and A's authorization URL in a
		// header instead of a redirect.
		Response r = call("GET", b(FRIENDS + "friendsOAuthInfo?url=x"), null, "X-Requested-With", "XMLHttpRequest");
		assertEquals(401, r.status);
		assertTrue(r.authorizationUrl, r.authorizationUrl.startsWith(jts.url("/jts/oauth-authorize?oauth_token=")));
	}

	@Test
	public void openPathStaysAnonymous() throws Exception {
		// The time resource stays open to anonymous calls even while authentication is delegated.
		assertEquals(200, call("GET", b("/jts/service/com.ibm.team.repository.common.internal.IRepositoryRestService/time"), null).status);
	}

	@Test
	public void callbackWithoutTokenShowsPage() throws Exception {
		// Without a request token the callback shows a page instead of redirecting.
		Response r = call("GET", b("/jts/oauthCallback"), null);
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("authorization is done"));
	}
}
