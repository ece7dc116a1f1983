package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.server.embedded.Launcher;
import com.ibm.team.server.embedded.jetty.Activator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The server, run by a test in a temporary data directory, with its lock files in a temporary
 * folder. The server keeps the ports of its first start in a JVM, so later starts reuse them.
 */
public final class ServerFixture {

	private static final String TEMP_DIR_PROPERTY = "com.ibm.team.repository.tempDir";

	private File dataDir;
	private File lockDir;

	public void start() throws Exception {
		dataDir = Files.createTempDirectory("teamserver").toFile();
		lockDir = Files.createTempDirectory("locks").toFile();
		System.setProperty(TEMP_DIR_PROPERTY, lockDir.getAbsolutePath());
		Launcher.start(port(Launcher.HTTP_PORT_PROPERTY), port(Launcher.HTTPS_PORT_PROPERTY), dataDir);
	}

	/**
	 * Stops the server and starts it again on the same data.
	 */
	public void restart() throws Exception {
		Launcher.stop();
		Launcher.start(port(Launcher.HTTP_PORT_PROPERTY), port(Launcher.HTTPS_PORT_PROPERTY), dataDir);
	}

	public void stop() throws Exception {
		Launcher.stop();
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

	private static int activatorPort(String field) {
		try {
			Field port = Activator.class.getDeclaredField(field);
			port.setAccessible(true);
			return port.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> T service(Class<T> serviceInterface) {
		return serviceInterface.cast(ServiceRegistry.getInstance().getService(serviceInterface.getName()));
	}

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
		if (dir != null && dir.exists()) {
			try (Stream<Path> paths = Files.walk(dir.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
