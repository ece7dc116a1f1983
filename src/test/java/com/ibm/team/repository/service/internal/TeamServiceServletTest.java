/*
 * Starts a fresh server before each test and stops it afterwards. The test calls a diagnostic REST
 * method over HTTP with the administrator's Basic credentials and asks for JSON. It checks that
 * the body is the method's return value wrapped in soapenv:Body, then response, then returnValue.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The dispatcher's answer of a service called by convention, as its clients read it.
 */
public class TeamServiceServletTest {

	private final ServerFixture server = new ServerFixture();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void aResultAskedForAsJsonComesInTheEnvelope() throws Exception {
		// The service is addressed by convention as /jts/service/<interface name>/<method name> on
		// the fixture's HTTP port.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort()
				+ "/jts/service/com.ibm.team.repository.common.internal.diagnostic.IDiagnosticRestService/allDiagnosticResults").openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Accept", "application/json");
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			// An exact string comparison, so key order and spacing in the JSON must match; the
			// diagnostic list here is empty.
			assertEquals("{\"soapenv:Body\":{\"response\":{\"returnValue\":{\"values\":[]}}}}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
