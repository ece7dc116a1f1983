/*
 * Checks each REST path of the floating licence service on a started server shared through a class
 * rule. assertRefused opens a connection as ADMIN that asks for JSON, adds a JSON content type
 * only when a body is sent, and expects status 402, a JSON content type and the floating-licence
 * operation id in the error.
 */
package com.ibm.team.repository.service.internal.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.service.internal.ServerFixture;

import java.net.HttpURLConnection;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The floating licences this server serves, at its REST paths: the server licence allows no
 * floating licences, so every request is refused with 402 and a JSON error.
 */
public class FloatingLicenseServiceTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	private static final String SERVICE = "/jts/service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/";

	private static void assertRefused(String method, String path, String body) throws Exception {
		// Basic authentication as ADMIN, with Accept and X-Requested-With headers marking an
		// XMLHttpRequest that wants JSON.
		HttpURLConnection connection = ServerFixture.open("http://localhost:" + ServerFixture.httpPort() + SERVICE + path, "Authorization",
				ServerFixture.basic("ADMIN", "ADMIN"), "Accept", "application/json", "X-Requested-With", "XMLHttpRequest");
		if (body != null) {
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		}
		// The method and body, possibly null, are sent on the prepared connection.
		ServerFixture.Answer answer = ServerFixture.send(connection, method, body);
		// The method and path form the assertion message, so a wrong status names the request.
		assertEquals(method + " " + path, 402, answer.status);
		String error = answer.body;
		assertTrue(connection.getContentType(), connection.getContentType().startsWith("application/json"));
		// The error names the operation id the server licence does not grant.
		assertTrue(error, error.contains("com.ibm.team.repository.support.floatingLicenses"));
	}

	@Test
	public void everyFloatingLicenseRequestIsRefusedForWantOfLicence() throws Exception {
		assertRefused("GET", "licenses", null);
		assertRefused("GET", "licenses/x/in-use", null);
		assertRefused("GET", "log", null);
		assertRefused("POST", "licenses/x/in-use", "{\"requestor\":{\"userId\":\"u\",\"operationId\":\"op\",\"repoRoot\":\"r\"}}");
		// PUT and DELETE carry a lease id as the last path segment and are refused like the rest.
		assertRefused("PUT", "licenses/x/in-use/_aBcDeFgHiJkLmNoPqRsTuVw", "{}");
		assertRefused("DELETE", "licenses/x/in-use/_aBcDeFgHiJkLmNoPqRsTuVw", null);
	}
}
