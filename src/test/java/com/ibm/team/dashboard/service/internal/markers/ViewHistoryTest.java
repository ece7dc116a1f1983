/*
 * Exercises the view history endpoint with raw HTTP connections against one server shared by the
 * class. Visits are posted as URL-encoded forms and the markers are read back as JSON or Atom.
 * Every request logs in with basic credentials whose password is the user name, unless the user is
 * null. Each test posts under its own project, or in one case its own type, so markers that other
 * tests leave on the shared server do not change its counts or order. Lists come back newest
 * first, and count is the number of all matching markers, not just those on the page.
 */
package com.ibm.team.dashboard.service.internal.markers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The view history at /jts/view-history, on the started server, for ADMIN and GUEST. Each test
 * keeps to a project (or type) of its own.
 */
public class ViewHistoryTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	private static HttpURLConnection open(String user, String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort() + "/jts/view-history"
				+ (query == null ? "" : "?" + query)).openConnection();
		// A null user sends no Authorization header, which the 401 check relies on.
		if (user != null) {
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ':' + user).getBytes(StandardCharsets.UTF_8)));
		}
		return connection;
	}

	/**
	 * Posts name=value pairs as a form; answers the status.
	 */
	private static int post(String user, String... form) throws Exception {
		return postAs(user, "application/x-www-form-urlencoded", form).getResponseCode();
	}

	private static HttpURLConnection postAs(String user, String contentType, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// form must alternate names and values, so its length must be even; only the values are
		// encoded, e.g. ("uri", "a b") gives uri=a+b.
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = open(user, null);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		// The body is written here; the response is read only when the caller asks for its code.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	private static int postMarker(String user, String uri, String label, String type, String project) throws Exception {
		return post(user, "uri", uri, "label", label, "type", type, "application", "App", "project", project,
				"iconUri", "https://example.org/i.gif", "data", "x");
	}

	private static JSONObject getJson(String user, String query) throws Exception {
		HttpURLConnection connection = open(user, query);
		connection.setRequestProperty("Accept", "application/json");
		// The status is asserted before parsing, so an error fails here with its code rather than
		// as a parse error.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return JSONObject.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	private static long count(JSONObject result) {
		return ((Long) result.get("count")).longValue();
	}

	/** The uris of the page's markers, in order. */
	private static List<Object> uris(JSONObject result) {
		List<Object> uris = new ArrayList<Object>();
		for (Object item : (JSONArray) result.get("items")) {
			uris.add(((JSONObject) item).get("uri"));
		}
		return uris;
	}

	private static String read(HttpURLConnection connection) throws Exception {
		// For a status of 400 or more the body is on the error stream, and getInputStream would
		// throw instead.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aPostedVisitIsReadBackAsJson() throws Exception {
		// ADMIN is given an email address so that the marker's email field can be checked.
		IContributorService contributors = ServerFixture.service(IContributorService.class);
		IContributor admin = (IContributor) ServerFixture.service(IRepositoryItemService.class)
				.fetchItem(contributors.fetchContributorByUserId("ADMIN"), IRepositoryItemService.COMPLETE).getWorkingCopy();
		admin.setEmailAddress("admin@example.org");
		contributors.saveContributor(admin);

		assertEquals(200, post("ADMIN", "uri", "https://example.org/item/1", "label", "Item 1", "type", "t.workitem", "application", "App",
				"project", "P1", "iconUri", "https://example.org/i.gif", "data", "x"));

		JSONObject result = getJson("ADMIN", "project=P1");
		assertEquals(1, count(result));
		JSONObject item = (JSONObject) ((JSONArray) result.get("items")).get(0);
		assertEquals("https://example.org/item/1", item.get("uri"));
		assertEquals("Item 1", item.get("label"));
		assertEquals("https://example.org/i.gif", item.get("icon"));
		assertEquals("t.workitem", item.get("type"));
		assertEquals("App", item.get("application"));
		assertEquals("P1", item.get("project"));
		assertEquals("x", item.get("data"));
		assertEquals("ADMIN", item.get("author"));
		assertEquals("admin@example.org", item.get("email"));

		assertEquals(401, open(null, "project=P1").getResponseCode());
	}

	@Test
	public void aVisitOfTheSameUriAgainRewritesItsMarker() throws Exception {
		postMarker("ADMIN", "https://example.org/again/1", "First", "t.workitem", "P2");
		postMarker("ADMIN", "https://example.org/again/2", "Other", "t.workitem", "P2");
		// Posting a uri already in the history rewrites its marker rather than adding one: the
		// count stays 2, and again/1 comes first again with the new label and type.
		postMarker("ADMIN", "https://example.org/again/1", "Second", "t.plan", "P2");

		JSONObject result = getJson("ADMIN", "project=P2");
		assertEquals(2, count(result));
		assertEquals(List.of("https://example.org/again/1", "https://example.org/again/2"), uris(result));
		JSONObject item = (JSONObject) ((JSONArray) result.get("items")).get(0);
		assertEquals("Second", item.get("label"));
		assertEquals("t.plan", item.get("type"));
	}

	@Test
	public void filtersPickTheMarkersNewestFirstAndCountAllThatMatch() throws Exception {
		postMarker("ADMIN", "https://example.org/f/1", "1", "t.a", "P3");
		post("ADMIN", "uri", "https://example.org/f/2", "type", "t.b", "application", "Other", "project", "P3");
		postMarker("ADMIN", "https://example.org/f/3", "3", "t.c", "P3");
		postMarker("ADMIN", "https://example.org/f/4", "4", "t.a", "P3");

		assertEquals(List.of("https://example.org/f/4", "https://example.org/f/3", "https://example.org/f/2", "https://example.org/f/1"),
				uris(getJson("ADMIN", "project=P3")));
		// Repeated type parameters match any of the types; repeated exclude parameters drop each
		// listed uri.
		assertEquals(List.of("https://example.org/f/4", "https://example.org/f/2", "https://example.org/f/1"),
				uris(getJson("ADMIN", "project=P3&type=t.a&type=t.b")));
		assertEquals(List.of("https://example.org/f/2"), uris(getJson("ADMIN", "project=P3&application=Other")));
		assertEquals(List.of("https://example.org/f/4", "https://example.org/f/1"),
				uris(getJson("ADMIN", "project=P3&exclude=https://example.org/f/3&exclude=https://example.org/f/2")));
		assertEquals(0, count(getJson("ADMIN", "project=P3&type=t.none")));

		// startIndex is zero-based: skipping the newest, f/4, leaves f/3 and f/2 for a size of 2,
		// while count still reports all 4.
		JSONObject page = getJson("ADMIN", "project=P3&size=2&startIndex=1");
		assertEquals(4, count(page));
		assertEquals(List.of("https://example.org/f/3", "https://example.org/f/2"), uris(page));
	}

	@Test
	public void eachUserSeesOnlyTheirOwnMarkers() throws Exception {
		postMarker("ADMIN", "https://example.org/u/1", "Admin's", "t.a", "P4");
		// GUEST cannot act for ADMIN through the user parameter: the marker GUEST posts naming
		// ADMIN is missing from ADMIN's list, and GUEST's read naming ADMIN gets only GUEST's
		// marker.
		assertEquals(200, post("GUEST", "uri", "https://example.org/u/2", "project", "P4", "user", "ADMIN"));

		assertEquals(List.of("https://example.org/u/1"), uris(getJson("ADMIN", "project=P4")));
		assertEquals(List.of("https://example.org/u/2"), uris(getJson("GUEST", "project=P4&user=ADMIN")));
	}

	@Test
	public void theOldestMarkersOfAUserAndTypeOverTheScrubLimitAreDeleted() throws Exception {
		// Posts 21 markers of one type, s/0 to s/20; with 20 kept per user and type only the
		// oldest, s/0, goes, leaving s/20 newest and s/1 oldest, and size=30 keeps the page from
		// hiding the cut.
		for (int i = 0; i <= 20; i++) {
			assertEquals(200, postMarker("ADMIN", "https://example.org/s/" + i, "S", "t.scrub", "P5"));
		}
		JSONObject result = getJson("ADMIN", "type=t.scrub&size=30");
		assertEquals(20, count(result));
		assertEquals("https://example.org/s/20", uris(result).get(0));
		assertEquals("https://example.org/s/1", uris(result).get(19));
	}

	@Test
	public void withoutAnAcceptHeaderOrAskedForAtomTheHistoryIsAnAtomFeed() throws Exception {
		postMarker("ADMIN", "https://example.org/atom/1", "Atom & entry", "t.a", "P6");
		// A null entry leaves Accept unset, so Atom must be the default as well as the answer to
		// an explicit Atom request.
		for (String accept : new String[] { null, "application/atom+xml" }) {
			HttpURLConnection connection = open("ADMIN", "project=P6");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			String feed = read(connection);
			assertEquals(200, connection.getResponseCode());
			assertTrue(connection.getContentType().startsWith("application/atom+xml"));
			assertTrue(feed, feed.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\""));
			// The feed's id is the endpoint URL and its author is the requesting user; each
			// entry's title is escaped, and its id is the marker's uri.
			assertTrue(feed, feed.contains("<title>View History</title><id>http://localhost:" + ServerFixture.httpPort() + "/jts/view-history</id>"));
			assertTrue(feed, feed.contains("<name>ADMIN</name>"));
			assertTrue(feed, feed.contains("<entry><title>Atom &amp; entry</title><id>https://example.org/atom/1</id>"));
		}
	}

	@Test
	public void badPostsAreRefused() throws Exception {
		// A post with no uri is refused with a message about the missing parameter; a uri that is
		// not a URL and a body that is not a form are refused too.
		HttpURLConnection missing = postAs("ADMIN", "application/x-www-form-urlencoded", "label", "No uri");
		assertEquals(400, missing.getResponseCode());
		assertTrue(read(missing).contains("Missing URL parameter"));
		assertEquals(400, post("ADMIN", "uri", "not a url"));
		assertEquals(400, postAs("ADMIN", "text/plain", "uri", "https://example.org/ct").getResponseCode());
		// None of the refused posts, none of which names a project, appears under the empty
		// project.
		assertEquals(0, count(getJson("ADMIN", "project=")));
	}

	@Test
	public void fieldsAreLimitedInBytes() throws Exception {
		// The limits count bytes, and one ASCII letter is one byte: an application of 250 is
		// accepted and 251 refused, and data of 32769 is refused.
		assertEquals(200, post("ADMIN", "uri", "https://example.org/b/1", "project", "P7", "application", "a".repeat(250)));
		assertEquals(400, post("ADMIN", "uri", "https://example.org/b/2", "project", "P7", "application", "a".repeat(251)));
		assertEquals(400, post("ADMIN", "uri", "https://example.org/b/3", "project", "P7", "data", "d".repeat(32769)));
		assertEquals(List.of("https://example.org/b/1"), uris(getJson("ADMIN", "project=P7")));
	}

	@Test
	public void pagesOutsideTheMarkersAreEmptyOrStartAtTheFirst() throws Exception {
		for (int i = 0; i < 7; i++) {
			postMarker("ADMIN", "https://example.org/p/" + i, "P", "t.a", "P8");
		}
		assertEquals(5, uris(getJson("ADMIN", "project=P8")).size());
		// A start past the end gives an empty page, while count still reports all 7.
		JSONObject past = getJson("ADMIN", "project=P8&startIndex=7");
		assertEquals(7, count(past));
		assertEquals(0, uris(past).size());
		// A negative start is not moved to zero: start -1 with size 3 spans positions -1 to 1, so
		// only the two newest come back.
		assertEquals(List.of("https://example.org/p/6", "https://example.org/p/5"), uris(getJson("ADMIN", "project=P8&startIndex=-1&size=3")));
		// A start that is not a number counts as the first position.
		assertEquals(List.of("https://example.org/p/6"), uris(getJson("ADMIN", "project=P8&startIndex=x&size=1")));
	}
}
