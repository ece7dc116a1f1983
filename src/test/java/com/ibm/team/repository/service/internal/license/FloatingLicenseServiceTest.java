package com.ibm.team.repository.service.internal.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.service.internal.ServerFixture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The floating licences this server serves, at its REST paths: the server licence allows no
 * floating licences, so every request is refused with 402 and a JSON error.
 */
public class FloatingLicenseServiceTest {

	private static final ServerFixture server = new ServerFixture();

	private static final String SERVICE = "/jts/service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/";

	@BeforeClass
	public static void start() throws Exception {
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static void assertRefused(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort() + SERVICE + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		if (body != null) {
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(method + " " + path, 402, connection.getResponseCode());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = connection.getErrorStream()) {
			in.transferTo(bytes);
		}
		String error = bytes.toString(StandardCharsets.UTF_8);
		assertTrue(connection.getContentType(), connection.getContentType().startsWith("application/json"));
		assertTrue(error, error.contains("com.ibm.team.repository.support.floatingLicenses"));
	}

	@Test
	public void everyFloatingLicenseRequestIsRefusedForWantOfLicence() throws Exception {
		assertRefused("GET", "licenses", null);
		assertRefused("GET", "licenses/x/in-use", null);
		assertRefused("GET", "log", null);
		assertRefused("POST", "licenses/x/in-use", "{\"requestor\":{\"userId\":\"u\",\"operationId\":\"op\",\"repoRoot\":\"r\"}}");
		assertRefused("PUT", "licenses/x/in-use/_aBcDeFgHiJkLmNoPqRsTuVw", "{}");
		assertRefused("DELETE", "licenses/x/in-use/_aBcDeFgHiJkLmNoPqRsTuVw", null);
	}
}
