/*
 * Drives the dashboard endpoints over HTTP against one server shared by the whole class. Each
 * request goes through call, which opens the connection through the fixture, logs in with basic
 * credentials whose password is the user name, and adds the CSRF header. create posts the form for
 * a mini dashboard, and get adds an RDF Accept header. Where a result waits on indexing to catch
 * up with a write, the test polls for up to a minute instead of asserting at once.
 */
package com.ibm.team.dashboard.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.ServerFixture.Answer;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The dashboards at /jts/dashboards and their queries at /jts/dashboard-query, on the started
 * server, through its own storage and query over OAuth-signed HTTP.
 */
public class DashboardServiceTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	static String root() {
		return "http://localhost:" + ServerFixture.httpPort() + "/jts";
	}

	static Answer call(String user, String method, String path, String body, String... headers) throws Exception {
		HttpURLConnection connection = ServerFixture.open(root() + path, headers);
		// The password is the user name itself, so ADMIN and GUEST must exist with those passwords
		// on the fixture's server.
		connection.setRequestProperty("Authorization", ServerFixture.basic(user, user));
		connection.setRequestProperty("X-Jazz-CSRF-Prevent", "1");
		return ServerFixture.send(connection, method, body);
	}

	static Answer create(String user) throws Exception {
		// The relation is the caller's own user URL, percent-encoded as form values must be.
		String form = "type=mini&relation=" + URLEncoder.encode(root() + "/users/" + user, "UTF-8");
		return call(user, "POST", "/dashboards", form, "Content-Type", "application/x-www-form-urlencoded");
	}

	static Answer get(String user, String path, String... headers) throws Exception {
		// Headers are flat name/value pairs; the Accept pair goes first and the caller's pairs
		// follow, so get(u, p, "If-None-Match", t) sends Accept, application/rdf+xml,
		// If-None-Match, t.
		String[] all = new String[headers.length + 2];
		all[0] = "Accept";
		all[1] = "application/rdf+xml";
		System.arraycopy(headers, 0, all, 2, headers.length);
		return call(user, "GET", path, null, all);
	}

	@Test
	public void createReadUpdateDelete() throws Exception {
		Answer post = create("ADMIN");
		assertEquals(post.body, 201, post.status);
		String location = post.header("Location");
		assertTrue(location, location.matches(".*/jts/dashboards/\\d+"));
		String path = location.substring(location.indexOf("/dashboards"));

		Answer got = get("ADMIN", path);
		assertEquals(got.body, 200, got.status);
		assertTrue(got.body, got.body.contains("jdb:relation") && got.body.contains(root() + "/users/ADMIN"));
		assertTrue(got.body, got.body.contains("rdf:about=\"" + location + "\""));
		String etag = got.header("ETag");
		// The ETag must be one quoted value with a colon between its two halves; sending it back
		// unchanged as If-None-Match must give 304 Not Modified.
		assertTrue(etag, etag.matches("\"[^\"]+:[^\"]+\""));
		assertEquals(304, get("ADMIN", path, "If-None-Match", etag).status);

		Answer head = call("ADMIN", "HEAD", path, null, "Accept", "application/rdf+xml");
		assertEquals(200, head.status);
		assertEquals(etag, head.header("ETag"));
		assertEquals("", head.body);

		// Inserting an itemId right after the type changes the content, so the PUT must hand back
		// a new ETag.
		String changed = got.body.replace("<jdb:type>mini</jdb:type>", "<jdb:type>mini</jdb:type><jdb:itemId>_abc</jdb:itemId>");
		Answer put = call("ADMIN", "PUT", path, changed, "Content-Type", "application/rdf+xml", "If-Match", etag);
		assertEquals(put.body, 200, put.status);
		assertNotEquals(etag, put.header("ETag"));
		// Keeps everything after the first colon and puts x before it, e.g. "m1:r:2" becomes
		// "x:r:2"; a PUT with this If-Match must fail with 412.
		String wrongMappings = "\"x" + etag.substring(etag.indexOf(':'));
		assertEquals(412, call("ADMIN", "PUT", path, changed, "Content-Type", "application/rdf+xml", "If-Match", wrongMappings).status);

		// The text between the first colon and the closing quote is the revision, e.g. "m1:r:2"
		// gives r:2; that revision still shows the content from before the PUT, without _abc.
		String revision = etag.substring(etag.indexOf(':') + 1, etag.length() - 1);
		Answer old = get("ADMIN", path + "?revision=" + revision);
		assertEquals(old.body, 200, old.status);
		assertTrue(!old.body.contains("_abc") && get("ADMIN", path).body.contains("_abc"));

		// GUEST may not delete ADMIN's dashboard; once ADMIN deletes it, reading it answers 410
		// Gone rather than 404.
		assertEquals(403, call("GUEST", "DELETE", path, null).status);
		assertEquals(200, call("ADMIN", "DELETE", path, null).status);
		assertEquals(410, get("ADMIN", path).status);
	}

	@Test
	public void itemIdFoundThroughSparql() throws Exception {
		String path = path(create("ADMIN"));
		String itemId = com.ibm.team.repository.common.UUID.generate().getUuidValue();
		Answer got = get("ADMIN", path);
		String changed = got.body.replace("<jdb:type>mini</jdb:type>", "<jdb:type>mini</jdb:type><jdb:itemId>" + itemId + "</jdb:itemId>");
		assertEquals(200, call("ADMIN", "PUT", path, changed, "Content-Type", "application/rdf+xml").status);
		// The dashboard is read through its item id, which answers 404 until the change is
		// indexed; the loop re-reads every 500 ms for up to 60 s.
		Answer byId = get("ADMIN", "/dashboards/" + itemId);
		for (long end = System.currentTimeMillis() + 60000; byId.status == 404 && System.currentTimeMillis() < end; Thread.sleep(500)) {
			byId = get("ADMIN", "/dashboards/" + itemId);
		}
		assertEquals(byId.body, 200, byId.status);
		assertTrue(byId.body, byId.body.contains(itemId));
	}

	@Test
	public void queries() throws Exception {
		String location = create("ADMIN").header("Location");
		// The same short query, with a page size of 10, is asked for both as SPARQL JSON results
		// and as an Atom feed, chosen by Accept.
		String q = "/dashboard-query?size=10&q=" + URLEncoder.encode("jdb:type \"mini\"", "UTF-8");
		Answer json = call("ADMIN", "GET", q, null, "Accept", "application/json");
		assertEquals(json.body, 200, json.status);
		assertTrue(json.body, json.body.contains("\"bindings\"") && json.body.contains(location));
		Answer atom = call("ADMIN", "GET", q, null, "Accept", "application/atom+xml");
		assertEquals(atom.body, 200, atom.status);
		assertTrue(atom.body, atom.body.contains("<feed") && atom.body.contains("<id>" + location + "</id>"));
		String sparql = "SELECT ?uri WHERE { ?uri <http://galbenia.net/xmlns/prod/jazz/dashboard/1.0/type> \"mini\" }";
		// The full SPARQL text is accepted both as a POST body of type application/sparql-query
		// and as the query parameter of a GET.
		Answer post = call("ADMIN", "POST", "/dashboard-query", sparql, "Content-Type", "application/sparql-query", "Accept", "application/json");
		assertEquals(post.body, 200, post.status);
		assertTrue(post.body, post.body.contains(location));
		Answer page = call("ADMIN", "GET", "/dashboard-query?query=" + URLEncoder.encode(sparql, "UTF-8"), null, "Accept", "application/atom+xml");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("feed"));
		assertEquals(400, call("ADMIN", "GET", q.replace("size=10", "size=abc"), null, "Accept", "application/json").status);
	}

	@Test
	public void pagesOfAQueryAsJson() throws Exception {
		// Two dashboards ensure at least two results, so a page of size 1 has a next link; the
		// loop polls until that link appears.
		create("ADMIN");
		create("ADMIN");
		String sparql = "SELECT ?uri WHERE { ?uri <http://galbenia.net/xmlns/prod/jazz/dashboard/1.0/type> \"mini\" } ORDER BY ?uri";
		Answer page = null;
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && (page == null || !page.body.contains("\"next\"")); Thread.sleep(500)) {
			page = call("ADMIN", "GET", "/dashboard-query?size=1&query=" + URLEncoder.encode(sparql, "UTF-8"), null, "Accept", "application/json");
		}
		assertEquals(page.body, 200, page.status);
		String row = "\\{\"head\":\\{\"vars\":\\[\"uri\"\\]\\},\"results\":\\{\"bindings\":\\[\\{\"uri\":\\{\"type\":\"uri\",\"value\":\"([^\"]*)\"\\}\\}\\]\\}.*";
		assertTrue(page.body, page.body.matches(row));
		// Pulls the query string out of the next link, e.g.
		// "next":".../dashboard-query?token=T&page=1&size=1" gives ?token=T&page=1&size=1, which
		// is then sent again relative to root().
		String next = page.body.replaceAll(".*\"next\":\"[^\"?]*/dashboard-query(\\?[^\"]*)\".*", "$1");
		assertTrue(page.body, next.matches("\\?token=.*&page=1&size=1"));
		Answer nextPage = call("ADMIN", "GET", "/dashboard-query" + next, null, "Accept", "application/json");
		assertEquals(nextPage.body, 200, nextPage.status);
		assertTrue(nextPage.body, nextPage.body.matches(row) && nextPage.body.contains("\"previous\""));
		// The two pages must hold different dashboards, and the same token must also serve the
		// page as Atom.
		assertNotEquals(page.body.replaceAll(row, "$1"), nextPage.body.replaceAll(row, "$1"));
		assertTrue(call("ADMIN", "GET", "/dashboard-query" + next, null, "Accept", "application/atom+xml").body.contains("<feed"));
	}

	@Test
	public void mistakes() throws Exception {
		String form = "Content-Type";
		Answer noType = call("ADMIN", "POST", "/dashboards", "relation=x", form, "application/x-www-form-urlencoded");
		assertEquals(400, noType.status);
		assertEquals("Missing required argument 'type'", noType.body);
		// A relation with a space in it is refused, as are an unknown template type and a body
		// that is not a form, with 400 and 415.
		assertEquals(400, call("ADMIN", "POST", "/dashboards", "type=mini&relation=a%20b", form, "application/x-www-form-urlencoded").status);
		String user = URLEncoder.encode(root() + "/users/ADMIN", "UTF-8");
		assertEquals(400, call("ADMIN", "POST", "/dashboards", "type=nosuch&relation=" + user, form, "application/x-www-form-urlencoded").status);
		assertEquals(415, call("ADMIN", "POST", "/dashboards", "x", form, "text/plain").status);
		assertEquals(404, get("ADMIN", "/dashboards/abc").status);
		// The property is set after the server started, so the 503 shows it is read per request;
		// the finally clears it so later creates in this JVM are not refused.
		System.setProperty("readOnlyMode", "true");
		try {
			assertEquals(503, create("ADMIN").status);
		} finally {
			System.clearProperty("readOnlyMode");
		}
	}

	/**
	 * Asserts 201 first, so a failed create reports its body instead of failing later on a missing
	 * Location header.
	 */
	private static String path(Answer post) {
		assertEquals(post.body, 201, post.status);
		String location = post.header("Location");
		return location.substring(location.indexOf("/dashboards"));
	}
}
