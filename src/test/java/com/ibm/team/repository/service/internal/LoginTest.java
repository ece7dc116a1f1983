/*
 * Checks that requests reach paths that need a login only with valid credentials, against a server
 * that the fixture starts before each test and stops after it. Requests are built by open, which
 * adds BASIC credentials only when a user is given, and status sends them and reads just the
 * response code. On the closed path, a 404 means the request was taken as a user and a 401 means
 * it was not, so the tests tell logins apart by those two codes. Registry changes go through the
 * user registry service called inside the test JVM, and their effect is then checked over HTTP.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Users log in by HTTP BASIC or by FORM against the realm of the server's user registry; the
 * service servlet asks for a login only on the paths not open to anonymous requests.
 */
public class LoginTest {

	/** A path that is not open: it answers 404 (no such method) once the request has a user. */
	private static final String CLOSED = "/jts/service/com.ibm.team.repository.common.service.IPermissionService/x";
	/**
	 * The tests expect this path to answer 200 even with a wrong password, so it stands for the
	 * paths that ask for no login.
	 */
	private static final String OPEN = "/jts/service/com.ibm.team.repository.common.internal.IRepositoryRestService/time";

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own fixture, which it
	 * starts and stops.
	 */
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
	 * The connection is only configured here; it is sent on the first getResponseCode or
	 * getOutputStream, so callers can still set the method and headers. Redirects are turned off
	 * so that the 302 of a FORM login can be read. With a null user no Authorization header is set
	 * and the request is anonymous; ADMIN and ADMIN send "Basic " followed by the Base64 of
	 * "ADMIN:ADMIN".
	 */
	private static HttpURLConnection open(String path, String user, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort() + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (user != null) {
			String credentials = Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
			connection.setRequestProperty("Authorization", "Basic " + credentials);
		}
		return connection;
	}

	private static int status(String path, String user, String password) throws Exception {
		return open(path, user, password).getResponseCode();
	}

	private static IExternalUserRegistryService registry() {
		return ServerFixture.service(IExternalUserRegistryService.class);
	}

	@Test
	public void basicCredentialsLogInAndAnonymousRequestsAreAskedToOnClosedPaths() throws Exception {
		assertEquals(404, status(CLOSED, "ADMIN", "ADMIN"));
		assertEquals(404, status(CLOSED, "GUEST", "GUEST"));
		// A wrong password does not stop the open path from answering.
		assertEquals(200, status(OPEN, "ADMIN", "wrong"));

		HttpURLConnection anonymous = open(CLOSED, null, null);
		assertEquals(401, anonymous.getResponseCode());
		// The servlet's auth message header tells a client that a login is needed, next to the
		// standard WWW-Authenticate challenge.
		assertEquals("authrequired", anonymous.getHeaderField(TeamServiceServlet.AUTH_MSG_HEADER));
		assertNotNull(anonymous.getHeaderField("WWW-Authenticate"));
		// Wrong credentials on the closed path get 401 rather than being treated as an anonymous
		// request.
		assertEquals(401, status(CLOSED, "ADMIN", "wrong"));
	}

	@Test
	public void formLoginGivesASessionThatCarriesTheUser() throws Exception {
		// The FORM login sends no Authorization header; it posts the fields j_username and
		// j_password to j_security_check.
		HttpURLConnection login = open("/jts/auth/j_security_check", null, null);
		login.setRequestMethod("POST");
		login.setDoOutput(true);
		login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = login.getOutputStream()) {
			out.write("j_username=ADMIN&j_password=ADMIN".getBytes(StandardCharsets.UTF_8));
		}
		// A 302 redirect is expected, which is only visible because open turned redirects off.
		assertEquals(302, login.getResponseCode());
		// Only the name=value part of the first Set-Cookie is kept, dropping attributes such as
		// Path, so it can be sent back as a Cookie header.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];

		// This request has no credentials, so only the session cookie can make it answer 404.
		HttpURLConnection request = open(CLOSED, null, null);
		request.setRequestProperty("Cookie", cookie);
		assertEquals(404, request.getResponseCode());
	}

	@Test
	public void usersAddedToTheRegistryLogInAndTheAdministratorCanBeDisabledForGood() throws Exception {
		registry().addExternalUser("alice", "pw", "Alice", "alice@example.org", new String[] { "JazzUsers" });
		assertEquals(404, status(CLOSED, "alice", "pw"));
		assertEquals("JazzUsers", registry().fetchGroupsForUser("alice")[0]);

		try {
			// A wrong old password must throw PermissionDeniedException; any return reaches fail.
			registry().changePassword("alice", "wrong", "pw2");
			fail("changed the password without the old one");
		} catch (PermissionDeniedException e) {
			// expected
		}
		registry().changePassword("alice", "pw", "pw2");
		// After the change, the old password no longer logs in and the new one does.
		assertEquals(401, status(CLOSED, "alice", "pw"));
		assertEquals(404, status(CLOSED, "alice", "pw2"));

		registry().disableAdminUser();
		assertEquals(401, status(CLOSED, "ADMIN", "ADMIN"));
		// The restart checks that the disabled administrator stays disabled while the added user
		// and its new password persist.
		server.restart();
		assertEquals(401, status(CLOSED, "ADMIN", "ADMIN"));
		assertEquals(404, status(CLOSED, "alice", "pw2"));

		try {
			registry().fetchUser2("nobody");
			fail("found an unknown user");
		} catch (UnknownUserException e) {
			// expected
		}
	}

	@Test
	public void usersWithTheSamePasswordAreKeptUnderDifferentDigests() throws Exception {
		registry().addExternalUser("bob", "same", "Bob", "bob@example.org", new String[] { "JazzUsers" });
		registry().addExternalUser("carol", "same", "Carol", "carol@example.org", new String[] { "JazzUsers" });
		Properties users = new Properties();
		// The registry's users.properties file in the data directory is read directly, to compare
		// the stored values of two users with the same password; the test expects them to differ.
		try (InputStream in = new FileInputStream(new File(RepositoryServiceProperties.getDataDirectory(), "users.properties"))) {
			users.load(in);
		}
		assertNotEquals(users.getProperty("bob.password"), users.getProperty("carol.password"));
		assertEquals(404, status(CLOSED, "bob", "same"));
		assertEquals(404, status(CLOSED, "carol", "same"));
	}
}
