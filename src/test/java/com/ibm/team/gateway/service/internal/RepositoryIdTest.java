/*
 * Starts a fresh server around each test and checks the repository id endpoint over HTTP. The
 * plain body must be a canonical UUID string equal to the item id of the repository root. The
 * response carries an ETag that yields 304 when sent back in If-None-Match. A JSON Accept header
 * wraps the id in an object, and the id stays the same across a restart.
 */
package com.ibm.team.gateway.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The repository id served over HTTP: the id of the repository root the data layer created on
 * the first start.
 */
public class RepositoryIdTest {

	private final ServerFixture server = new ServerFixture();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Builds the request without sending it; a null accept or ifNoneMatch leaves that header off,
	 * so one helper serves plain, JSON and conditional requests.
	 */
	private static HttpURLConnection get(String accept, String ifNoneMatch) throws Exception {
		URL url = new URL("http://localhost:" + ServerFixture.httpPort()
				+ "/jts/service/com.ibm.team.repository.common.internal.IRepositoryRestService/repositoryId");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (ifNoneMatch != null) {
			connection.setRequestProperty("If-None-Match", ifNoneMatch);
		}
		return connection;
	}

	/**
	 * Asserts 200 before reading, so a 304 or an error fails here with a clear status rather than
	 * in the stream read; the bytes are decoded as UTF-8.
	 */
	private static String body(HttpURLConnection connection) throws Exception {
		assertEquals(200, connection.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void repositoryIdIsTheRootsIdWithAnETagAndOutlivesARestart() throws Exception {
		HttpURLConnection first = get(null, null);
		String id = body(first);
		// Parsing the text with UUID.valueOf and printing it back checks that it is the canonical
		// UUID form, not just any string.
		assertEquals(id, UUID.valueOf(id).getUuidValue());
		assertEquals(ServerFixture.service(IRepositoryItemService.class).getRepositoryRoot().getItemId().getUuidValue(), id);
		String eTag = first.getHeaderField("ETag");
		assertNotNull("no ETag", eTag);

		// Sending the ETag back must give 304 Not Modified, which has no body, so only the status
		// is read here.
		assertEquals(304, get(null, eTag).getResponseCode());
		assertEquals("{\"repositoryId\":\"" + id + "\"}", body(get("application/json", null)));

		server.restart();
		assertEquals(id, body(get(null, null)));
	}
}
