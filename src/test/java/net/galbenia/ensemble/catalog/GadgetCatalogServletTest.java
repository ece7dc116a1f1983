/*
 * Requests the gadget catalog over HTTP at the fixture's port and checks its type, headers, body
 * and conditional answers. get only configures a connection, and the request goes out when the
 * test first reads the response code, headers or body.
 */
package net.galbenia.ensemble.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.service.internal.ServerFixture;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The gadget catalog at /jts/gadgets/catalog: RDF/XML in the request's locale, with an ETag.
 */
public class GadgetCatalogServletTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	private static HttpURLConnection get(String accept, String language, String ifNoneMatch) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort() + "/jts/gadgets/catalog").openConnection();
		connection.setRequestProperty("Accept", accept);
		connection.setRequestProperty("Accept-Language", language);
		if (ifNoneMatch != null) {
			connection.setRequestProperty("If-None-Match", ifNoneMatch);
		}
		return connection;
	}

	@Test
	public void theCatalogIsRdfXmlWithAnETagThatAnswersNotModified() throws Exception {
		HttpURLConnection catalog = get("application/rdf+xml", "en", null);
		assertEquals(200, catalog.getResponseCode());
		assertTrue(catalog.getContentType().startsWith("application/rdf+xml"));
		// Vary must name Accept-Language, since the catalog is given in the request's locale.
		assertEquals("Accept-Language", catalog.getHeaderField("Vary"));
		String etag = catalog.getHeaderField("ETag");
		assertNotNull(etag);
		try (InputStream in = catalog.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(body, body.contains("<rdf:RDF") && body.contains("/jts/gadgets/catalog"));
		}

		// The same ETag with the same language answers 304 Not Modified, while with de it answers
		// 200, in line with the Vary on Accept-Language. Asking only for text/html gets 406.
		assertEquals(304, get("application/rdf+xml", "en", etag).getResponseCode());
		assertEquals(200, get("application/rdf+xml", "de", etag).getResponseCode());
		assertEquals(406, get("text/html", "en", null).getResponseCode());
	}
}
