/*
 * Starts the embedded server through Launcher on two free ports with a new temporary data
 * directory, then calls the repository REST service over HTTP and HTTPS and compares whole
 * answers. call sends one request through ServerFixture.send and formats the status, content type
 * and body as one tab-separated string, so each check is a single string match. The stop test
 * stops and restarts the server itself, which leaves it running for any test that follows.
 */
package com.ibm.team.server.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.server.embedded.jetty.Activator;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server as the README's start does, on free ports, and calls the repository REST
 * service over HTTP and HTTPS.
 */
public class ServerStartTest {

	private static final String SERVICE = "/jts/service/com.ibm.team.repository.common.internal.IRepositoryRestService/";

	static int httpPort;
	static int httpsPort;
	static File dataDir;

	@BeforeClass
	public static void startServer() throws Exception {
		httpPort = freePort();
		httpsPort = freePort();
		dataDir = Files.createTempDirectory("teamserver").toFile();
		Launcher.start(httpPort, httpsPort, dataDir);
		// the server keeps the ports of the first start in the JVM
		httpPort = ServerFixture.httpPort();
		httpsPort = ServerFixture.httpsPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		Launcher.stop();
	}

	/**
	 * Port 0 lets the system pick a free port, and the socket closes before the number is used.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Returns the status, a tab, the content type, a tab and the body. */
	static String call(String method, String url, String accept) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// For HTTPS the connection accepts any certificate chain and any host name, so the call
		// does not depend on the server's certificate matching localhost.
		if (connection instanceof HttpsURLConnection) {
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		}
		// Without an Accept header the server chooses the type, and the tests expect text/plain in
		// that case.
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		ServerFixture.Answer answer = ServerFixture.send(connection, method, (byte[]) null);
		return answer.status + "\t" + connection.getContentType() + "\t" + answer.body;
	}

	static String http(String method, String resource, String accept) throws Exception {
		return call(method, "http://localhost:" + httpPort + SERVICE + resource, accept);
	}

	@Test
	public void servesTextByDefault() throws Exception {
		String time = http("GET", "time", null);
		// Expects status 200, a text/plain type with any parameters, and a UTC timestamp with
		// milliseconds in the form year-month-dayThours:minutes:seconds.millisZ.
		assertTrue(time, time.matches("200\ttext/plain.*\t\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
		assertEquals("200\ttext/plain; charset=utf-8\t1.0.0", http("GET", "productVersion", null));
	}

	@Test
	public void servesJsonOverHttps() throws Exception {
		String buildId = call("GET", "https://localhost:" + httpsPort + SERVICE + "buildId", "application/json");
		assertEquals("200\tapplication/json; charset=UTF-8\t{\"buildId\":\"TS-1.0.0-I20261212\"}", buildId);
	}

	@Test
	public void headAnswersWithoutBody() throws Exception {
		assertEquals("200\ttext/plain; charset=utf-8\t", http("HEAD", "buildId", null));
	}

	@Test
	public void unknownAndEmptyResourcesAreErrors() throws Exception {
		// With JSON asked for, an unknown resource answers 404 with a JSON error body that carries
		// the same code.
		assertEquals("404\tapplication/json; charset=UTF-8\t{\"errorMessage\":\"The resource x y does not exist.\","
				+ "\"errorClass\":\"com.ibm.team.repository.common.serialize.MessagePlaceholder\",\"errorCode\":404}",
				http("GET", "x%3Cy", "application/json"));
		// An empty resource answers 400. Only the start of the body is checked, and its type is
		// text/plain even though the body begins as JSON.
		assertTrue(http("GET", "", null).startsWith("400\ttext/plain; charset=utf-8\t{\"errorMessage\":\"No resource was specified."));
	}

	@Test
	public void portThatIsNotANumberFallsBackToTheDefault() {
		// Non-numeric port properties make both getters fall back to 9080 and 9443, and the
		// finally block sets the properties again for the rest of the run.
		String before = System.getProperty("jetty.http.port");
		System.setProperty("jetty.http.port", "80a");
		System.setProperty("jetty.https.port", "x");
		try {
			assertEquals(9080, Activator.getHttpPort());
			assertEquals(9443, Activator.getHttpsPort());
		} finally {
			System.setProperty("jetty.http.port", before);
			System.setProperty("jetty.https.port", String.valueOf(httpsPort));
		}
	}

	@Test
	public void stoppingTheLauncherStopsTheServer() throws Exception {
		// fail throws an AssertionError, which the ConnectException catch does not take, so a port
		// that still answers fails the test. The finally block restarts the server even then.
		Launcher.stop();
		try {
			new Socket("localhost", httpPort).close();
			fail("the HTTP port still answers");
		} catch (ConnectException e) {
			// stopped
		} finally {
			Launcher.start();
		}
		// The restarted server must answer again.
		assertEquals("200\ttext/plain; charset=utf-8\t1.0.0", http("GET", "productVersion", null));
	}
}
