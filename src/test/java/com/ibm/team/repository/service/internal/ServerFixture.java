package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.server.embedded.Launcher;
import com.ibm.team.server.embedded.jetty.Activator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * The server, run by a test in a temporary data directory, with its lock files in a temporary
 * folder. The server keeps the ports of its first start in a JVM, so later starts reuse them. As a
 * class rule, it runs for the test class.
 */
public final class ServerFixture extends ExternalResource {

	/**
	 * Read by the server for its lock files. Cleared again on stop.
	 */
	private static final String TEMP_DIR_PROPERTY = "com.ibm.team.repository.tempDir";

	private File dataDir;
	private File lockDir;

	@Override
	protected void before() throws Exception {
		start();
	}

	@Override
	protected void after() {
		try {
			stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void start() throws Exception {
		// Every start makes fresh, empty directories. Data does not carry from one start to the
		// next.
		dataDir = Files.createTempDirectory("teamserver").toFile();
		lockDir = Files.createTempDirectory("locks").toFile();
		// Set before Launcher.start so the server sees the lock folder when it starts.
		System.setProperty(TEMP_DIR_PROPERTY, lockDir.getAbsolutePath());
		Launcher.start(port(Launcher.HTTP_PORT_PROPERTY), port(Launcher.HTTPS_PORT_PROPERTY), dataDir);
	}

	/**
	 * Stops the server and starts it again on the same data.
	 */
	public void restart() throws Exception {
		// Unlike start, this keeps dataDir and lockDir, so saved data survives.
		Launcher.stop();
		Launcher.start(port(Launcher.HTTP_PORT_PROPERTY), port(Launcher.HTTPS_PORT_PROPERTY), dataDir);
	}

	public void stop() throws Exception {
		Launcher.stop();
		// Files are deleted only after the server has stopped.
		System.clearProperty(TEMP_DIR_PROPERTY);
		delete(dataDir);
		delete(lockDir);
	}

	/**
	 * The HTTP port the server listens on: the Activator's, which it reads once in a JVM, while
	 * tests that start the server on other ports change the system property.
	 */
	public static int httpPort() {
		return activatorPort("PORT_HTTP"); //$NON-NLS-1$
	}

	public static int httpsPort() {
		return activatorPort("PORT_HTTPS"); //$NON-NLS-1$
	}

	/**
	 * Reads a private static field. A missing field becomes an IllegalStateException.
	 */
	private static int activatorPort(String field) {
		try {
			Field port = Activator.class.getDeclaredField(field);
			port.setAccessible(true);
			return port.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What a server answered: the status, the body (an error's too) and the connection, for its
	 * headers.
	 */
	public static final class Answer {
		public final int status;
		public final String body;
		public final HttpURLConnection connection;

		Answer(int status, String body, HttpURLConnection connection) {
			this.status = status;
			this.body = body;
			this.connection = connection;
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	/**
	 * A connection to the URL with the request headers, given as name, value pairs.
	 */
	public static HttpURLConnection open(String url, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Headers come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		return connection;
	}

	public static Answer send(String method, String url, String body, String... headers) throws IOException {
		return send(open(url, headers), method, body);
	}

	public static Answer send(HttpURLConnection connection, String method, String body) throws IOException {
		return send(connection, method, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the request with the body, if not null, and reads the answer.
	 */
	public static Answer send(HttpURLConnection connection, String method, byte[] body) throws IOException {
		connection.setRequestMethod(method);
		if (body != null) {
			// HttpURLConnection needs doOutput set before getOutputStream.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		// This call sends the request. A body must already be written.
		int status = connection.getResponseCode();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// For status 400 and up, getInputStream throws, so the error stream is read instead. It
		// may be null, and then the body is "".
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (in != null) {
				in.transferTo(bytes);
			}
		}
		return new Answer(status, bytes.toString(StandardCharsets.UTF_8), connection);
	}

	/**
	 * The value of an Authorization header that logs in by BASIC.
	 */
	public static String basic(String user, String password) {
		// For example, basic("ADMIN", "ADMIN") gives "Basic QURNSU46QURNSU4=".
		return "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
	}

	public static <T> T service(Class<T> serviceInterface) {
		return serviceInterface.cast(ServiceRegistry.getInstance().getService(serviceInterface.getName()));
	}

	/**
	 * A port set as a system property wins. Otherwise port 0 lets the system pick a free port, and
	 * its socket is closed before the server binds it.
	 */
	private static int port(String property) throws IOException {
		String port = System.getProperty(property);
		if (port != null) {
			return Integer.parseInt(port);
		}
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void delete(File dir) throws IOException {
		// dir is null when start never ran.
		if (dir != null && dir.exists()) {
			try (Stream<Path> paths = Files.walk(dir.toPath())) {
				// Reverse order deletes children before their folders. A file that cannot be
				// deleted is left in place without an error.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
