/*
 * Drives the storage REST endpoint with real HTTP calls against one server that the class rule
 * starts and shares across every test, so each test makes its own area name. Requests go through
 * call, which builds the URL under /jts/storage/ and adds basic authentication for ADMIN;
 * createArea and post wrap it to create areas and resources. Tests check status codes, ETag
 * revalidation, conditional updates, what the area's history mode keeps, read-only mode and owning
 * contexts.
 */
package com.ibm.team.jfs.sdk.storage.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.ServerFixture.Answer;

import java.net.HttpURLConnection;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The storage over HTTP at /jts/storage, on the server started on free ports.
 */
public class StorageRestTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/**
	 * The trailing headers are name/value pairs in order, as in "If-Match", etag; body may be null
	 * for GET and DELETE.
	 */
	static Answer call(String method, String path, String body, String... headers) throws Exception {
		HttpURLConnection connection = ServerFixture.open("http://localhost:" + ServerFixture.httpPort() + "/jts/storage/" + path, headers);
		connection.setRequestProperty("Authorization", ServerFixture.basic("ADMIN", "ADMIN"));
		return ServerFixture.send(connection, method, body);
	}

	static void createArea(String area, IStorageArea.HistoryMode mode) throws Exception {
		// An area is created by a PUT of its RDF/XML description to the area path; its history
		// mode decides whether revisions and deleted resources are kept.
		Answer put = call("PUT", area, StorageArea.toRDFXml("http://localhost/" + area, IStorageArea.Indexer.NONE, mode, null),
				"Content-Type", "application/rdf+xml");
		assertEquals(put.body, 201, put.status);
	}

	static Answer post(String area, String name, String text) throws Exception {
		// The Slug header names the new resource, so the Location answered ends in the area path
		// and that name.
		return call("POST", area, text, "Slug", name, "Content-Type", "text/plain; charset=UTF-8");
	}

	@Test
	public void createReadAndRevalidate() throws Exception {
		createArea("notes", IStorageArea.HistoryMode.SINGLE);
		Answer created = post("notes", "n1", "hello");
		assertEquals(created.body, 201, created.status);
		assertTrue(created.header("Location"), created.header("Location").endsWith("/storage/notes/n1"));
		String etag = created.header("ETag");
		assertNotNull(etag);

		Answer read = call("GET", "notes/n1", null);
		assertEquals(200, read.status);
		assertEquals("hello", read.body);
		assertEquals(etag, read.header("ETag"));
		assertNotNull(read.header("Last-Modified"));
		// Revalidating with the ETag just read must answer 304 Not Modified.
		assertEquals(304, call("GET", "notes/n1", null, "If-None-Match", etag).status);
	}

	@Test
	public void updatesAreCheckedAgainstTheRevisionAndKeptInAHistoryArea() throws Exception {
		createArea("docs", IStorageArea.HistoryMode.SINGLE);
		String first = post("docs", "d1", "hello").header("ETag");
		Answer updated = call("PUT", "docs/d1", "hello 2", "If-Match", first, "Content-Type", "text/plain");
		assertEquals(updated.body, 200, updated.status);
		assertNotEquals(first, updated.header("ETag"));
		assertEquals("hello 2", call("GET", "docs/d1", null).body);
		// The first ETag is stale after the update, so the same If-Match now answers 412
		// Precondition Failed.
		assertEquals(412, call("PUT", "docs/d1", "hello 3", "If-Match", first, "Content-Type", "text/plain").status);

		// The revision id is the ETag without its surrounding quote characters: an ETag of r1 in
		// quotes gives r1.
		String revision = first.substring(1, first.length() - 1);
		Answer old = call("GET", "docs/d1?revision=" + revision, null);
		assertEquals(200, old.status);
		assertEquals("hello", old.body);

		assertEquals(200, call("DELETE", "docs/d1", null, "If-Match", updated.header("ETag")).status);
		// With SINGLE history the deleted resource is kept as gone, so reading it answers 410
		// rather than 404.
		assertEquals(410, call("GET", "docs/d1", null).status);
	}

	@Test
	public void anAreaWithoutHistoryKeepsNoRevisionsNorDeletedResources() throws Exception {
		createArea("scratch", IStorageArea.HistoryMode.NONE);
		String first = post("scratch", "s1", "hello").header("ETag");
		assertEquals(200, call("PUT", "scratch/s1", "hello 2", "If-Match", first, "Content-Type", "text/plain").status);
		String revision = first.substring(1, first.length() - 1);
		// With history NONE the earlier revision is not kept, so asking for it answers 404.
		assertEquals(404, call("GET", "scratch/s1?revision=" + revision, null).status);

		Answer deleted = call("DELETE", "scratch/s1", null);
		assertEquals(deleted.body, 200, deleted.status);
		assertEquals(404, call("GET", "scratch/s1", null).status);
	}

	/**
	 * Deleting an area without history deletes its resources as well: none is kept as gone (410).
	 */
	@Test
	public void deletingAnAreaWithoutHistoryDeletesItsResources() throws Exception {
		createArea("scrap", IStorageArea.HistoryMode.NONE);
		assertEquals(201, post("scrap", "x1", "hello").status);
		Answer deleted = call("DELETE", "scrap", null);
		assertEquals(deleted.body, 200, deleted.status);
		Answer read = call("GET", "scrap/x1", null);
		assertEquals(read.body, 404, read.status);
	}

	@Test
	public void readOnlyModeRefusesWrites() throws Exception {
		createArea("frozen", IStorageArea.HistoryMode.SINGLE);
		// The property takes effect on the very next request; clearing it in finally keeps it out
		// of later tests, and the last POST shows writes resume once it is gone.
		System.setProperty("readOnlyMode", "true");
		try {
			Answer refused = post("frozen", "f1", "x");
			assertEquals(503, refused.status);
			assertTrue(refused.body, refused.body.contains("read-only mode"));
		} finally {
			System.clearProperty("readOnlyMode");
		}
		assertEquals(201, post("frozen", "f1", "x").status);
	}

	@Test
	public void mistakesAnswerTheirStatus() throws Exception {
		// Posting to an area never created answers 404; a second post with the same Slug answers
		// 409 Conflict.
		assertEquals(404, post("missing", "m1", "x").status);
		createArea("taken", IStorageArea.HistoryMode.SINGLE);
		assertEquals(404, call("GET", "taken/unknown", null).status);
		assertEquals(201, post("taken", "t1", "x").status);
		assertEquals(409, post("taken", "t1", "y").status);
	}

	/**
	 * A user context is named by user id or UUID; a segment that is neither names no context.
	 */
	@Test
	public void aResourceIsInTheContextOfAUser() throws Exception {
		createArea("private", IStorageArea.HistoryMode.SINGLE);
		assertEquals(201, call("POST", "private", "x", "Slug", "p1", "Content-Type", "text/plain", "X-Jazz-Owning-Context", "/users/ADMIN").status);
		assertEquals(403, call("POST", "private", "x", "Slug", "p2", "Content-Type", "text/plain", "X-Jazz-Owning-Context", "/users/nobody").status);
	}
}
