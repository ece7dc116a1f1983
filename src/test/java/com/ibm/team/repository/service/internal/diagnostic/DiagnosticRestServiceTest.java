/*
 * Tests the diagnostics REST service end to end against a started server and an in-process SMTP
 * server, both shared by every test in the class. start points the mail system properties at that
 * SMTP port before the server starts, and stop clears them again. contribute adds two
 * CheckDiagnostic extensions through the extension registry and starts the diagnostic registry
 * again so they are listed. Each test then drives the service over HTTP through call, which
 * asserts the status code and returns the body. SMTP messages are kept for the whole class, so the
 * mail test's count of one assumes nothing else has mailed this Wiser instance.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.server.embedded.Launcher;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.wiser.Wiser;

/**
 * The diagnostics REST service on a started server, with two diagnostics contributed, one failing.
 */
public class DiagnosticRestServiceTest {

	/**
	 * Root path of the diagnostics REST service; call appends the operation and its query to it.
	 */
	private static final String DIAGNOSTICS = "/jts/service/com.ibm.team.repository.common.internal.diagnostic.IDiagnosticRestService/";
	private static final ServerFixture SERVER = new ServerFixture();
	private static final Wiser SMTP = new Wiser();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks the system for a free port, which is read and the socket released so Wiser
		// can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			SMTP.setPort(socket.getLocalPort());
		}
		SMTP.setHostname("localhost");
		SMTP.start();
		// These are set before the server starts; the mail test expects the report at the admin
		// address given here.
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(SMTP.getServer().getPort()));
		System.setProperty("mail.admin.address", "admins@localhost");
		SERVER.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server is stopped before the SMTP server, and the JVM-wide properties are cleared so
		// later test classes do not inherit them.
		SERVER.stop();
		SMTP.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		System.clearProperty("mail.admin.address");
	}

	/**
	 * Contributes the diagnostics "d" (an error) and "ok", as a plug-in of the server would.
	 */
	private static void contribute() throws Exception {
		// The class attribute of d ends in :ERROR and that of ok in :OK, which CheckDiagnostic
		// receives as the status it reports; only d sets a period, of -1.
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"" + DiagnosticRegistry.EXTENSION_POINT + "\">"
				+ "<diagnostic id=\"d\" title=\"D\" description=\"Fails\" period=\"-1\" class=\"" + CheckDiagnostic.class.getName() + ":ERROR\"/>"
				+ "<diagnostic id=\"ok\" title=\"OK\" description=\"Passes\" class=\"" + CheckDiagnostic.class.getName() + ":OK\"/>"
				+ "</extension></plugin>";
		// addContribution with a token needs the registry's master token, read here by reflection
		// from the private static masterToken field of Launcher.
		Field token = Launcher.class.getDeclaredField("masterToken");
		token.setAccessible(true);
		// The false argument makes the contribution non-persistent, and the contributor id groups
		// the added extensions.
		Platform.getExtensionRegistry().addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				new RegistryContributor("diagnostics.test", "diagnostics.test", null, null), false, "test", null, token.get(null));
		// The registry is started after the contribution so that it starts with the contributed
		// extensions present.
		DiagnosticRegistry.INSTANCE.start();
	}

	private static String call(String path, String verb, String user, int status) throws Exception {
		// The user id doubles as its password in basic authentication, the body is null, and a
		// CSRF-prevention header is sent with every call.
		ServerFixture.Answer answer = ServerFixture.send(verb, "http://localhost:" + ServerFixture.httpPort() + DIAGNOSTICS + path, null,
				"Authorization", ServerFixture.basic(user, user), "X-Jazz-CSRF-Prevent", "1");
		// The path is the assertion message, so a wrong status names the call that failed.
		assertEquals(path, status, answer.status);
		return answer.body;
	}

	@Test
	public void withNoneDeclaredTheListIsEmptyAndGuestIsRefused() throws Exception {
		// With the registry stopped no diagnostic is declared; finally starts it again so later
		// tests still find it running.
		DiagnosticRegistry.INSTANCE.stop();
		try {
			assertEquals("[]", call("allDiagnosticResults", "GET", "ADMIN", 200));
			// GUEST gets 403, and the refusal names the administrators' group.
			assertTrue(call("allDiagnosticResults", "GET", "GUEST", 403).contains("JazzAdmins"));
		} finally {
			DiagnosticRegistry.INSTANCE.start();
		}
	}

	@Test
	public void aDiagnosticRunsIsKeptListedFirstAsAnErrorAndDisabledLast() throws Exception {
		contribute();
		// Running d gives a result with the error flag and the message CheckDiagnostic builds from
		// ERROR.
		String result = call("newDiagnosticResult?id=d", "GET", "ADMIN", 200);
		assertTrue(result, result.contains("\"error\":true") && result.contains("checked ERROR"));
		// previousDiagnosticResult answers the result kept from the run just before.
		String previous = call("previousDiagnosticResult?id=d", "GET", "ADMIN", 200);
		assertTrue(previous, previous.contains("checked ERROR"));
		call("newDiagnosticResult?id=ok", "GET", "ADMIN", 200);
		String all = call("allDiagnosticResults", "GET", "ADMIN", 200);
		// With both run, the error result of d is listed before ok.
		assertTrue(all, all.indexOf("\"id\":\"d\"") < all.indexOf("\"id\":\"ok\""));
		call("disableDiagnostic?id=d", "POST", "ADMIN", 200);
		all = call("allDiagnosticResults", "GET", "ADMIN", 200);
		// Once disabled, d moves after ok and is flagged disabled; enabling it restores the first
		// order.
		assertTrue(all, all.indexOf("\"id\":\"d\"") > all.indexOf("\"id\":\"ok\"") && all.contains("\"disabled\":true"));
		call("enableDiagnostic?id=d", "POST", "ADMIN", 200);
		all = call("allDiagnosticResults", "GET", "ADMIN", 200);
		assertTrue(all, all.indexOf("\"id\":\"d\"") < all.indexOf("\"id\":\"ok\""));
	}

	@Test
	public void theReportIsMailedToTheAdministrators() throws Exception {
		contribute();
		// Running d first gives the report an ERROR result, shown under the title D.
		call("newDiagnosticResult?id=d", "GET", "ADMIN", 200);
		call("sendEmailReport", "GET", "ADMIN", 200);
		// The report goes out as exactly one message to the admin address set in start.
		assertEquals(1, SMTP.getMessages().size());
		assertEquals("admins@localhost", SMTP.getMessages().get(0).getEnvelopeReceiver());
		assertTrue(new String(SMTP.getMessages().get(0).getData(), StandardCharsets.UTF_8).contains("D: ERROR"));
	}

	@Test
	public void anUnknownIdIsAnError() throws Exception {
		// An id with no declaration answers 400 with a message naming the id.
		assertTrue(call("newDiagnosticResult?id=nosuch", "GET", "ADMIN", 400).contains("Could not find description for id nosuch"));
	}
}
