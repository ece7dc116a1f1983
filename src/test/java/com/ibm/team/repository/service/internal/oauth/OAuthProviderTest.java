/*
 * Acts as an OAuth 1.0a client of the server's provider over HTTP. `url` makes addresses absolute
 * on the fixture's port, and `http` sends one request and gathers status, headers and body into a
 * `Response`. `sign` builds a signed Authorization header with the net.oauth library. `register`,
 * `approved` and `accessToken` chain these into consumer creation, administrator approval and the
 * three legs. `LogoutRestServiceTest` reuses these package-visible helpers. The tests check each
 * step's statuses, token expiry and idle timeout, pre-authorized and implicit keys, and the
 * checkauth endpoint.
 */
package com.ibm.team.repository.service.internal.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * An OAuth 1.0a client against the started server: consumer registration and approval, the
 * three-legged flow, signed service requests, pre-authorized and implicit keys, and checkauth.
 */
public class OAuthProviderTest {

	private static final String REST = "/jts/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/";
	/** A call that needs JazzAdmins: it answers 200 only to an administrator. */
	private static final String ADMIN_CALL = REST + "setConsumerAttributes";

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/**
	 * A plain holder that `http` fills in; headers is the connection's own header map.
	 */
	static final class Response {
		int status;
		String body;
		Map<String, List<String>> headers;

		/**
		 * Names are matched ignoring case, since the map keeps whatever spelling the server sent;
		 * the status line's entry has a null key, which equalsIgnoreCase treats as no match. The
		 * first value is returned, or null when the header is absent.
		 */
		String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (name.equalsIgnoreCase(e.getKey())) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		/**
		 * Decodes the body as application/x-www-form-urlencoded, the form the token endpoints
		 * answer in; when a name repeats, its last value wins.
		 */
		Map<String, String> form() {
			Map<String, String> values = new HashMap<String, String>();
			for (OAuth.Parameter p : OAuth.decodeForm(body)) {
				values.put(p.getKey(), p.getValue());
			}
			return values;
		}
	}

	static String url(String path) {
		return "http://localhost:" + ServerFixture.httpPort() + path;
	}

	/**
	 * A request; user "USER:PASSWORD" logs in by BASIC, authorization is an Authorization header.
	 */
	static Response http(String method, String path, String user, String authorization, String contentType, String body) throws Exception {
		// A path already starting with "http" is used as it is, otherwise it is made absolute on
		// the fixture's port; the anti-forgery header pair goes along on every request.
		HttpURLConnection c = ServerFixture.open(path.startsWith("http") ? path : url(path), "X-Jazz-CSRF-Prevent", "1");
		c.setInstanceFollowRedirects(false);
		if (user != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		// When both are given, this second setRequestProperty replaces the BASIC header, so an
		// explicit authorization wins over the user.
		if (authorization != null) {
			c.setRequestProperty("Authorization", authorization);
		}
		// Content-Type is sent only with a body; a null body leaves it unset even if a type is
		// passed.
		if (body != null) {
			c.setRequestProperty("Content-Type", contentType);
		}
		ServerFixture.Answer answer = ServerFixture.send(c, method, body);
		Response r = new Response();
		r.status = answer.status;
		// Headers are read after the send, so they are those of the answer.
		r.headers = c.getHeaderFields();
		r.body = answer.body;
		return r;
	}

	/**
	 * The Authorization header of a request signed with HMAC-SHA1 by the consumer and token; the
	 * extra parameters are signed and sent in the header.
	 */
	static String sign(String method, String url, String key, String secret, String token, String tokenSecret, String... extra) throws Exception {
		// Only the consumer key and secret matter for signing, so the callback and provider are
		// null; a null token, as in the request-token leg, signs with the consumer alone.
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, key, secret, null));
		accessor.accessToken = token;
		accessor.tokenSecret = tokenSecret;
		// The extra values alternate name, value; net.oauth adds the required oauth_ parameters
		// such as nonce and timestamp and computes the signature over them.
		OAuthMessage message = accessor.newRequestMessage(method, url, OAuth.newList(extra));
		return message.getAuthorizationHeader(null);
	}

	static String register(String secret) throws Exception {
		Response r = http("POST", "/jts/oauth-request-consumer", null, null, "application/json",
				"{\"name\":\"b\",\"secret\":\"" + secret + "\",\"secretType\":\"string\",\"trusted\":false}");
		// The body is the assertion message, so a failed registration shows the server's answer.
		assertEquals(r.body, 200, r.status);
		return (String) JSONObject.parse(new StringReader(r.body)).get("key");
	}

	static String approved(String secret) throws Exception {
		String key = register(secret);
		// Approval is an administrator's call, so it logs in as ADMIN by BASIC and marks the
		// consumer untrusted.
		assertEquals(200, http("POST", REST + "acceptProvisionalRegistration?consumerKey=" + key + "&accept=true&trusted=false", "ADMIN:ADMIN", null, null, null).status);
		return key;
	}

	static Map<String, String> status(String... keys) throws Exception {
		StringBuilder query = new StringBuilder();
		for (String key : keys) {
			// Builds "?key=a&key=b" for keys a and b: "?" before the first, "&" before each later
			// one.
			query.append(query.length() == 0 ? "?" : "&").append("key=").append(key);
		}
		Response r = http("GET", "/jts/oauth-request-consumer" + query, null, null, null, null);
		Map<String, String> statuses = new HashMap<String, String>();
		// Maps each entry of the "statuses" array from its key to its status string.
		for (Object o : (JSONArray) JSONObject.parse(new StringReader(r.body)).get("statuses")) {
			statuses.put((String) ((JSONObject) o).get("key"), (String) ((JSONObject) o).get("status"));
		}
		return statuses;
	}

	/**
	 * The three legs for ADMIN: the access token and its secret.
	 */
	static String[] accessToken(String key, String secret) throws Exception {
		// First leg: signed with the consumer only and a callback; the form answer gives
		// oauth_token and oauth_token_secret.
		Map<String, String> request = http("POST", "/jts/oauth-request-token", null,
				sign("POST", url("/jts/oauth-request-token"), key, secret, null, null, "oauth_callback", "http://localhost/cb"), null, null).form();
		String token = request.get("oauth_token");
		// ADMIN approves the request token; the server redirects to the callback with the token
		// and its verifier in the query.
		Response authorized = http("POST", "/jts/oauth-authorize", "ADMIN:ADMIN", null, "application/x-www-form-urlencoded", "oauth_token=" + token + "&authorize=true");
		// Takes the query after '?' in Location and reads its second parameter, relying on the
		// order oauth_token then oauth_verifier that `threeLeggedFlowGivesAnAccessToken` asserts.
		String verifier = OAuth.decodeForm(authorized.header("Location").split("\\?")[1]).get(1).getValue();
		// Third leg: signed with the request token and its secret, and carrying the verifier.
		Map<String, String> access = http("POST", "/jts/oauth-access-token", null,
				sign("POST", url("/jts/oauth-access-token"), key, secret, token, request.get("oauth_token_secret"), "oauth_verifier", verifier), null, null).form();
		return new String[] { access.get("oauth_token"), access.get("oauth_token_secret") };
	}

	/** The administrator's call, signed with the consumer and token. */
	static Response signedAdminCall(String key, String secret, String token, String tokenSecret, String consumerKey) throws Exception {
		// consumerKey and trusted travel in the query the server receives and are also passed as
		// signed parameters, with the URL signed without its query, so both sides sign the same
		// parameter set.
		String path = ADMIN_CALL + "?consumerKey=" + consumerKey + "&trusted=false";
		return http("POST", path, null, sign("POST", url(ADMIN_CALL), key, secret, token, tokenSecret, "consumerKey", consumerKey, "trusted", "false"), null, null);
	}

	@Test
	public void consumersRegisterAndTellTheirStatus() throws Exception {
		// The rootservices document must advertise the request-consumer URL, quoted.
		assertTrue(http("GET", "/jts/rootservices", null, null, null, null).body.contains("\"" + url("/jts/oauth-request-consumer") + "\""));
		String key = register("s3");
		Map<String, String> statuses = status(key, "X");
		assertEquals("PENDING", statuses.get(key));
		// A key the server never issued is reported as UNKNOWN rather than left out.
		assertEquals("UNKNOWN", statuses.get("X"));

		Response noSecret = http("POST", "/jts/oauth-request-consumer", null, null, "application/json", "{\"name\":\"b\",\"secretType\":\"string\"}");
		// A registration without a secret is refused with 400.
		assertEquals(400, noSecret.status);
	}

	@Test
	public void onlyAnAdministratorApprovesARegistration() throws Exception {
		String key = register("s4");
		String accept = REST + "acceptProvisionalRegistration?consumerKey=" + key + "&accept=true&trusted=false";
		// GUEST gets 403 and the consumer stays PENDING, so a refused approval changes nothing.
		assertEquals(403, http("POST", accept, "GUEST:GUEST", null, null, null).status);
		assertEquals("PENDING", status(key).get(key));
		assertEquals(200, http("POST", accept, "ADMIN:ADMIN", null, null, null).status);
		assertEquals("APPROVED", status(key).get(key));
		// Approval is also visible through the internal registration service, not only through the
		// status endpoint.
		assertTrue(ServerFixture.service(IInternalOAuthConsumerRegistrationService.class).isRegisteredConsumer(key));

		// another server's request-consumer URL (here this one's) registers a secret and gives its key
		Response remote = http("POST", REST + "requestRemoteProvisionalKey?title=t&consumerSecret=s5&trusted=true&url=" + url("/jts/oauth-request-consumer"),
				"ADMIN:ADMIN", null, null, null);
		assertEquals(remote.body, 200, remote.status);
		// Pulls the key out of the JSON body by a whole-text regex; '.' doesn't cross line breaks,
		// so this works only while the body is on one line.
		String remoteKey = remote.body.replaceAll(".*\"key\":\"([^\"]+)\".*", "$1");
		assertEquals("PENDING", status(remoteKey).get(remoteKey));
	}

	@Test
	public void threeLeggedFlowGivesAnAccessToken() throws Exception {
		String key = approved("s6");
		Map<String, String> request = http("POST", "/jts/oauth-request-token", null,
				sign("POST", url("/jts/oauth-request-token"), key, "s6", null, null, "oauth_callback", "http://localhost/cb"), null, null).form();
		// The request-token answer must confirm the callback, as OAuth 1.0a requires.
		assertEquals("true", request.get("oauth_callback_confirmed"));
		String token = request.get("oauth_token");

		Response form = http("GET", "/jts/oauth-authorize?oauth_token=" + token, "ADMIN:ADMIN", null, null, null);
		assertEquals(200, form.status);
		assertTrue(form.body, form.body.contains("name=\"authorize\"") && form.body.contains(token));
		// The same authorize page without a login answers 401.
		assertEquals(401, http("GET", "/jts/oauth-authorize?oauth_token=" + token, null, null, null, null).status);

		Response authorized = http("POST", "/jts/oauth-authorize", "ADMIN:ADMIN", null, "application/x-www-form-urlencoded", "oauth_token=" + token + "&authorize=true");
		assertEquals(302, authorized.status);
		String location = authorized.header("Location");
		assertTrue(location, location.startsWith("http://localhost/cb?oauth_token=" + token + "&oauth_verifier="));
		// 15 is the length of "oauth_verifier=", so the verifier is the rest of Location.
		String verifier = location.substring(location.indexOf("oauth_verifier=") + 15);

		String accessUrl = url("/jts/oauth-access-token");
		// A wrong verifier "x" gives 400 and doesn't use up the request token, since the right
		// verifier then succeeds.
		Response wrong = http("POST", "/jts/oauth-access-token", null, sign("POST", accessUrl, key, "s6", token, request.get("oauth_token_secret"), "oauth_verifier", "x"), null, null);
		assertEquals(400, wrong.status);
		Map<String, String> access = http("POST", "/jts/oauth-access-token", null,
				sign("POST", accessUrl, key, "s6", token, request.get("oauth_token_secret"), "oauth_verifier", verifier), null, null).form();
		// Access tokens are 32 characters long.
		assertEquals(32, access.get("oauth_token").length());
		assertEquals(200, signedAdminCall(key, "s6", access.get("oauth_token"), access.get("oauth_token_secret"), key).status);

		// An unknown consumer key is refused with 401, and the problem is named in the form body.
		Response unknown = http("POST", "/jts/oauth-request-token", null, sign("POST", url("/jts/oauth-request-token"), "nokey", "s", null, null, "oauth_callback", "oob"), null, null);
		assertEquals(401, unknown.status);
		assertTrue(unknown.body, unknown.body.contains("oauth_problem=invalid_consumer_key"));

		// out of band: the user reads the result page
		String oob = http("POST", "/jts/oauth-request-token", null,
				sign("POST", url("/jts/oauth-request-token"), key, "s6", null, null, "oauth_callback", "oob"), null, null).form().get("oauth_token");
		Response page = http("POST", "/jts/oauth-authorize", "ADMIN:ADMIN", null, "application/x-www-form-urlencoded", "oauth_token=" + oob + "&authorize=true");
		assertEquals(200, page.status);
		assertTrue(page.body, page.body.contains("ADMIN"));
	}

	@Test
	public void signedRequestsRunAsTheUserUntilTheTokenExpires() throws Exception {
		String key = approved("s7");
		String[] token = accessToken(key, "s7");
		assertEquals(200, signedAdminCall(key, "s7", token[0], token[1], key).status);

		// The expire-token endpoint is signed with the very token to be expired and takes no extra
		// parameters.
		assertEquals(200, http("POST", "/jts/oauth-expire-token", null, sign("POST", url("/jts/oauth-expire-token"), key, "s7", token[0], token[1]), null, null).status);
		Response expired = signedAdminCall(key, "s7", token[0], token[1], key);
		assertEquals(401, expired.status);
		assertTrue(expired.body, expired.body.contains("invalid_expired_token"));

		// A fresh token, never used after it is issued, to check the idle timeout.
		String[] idle = accessToken(key, "s7");
		// With the timeout property at "1" and a 2.1-second wait, the idle token is refused; the
		// property is cleared in finally so later tests keep the default.
		System.setProperty("oauth.accessToken.timeout", "1");
		try {
			Thread.sleep(2100);
			assertEquals(401, signedAdminCall(key, "s7", idle[0], idle[1], key).status);
		} finally {
			System.clearProperty("oauth.accessToken.timeout");
		}
	}

	@Test
	public void aPreAuthorizedConsumerSignsAsItsUserWithAnEmptyToken() throws Exception {
		String key = approved("s8");
		// An empty token and secret are refused while the consumer has no user bound to it.
		assertEquals(401, signedAdminCall(key, "s8", "", "", key).status);
		// Setting userId=ADMIN on the consumer lets it sign as ADMIN with an empty token, so the
		// same call now answers 200.
		assertEquals(200, http("POST", ADMIN_CALL + "?consumerKey=" + key + "&trusted=false&userId=ADMIN", "ADMIN:ADMIN", null, null, null).status);
		assertEquals(200, signedAdminCall(key, "s8", "", "", key).status);
	}

	@Test
	public void implicitKeysAreMadeOnceAndSignAsTheUser() throws Exception {
		IOAuthImplicitKeyService.KeyAndSecret kas = implicitKey("ADMIN");
		// The implicit key's access token comes from the service, and the key's secret serves as
		// both consumer and token secret.
		String token = ServerFixture.service(IOAuthImplicitKeyService.class).getAccessToken(kas.key, "ADMIN");
		assertEquals(200, signedAdminCall(kas.key, kas.secret, token, kas.secret, kas.key).status);
		try {
			// An implicit key for a user that doesn't exist must fail with OAuthException.
			implicitKey("nobody");
			fail("no such user");
		} catch (OAuthException expected) {
			// the user must exist
		}
		// After a restart, the same component and user get the same key back, while another
		// component name gets a different key.
		server.restart();
		IOAuthImplicitKeyService.KeyAndSecret again = implicitKey("ADMIN");
		assertEquals(kas.key, again.key);
		assertNotEquals(kas.key, implicitKey2());
	}

	private static String implicitKey2() throws Exception {
		// The runAsAdmin callback can only throw TeamRepositoryException, so OAuthException is
		// wrapped inside it.
		return TeamServiceContext.runAsAdmin(() -> {
			try {
				return ServerFixture.service(IOAuthImplicitKeyService.class).getKeyAndSecret("OtherComponent", "ADMIN").key;
			} catch (OAuthException e) {
				throw new TeamRepositoryException(e);
			}
		});
	}

	/**
	 * Unwraps the OAuthException that the callback had to wrap, so callers can catch it directly;
	 * any other failure is rethrown as it is.
	 */
	private static IOAuthImplicitKeyService.KeyAndSecret implicitKey(String user) throws Exception {
		try {
			return TeamServiceContext.runAsAdmin(() -> {
				try {
					return ServerFixture.service(IOAuthImplicitKeyService.class).getKeyAndSecret("LocalOauthProvider", user);
				} catch (OAuthException e) {
					throw new TeamRepositoryException(e);
				}
			});
		} catch (TeamRepositoryException e) {
			if (e.getCause() instanceof OAuthException) {
				throw (OAuthException) e.getCause();
			}
			throw e;
		}
	}

	@Test
	public void checkauthTellsWhoSignedARequestText() throws Exception {
		String key = approved("s9");
		String[] token = accessToken(key, "s9");
		String target = url("/jts/service/x/y");
		// The text is a request line plus an Authorization header signed for a GET on the target;
		// checkauth validates that text rather than its own request.
		String text = "GET " + target + " HTTP/1.1\nAuthorization: " + sign("GET", target, key, "s9", token[0], token[1]) + "\n";
		Response signed = http("POST", "/jts/checkauth", null, null, "text/plain;charset=UTF-8", text);
		// The answer is a form in a fixed order: the flag, the user, the roles, then the token and
		// its secret.
		assertEquals("authenticated=true&user_principal=ADMIN&user_roles=JazzAdmins&oauth_token=" + token[0] + "&oauth_secret=" + token[1], signed.body);

		Response unsigned = http("POST", "/jts/checkauth", null, null, "text/plain;charset=UTF-8", "GET " + target + " HTTP/1.1\n");
		// Unsigned text is answered with authenticated=false and a challenge header instead of an
		// HTTP error.
		assertTrue(unsigned.body, unsigned.body.startsWith("authenticated=false&auth_challenge_header="));
	}
}
