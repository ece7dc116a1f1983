/*
 * Exercises the logout service of a running server over plain HTTP. The helper `logout` opens one
 * connection carrying the verb, the anti-forgery header, ADMIN's BASIC credentials and an optional
 * cookie, and leaves redirects unfollowed so that a 302 and its Location can be read. The first
 * test borrows `OAuthProviderTest`'s static helpers to get an approved consumer and an access
 * token, then shows that logout expires that token. The second test turns on delegated
 * authentication through system properties and clears them in `finally` afterwards.
 */
package com.ibm.team.repository.service.internal.oauth;

import static org.junit.Assert.assertEquals;

import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Logout on a started server: the redirect, the OAuth token it expires, and the redirect to the
 * team server's logout in delegated mode. Logout ends the caller's floating licence leases first,
 * so it runs once a licence service is registered.
 */
public class LogoutRestServiceTest {

	private static final String LOGOUT = "/jts/service/com.ibm.team.repository.service.internal.ILogoutRestService";
	/**
	 * The target holds an '&' and a space, so it must go through `enc` as a query value; the tests
	 * expect the server to decode it back to exactly this text in Location.
	 */
	private static final String REDIRECT_URL = "http://localhost/after?x=1&y=a b";
	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	private static HttpURLConnection logout(String verb, String query, String cookie) throws Exception {
		// `OAuthProviderTest.url` prefixes the path with localhost and the fixture's HTTP port.
		HttpURLConnection c = (HttpURLConnection) new URL(OAuthProviderTest.url(LOGOUT + query)).openConnection();
		// Without this, HttpURLConnection would follow the 302 and report the target page's status
		// instead of the redirect and its Location header.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(verb);
		c.setRequestProperty("X-Jazz-CSRF-Prevent", "1");
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8)));
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		return c;
	}

	private static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	@Test
	public void logoutRedirectsToTheURLAndExpiresTheToken() throws Exception {
		HttpURLConnection redirected = logout("GET", "?redirectURL=" + enc(REDIRECT_URL), null);
		assertEquals(302, redirected.getResponseCode());
		assertEquals(REDIRECT_URL, redirected.getHeaderField("Location"));
		// With no redirectURL, logout answers 200 rather than a redirect.
		assertEquals(200, logout("POST", "", null).getResponseCode());

		String key = OAuthProviderTest.approved("s9");
		String[] token = OAuthProviderTest.accessToken(key, "s9");
		assertEquals(200, OAuthProviderTest.signedAdminCall(key, "s9", token[0], token[1], key).status);
		// expire-token names the access token to end for that consumer; the same signed call that
		// just answered 200 must now get 401.
		assertEquals(200, logout("POST", "?consumer=" + key + "&expire-token=" + token[0], null).getResponseCode());
		assertEquals(401, OAuthProviderTest.signedAdminCall(key, "s9", token[0], token[1], key).status);
	}

	@Test
	public void delegatedLogoutGoesOnToTheTeamServersLogout() throws Exception {
		// The team server URL points back at this same server, so the friend registered below is
		// the server itself.
		String jts = "http://localhost:" + ServerFixture.httpPort() + "/jts";
		FriendsConfig.addFriend("jts", URI.create(jts + "/rootservices"), "jtsKey", "jtsSecret", Collections.singletonList(jts));
		System.setProperty(AppModeUtil.USE_DELEGATED_AUTHENTICATION_PROPERTY, "true");
		System.setProperty("jazzTeamServer.url", jts);
		try {
			HttpURLConnection redirected = logout("GET", "?redirectURL=" + enc(REDIRECT_URL), "JAZZ_AUTH_TOKEN=tok1");
			assertEquals(302, redirected.getResponseCode());
			// `substring(4)` drops the leading "/jts" of LOGOUT because `jts` already ends with
			// it; the expected Location keeps the encoded redirect and appends the friend's
			// consumer key "jtsKey" and the cookie's value "tok1" as expire-token.
			assertEquals(jts + LOGOUT.substring(4) + "?redirectURL=" + enc(REDIRECT_URL) + "&consumer=jtsKey&expire-token=tok1", redirected.getHeaderField("Location"));
		} finally {
			System.clearProperty(AppModeUtil.USE_DELEGATED_AUTHENTICATION_PROPERTY);
			System.clearProperty("jazzTeamServer.url");
		}
	}
}
