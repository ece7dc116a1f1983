/*
 * Starts one server for the class and creates the RDF-indexed storage area "storage/rdf". Tests
 * save RDF/XML resources into it over HTTP and wait until the live index agents have no pending
 * tasks. They then query /jts/query over HTTP, or ISparqlQueryService from Java. save returns the
 * Location of the created resource, and tests look for that URL in result bodies. The checks cover
 * result formats, conditional requests on Last-Modified, history queries, deletes, reindexing,
 * restart, posted queries, paging, context scoping per user, error statuses, timeouts counted by
 * the monitor, and Java collectors.
 */
package com.ibm.team.jfs.rdf.internal.jena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.sdk.common.IndexingInProgressException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.query.ISparqlCollector;
import com.ibm.team.jfs.sdk.query.ISparqlQuery;
import com.ibm.team.jfs.sdk.query.ISparqlQueryService;
import com.ibm.team.jfs.sdk.query.internal.SparqlSelectResult;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.internal.StorageArea;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.ServerFixture.Answer;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.IntegralRangeCounterImpl;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The triple index and its SPARQL query, on the server started on free ports: resources saved in
 * storage areas indexed RDF are queried over HTTP at /jts/query and from Java.
 */
public class SparqlQueryTest {

	private static final ServerFixture server = new ServerFixture();
	private static final String TITLE_HELLO = "SELECT ?s WHERE {?s <http://purl.org/dc/terms/title> \"Hello\"}";
	private static final String SPARQL_XML = "application/sparql-results+xml";

	@BeforeClass
	public static void startServer() throws Exception {
		server.start();
		Answer area = call("PUT", "storage/rdf", "ADMIN", StorageArea.toRDFXml("http://localhost/rdf", IStorageArea.Indexer.RDF,
				IStorageArea.HistoryMode.SINGLE, null), "Content-Type", "application/rdf+xml");
		// The answer body is the assertion message, so the server's reason shows if creating the
		// area does not give 201 Created.
		assertEquals(area.body, 201, area.status);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Each request sends Basic credentials whose password equals the user name (ADMIN or GUEST);
	 * extra headers pass to ServerFixture.open as name, value pairs.
	 */
	static Answer call(String method, String path, String user, String body, String... headers) throws Exception {
		HttpURLConnection connection = ServerFixture.open("http://localhost:" + ServerFixture.httpPort() + "/jts/" + path, headers);
		connection.setRequestProperty("Authorization", ServerFixture.basic(user, user));
		return ServerFixture.send(connection, method, body);
	}

	static String rdf(String title) {
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\">"
				+ "<rdf:Description rdf:about=\"\"><dc:title>" + title + "</dc:title></rdf:Description></rdf:RDF>";
	}

	/**
	 * Puts the Slug and Content-Type pairs in front of the caller's headers; for one extra pair
	 * the array holds 4 + 2 = 6 entries. It waits for indexing before returning, so the next query
	 * sees the resource.
	 */
	static String save(String name, String title, String... headers) throws Exception {
		String[] all = new String[headers.length + 4];
		System.arraycopy(new String[] { "Slug", name, "Content-Type", "application/rdf+xml" }, 0, all, 0, 4);
		System.arraycopy(headers, 0, all, 4, headers.length);
		Answer saved = call("POST", "storage/rdf", "ADMIN", rdf(title), all);
		assertEquals(saved.body, 201, saved.status);
		waitForIndexing();
		return saved.connection.getHeaderField("Location");
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, until both the live agent and its history
	 * agent have no pending tasks; when the limit passes it returns without failing, so a slow
	 * index shows up as a failed assertion later.
	 */
	static void waitForIndexing() throws InterruptedException {
		LiveIndexAgent agent = ServerFixture.service(IHttpIndexingService.class).getLiveIndexAgent(2, null);
		for (int i = 0; i < 200 && (agent.pendingTasksCount() > 0 || agent.getHistoryAgent().pendingTasksCount() > 0); i++) {
			Thread.sleep(50);
		}
	}

	static Answer get(String query, String user, String... headers) throws Exception {
		return call("GET", "query?query=" + URLEncoder.encode(query, "UTF-8"), user, null, headers);
	}

	/**
	 * Formats a time for If-Modified-Since as an HTTP date in GMT, with US day and month names
	 * whatever the JVM locale; a new SimpleDateFormat is made per call.
	 */
	static String rfc822(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	@Test
	public void savedResourcesAreIndexedAndQueriedOverHttp() throws Exception {
		String url = save("hello", "Hello");
		Answer xml = get(TITLE_HELLO, "ADMIN", "Accept", SPARQL_XML);
		assertEquals(xml.body, 200, xml.status);
		// startsWith is used because a charset parameter may follow the media type.
		assertTrue(xml.connection.getContentType(), xml.connection.getContentType().startsWith(SPARQL_XML));
		assertTrue(xml.body, xml.body.contains("<uri>" + url + "</uri>"));

		Answer atom = get(TITLE_HELLO, "ADMIN");
		assertEquals(200, atom.status);
		assertTrue(atom.connection.getContentType().startsWith("application/atom+xml"));
		assertTrue(atom.body, atom.body.contains("<feed") && atom.body.contains(url));

		// The test brackets the Last-Modified time: five seconds before it counts as modified and
		// gives 200, and five seconds after it gives 412 rather than 304.
		long lastModified = atom.connection.getHeaderFieldDate("Last-Modified", 0);
		assertTrue(lastModified > 0);
		assertEquals(200, get(TITLE_HELLO, "ADMIN", "If-Modified-Since", rfc822(lastModified - 5000)).status);
		assertEquals(412, get(TITLE_HELLO, "ADMIN", "If-Modified-Since", rfc822(lastModified + 5000)).status);

		// a comment on its own line ends with the line: the query goes on after it
		Answer commented = get("# the title\nSELECT ?s WHERE {?s <http://purl.org/dc/terms/title> \"Hello\"}", "ADMIN", "Accept", SPARQL_XML);
		assertEquals(commented.body, 200, commented.status);
		assertTrue(commented.body.contains(url));

		// Any parameters after ";", such as a charset, are stripped before the media type is
		// compared.
		assertEquals("text/plain", call("GET", "query/provider", "ADMIN", null).connection.getContentType().replaceAll(";.*", ""));
		assertEquals(JenaQueryService.class.getCanonicalName(), call("GET", "query/provider", "ADMIN", null).body);
	}

	@Test
	public void updatesReplaceTheGraphDeletesRemoveItAndEachRevisionIsInTheHistory() throws Exception {
		String url = save("changing", "Before");
		Answer update = call("PUT", "storage/rdf/changing", "ADMIN", rdf("After"), "Content-Type", "application/rdf+xml");
		assertEquals(update.body, 200, update.status);
		waitForIndexing();
		// Queries the title of the saved URL itself, so after the PUT only the new title may
		// appear in the current index.
		String titles = "SELECT ?t WHERE {<" + url + "> <http://purl.org/dc/terms/title> ?t}";
		Answer now = get(titles, "ADMIN", "Accept", SPARQL_XML);
		assertTrue(now.body, now.body.contains("After") && !now.body.contains("Before"));

		// history.query runs over the revision graphs, so both titles appear, in graphs named by
		// the resource URL plus "?revision=".
		Answer history = call("GET", "query?history.query=" + URLEncoder.encode("SELECT ?g ?t WHERE {GRAPH ?g {?s <http://purl.org/dc/terms/title> ?t}}", "UTF-8"),
				"ADMIN", null, "Accept", SPARQL_XML);
		assertEquals(history.body, 200, history.status);
		assertTrue(history.body, history.body.contains("Before") && history.body.contains("After"));
		assertTrue(history.body, history.body.contains(url + "?revision="));

		assertEquals(200, call("DELETE", "storage/rdf/changing", "ADMIN", null).status);
		waitForIndexing();
		assertFalse(get(titles, "ADMIN", "Accept", SPARQL_XML).body.contains("After"));
	}

	@Test
	public void theIndexAndItsPositionOutliveARestart() throws Exception {
		String url = save("kept", "Kept");
		String query = "SELECT ?s WHERE {?s <http://purl.org/dc/terms/title> \"Kept\"}";
		long lastModified = get(query, "ADMIN").connection.getHeaderFieldDate("Last-Modified", 0);
		server.restart();
		Answer again = get(query, "ADMIN", "Accept", SPARQL_XML);
		assertTrue(again.body, again.body.contains(url));
		// Last-Modified after the restart must equal the value before it, so the index position is
		// kept rather than reset at start.
		assertEquals(lastModified, again.connection.getHeaderFieldDate("Last-Modified", 0));
	}

	@Test
	public void aStorageAreaIsReindexed() throws Exception {
		String url = save("reindexed", "Reindexed");
		String query = "SELECT ?s WHERE {?s <http://purl.org/dc/terms/title> \"Reindexed\"}";
		// Removes the resource's triples directly through IRDFService, so only the reindex of
		// "storage/rdf" can bring the resource back.
		ServerFixture.service(IRDFService.class).delete(url, 0);
		assertFalse(get(query, "ADMIN", "Accept", SPARQL_XML).body.contains(url));
		ServerFixture.service(IHttpIndexingService.class).reindex(2, false, new String[] { "storage/rdf" });
		waitForIndexing();
		assertTrue(get(query, "ADMIN", "Accept", SPARQL_XML).body.contains(url));
	}

	@Test
	public void postedQueriesNeedTheSparqlContentType() throws Exception {
		String url = save("posted", "Hello");
		// With a bare "query?query" the query is taken from the body; only
		// application/sparql-query is accepted, and text/plain gives 415.
		Answer posted = call("POST", "query?query", "ADMIN", TITLE_HELLO, "Content-Type", "application/sparql-query", "Accept", SPARQL_XML);
		assertEquals(posted.body, 200, posted.status);
		assertTrue(posted.body.contains(url));
		assertEquals(415, call("POST", "query?query", "ADMIN", TITLE_HELLO, "Content-Type", "text/plain").status);
		Answer history = call("POST", "query?history.query", "ADMIN", "SELECT ?g WHERE {GRAPH ?g {?s <http://purl.org/dc/terms/title> \"Hello\"}}",
				"Content-Type", "application/sparql-query", "Accept", SPARQL_XML);
		assertTrue(history.body, history.body.contains(url + "?revision="));
	}

	@Test
	public void resultsArePagedForTheUserWhoAsked() throws Exception {
		for (int i = 0; i < 3; i++) {
			save("paged" + i, "Paged");
		}
		String query = "SELECT ?s WHERE {?s <http://purl.org/dc/terms/title> \"Paged\"}";
		// Three matches with size=2 give a first page of 2 entries and a next link with token,
		// page=1 and size=2; the regex captures the token up to the next "&". The second page
		// holds the remaining 1 entry, with a previous link and no next link.
		Answer first = call("GET", "query?size=2&query=" + URLEncoder.encode(query, "UTF-8"), "ADMIN", null);
		assertEquals(first.body, 200, first.status);
		Matcher next = Pattern.compile("rel=\"next\" href=\"[^\"]*token=([^&]+)&amp;page=1&amp;size=2\"").matcher(first.body);
		assertTrue(first.body, next.find());
		assertEquals(2, entries(first.body));
		String token = next.group(1);

		Answer second = call("GET", "query?token=" + token + "&page=1&size=2", "ADMIN", null);
		assertEquals(second.body, 200, second.status);
		assertEquals(1, entries(second.body));
		assertTrue(second.body.contains("rel=\"previous\""));
		assertFalse(second.body.contains("rel=\"next\""));

		// The token belongs to ADMIN, so GUEST gets 403; a size other than the token's page size,
		// a missing page and an unknown token give 400, 400 and 404.
		assertEquals(403, call("GET", "query?token=" + token + "&page=1&size=2", "GUEST", null).status);
		assertEquals(400, call("GET", "query?token=" + token + "&page=1&size=3", "ADMIN", null).status);
		assertEquals(400, call("GET", "query?token=" + token + "&size=2", "ADMIN", null).status);
		assertEquals(404, call("GET", "query?token=unknown&page=0", "ADMIN", null).status);
	}

	/**
	 * Counts entries by splitting on "<entry>", with limit -1 so trailing empty parts are kept;
	 * two tags give three parts, so 2.
	 */
	private static int entries(String feed) {
		return feed.split("<entry>", -1).length - 1;
	}

	@Test
	public void contextsLimitTheGraphsAndAreChecked() throws Exception {
		// The X-Jazz-Owning-Context header puts "mine" in ADMIN's user context, while "public"
		// gets no owning context; scoping the query to that context finds only "mine".
		String mine = save("mine", "Context", "X-Jazz-Owning-Context", "/users/ADMIN");
		String open = save("public", "Context");
		String query = "SELECT ?s WHERE {?s <http://purl.org/dc/terms/title> \"Context\"}";
		Answer scoped = call("GET", "query?context=%2Fusers%2FADMIN&query=" + URLEncoder.encode(query, "UTF-8"), "ADMIN", null, "Accept", SPARQL_XML);
		assertEquals(scoped.body, 200, scoped.status);
		assertTrue(scoped.body.contains(mine));
		assertFalse(scoped.body.contains(open));

		// Without a context, GUEST sees the public resource but not ADMIN's; naming ADMIN's
		// context gives 403, and a context of an unknown user gives 400.
		Answer guest = get(query, "GUEST", "Accept", SPARQL_XML);
		assertTrue(guest.body, guest.body.contains(open));
		assertFalse(guest.body.contains(mine));
		assertEquals(403, call("GET", "query?context=%2Fusers%2FADMIN&query=" + URLEncoder.encode(query, "UTF-8"), "GUEST", null).status);
		assertEquals(400, call("GET", "query?context=%2Fusers%2Fnobody&query=" + URLEncoder.encode(query, "UTF-8"), "ADMIN", null).status);
	}

	@Test
	public void mistakesAreAnswered() throws Exception {
		// A GET with no query parameter gives 405; an empty query, a syntax error and a
		// non-numeric timeout header each give 400.
		assertEquals(405, call("GET", "query", "ADMIN", null).status);
		assertEquals(400, call("GET", "query?query=", "ADMIN", null).status);
		assertEquals(400, get("SELECT WHERE", "ADMIN").status);
		assertEquals(400, get(TITLE_HELLO, "ADMIN", "X-Jazz-Query-Timeout", "abc").status);
	}

	@Test
	public void aQueryPastItsTimeoutIsAbortedAndLogged() throws Exception {
		// The four-way join over all triples grows with the fourth power of their number: 30
		// resources with at least one triple each give at least 30^4 = 810000 rows, against a 1 ms
		// timeout.
		for (int i = 0; i < 30; i++) {
			save("many" + i, "Many " + i);
		}
		ICounterService counters = ServerFixture.service(ICounterService.class);
		IntegralRangeCounterImpl aborts = (IntegralRangeCounterImpl) counters.getCounter("Jena RDF Query Statistics 2", "triple", "Query Abort Time (ms)");
		// The counter may not exist before the first abort, so a missing one counts as 0.
		long before = aborts == null ? 0 : aborts.getCount();
		Answer slow = get("SELECT * WHERE {?a ?b ?c . ?d ?e ?f . ?g ?h ?i . ?j ?k ?l}", "ADMIN", "X-Jazz-Query-Timeout", "1", "Accept", SPARQL_XML);
		assertEquals(500, slow.status);
		aborts = (IntegralRangeCounterImpl) counters.getCounter("Jena RDF Query Statistics 2", "triple", "Query Abort Time (ms)");
		assertNotNull(aborts);
		// Waits up to 300 times 10 ms, about 3 seconds, for the count to rise past its earlier
		// value.
		for (int i = 0; i < 300 && aborts.getCount() == before; i++) {
			// the monitor counts the abort once it is done
			Thread.sleep(10);
		}
		assertTrue(aborts.getCount() > before);
	}

	@Test
	public void javaQueriesCollectRowsAndModels() throws Exception {
		String url = save("java", "Java");
		save("java2", "Java 2");
		ISparqlQueryService service = ServerFixture.service(ISparqlQueryService.class);
		// The checked JfsException is rethrown unchecked so the body fits the lambda given to
		// runAsAdmin.
		TeamServiceContext.runAsAdmin(() -> {
			try {
				javaQueries(service, url);
			} catch (JfsException e) {
				throw new IllegalStateException(e);
			}
			return null;
		});
	}

	private static void javaQueries(ISparqlQueryService service, String url) throws JfsException {
		{
			List<String> rows = new ArrayList<String>();
			// The regex matches both "Java" and "Java 2", but returning false from acceptResult
			// stops after the first row, so one URI is collected.
			service.execute(service.newQuery("SELECT ?s ?t WHERE {?s <http://purl.org/dc/terms/title> ?t FILTER regex(?t, \"^Java\")}"), new ISparqlCollector() {
				public boolean acceptResult(SparqlSelectResult result) {
					rows.add(result.getBinding("s").getURI());
					return false;
				}

				// A SELECT reaches only acceptResult, so acceptModel fails the test; the CONSTRUCT
				// below checks the reverse.
				public void acceptModel(Model model) {
					fail();
				}
			});
			assertEquals(1, rows.size());

			List<Model> models = new ArrayList<Model>();
			service.execute(service.newQuery("CONSTRUCT {?s ?p ?o} WHERE {?s ?p \"Java\" . ?s ?p ?o}"), new ISparqlCollector() {
				public boolean acceptResult(SparqlSelectResult result) {
					fail();
					return false;
				}

				public void acceptModel(Model model) {
					models.add(model);
				}
			});
			assertTrue(models.get(0).containsResource(models.get(0).createResource(url)));

			ISparqlQuery ahead = service.newQuery("SELECT ?s WHERE {?s ?p ?o}");
			// The index time is set a minute ahead, which the index cannot have reached, so
			// execute ends in IndexingInProgressException even with retries set.
			ahead.setIndexTime(new Date(System.currentTimeMillis() + 60000));
			ahead.setRetry(10, 50);
			try {
				service.execute(ahead, new ISparqlCollector() {
					public boolean acceptResult(SparqlSelectResult result) {
						return true;
					}

					public void acceptModel(Model model) {
					}
				});
				fail();
			} catch (IndexingInProgressException e) {
				// the index has not reached the time
			}
			try {
				// A null query is refused with IllegalArgumentException, and the null collector is
				// never used.
				service.execute(null, null);
				fail();
			} catch (IllegalArgumentException e) {
				// no query
			}
		}
	}
}
