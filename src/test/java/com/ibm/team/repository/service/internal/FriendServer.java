/*
 * Runs a second server in a child JVM that uses the current JVM's java binary and class path, with
 * its own temporary data directory and two free ports. start launches the process and blocks until
 * /jts/rootservices answers 200, the process dies, or 180 seconds pass. url and secureUrl are
 * usable only after start has chosen the ports. stop ends the process and deletes the data
 * directory.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.server.embedded.Launcher;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A second instance of the server, a friend, in a child JVM on free ports with its own data
 * directory.
 */
public final class FriendServer {

	/**
	 * Stays null until start. stop checks for null so that it can also run after a start that
	 * failed early.
	 */
	private Process process;
	private File dataDir;
	private int httpPort;
	private int httpsPort;

	public void start() throws Exception {
		dataDir = Files.createTempDirectory("friend").toFile();
		// The locks subdirectory is passed to the child as its temp directory.
		File lockDir = new File(dataDir, "locks");
		lockDir.mkdirs();
		// Each port comes from binding port 0 and closing the socket again.
		httpPort = freePort();
		httpsPort = freePort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// STOP_WITH_PARENT is set for the child. Its output goes to <dataDir>.log beside the data
		// directory, so stop does not delete the log.
		process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-D" + Launcher.DATA_DIR_PROPERTY + "=" + dataDir.getAbsolutePath(),
				"-D" + Launcher.HTTP_PORT_PROPERTY + "=" + httpPort,
				"-D" + Launcher.HTTPS_PORT_PROPERTY + "=" + httpsPort,
				"-D" + Launcher.STOP_WITH_PARENT_PROPERTY + "=true",
				"-Dcom.ibm.team.repository.tempDir=" + lockDir.getAbsolutePath(),
				Launcher.class.getName()).redirectErrorStream(true).redirectOutput(new File(dataDir.getParentFile(), dataDir.getName() + ".log")).start();
		// Polls every 500 ms. A dead child is reported with its exit code, and an IOException only
		// means the server is not listening yet.
		long end = System.currentTimeMillis() + 180000;
		while (System.currentTimeMillis() < end) {
			if (!process.isAlive()) {
				throw new IllegalStateException("The friend server stopped with " + process.exitValue());
			}
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url("/jts/rootservices")).openConnection();
				if (c.getResponseCode() == 200) {
					return;
				}
			} catch (IOException e) {
				// not listening yet
			}
			Thread.sleep(500);
		}
		throw new IllegalStateException("The friend server did not start");
	}

	public void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
		if (dataDir != null) {
			try (Stream<Path> paths = Files.walk(dataDir.toPath())) {
				// Reverse order lists children before their parents, so each directory is empty by
				// the time it is deleted.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	public File dataDir() {
		return dataDir;
	}

	/**
	 * Uses the HTTP port chosen in start.
	 */
	public String url(String path) {
		return "http://localhost:" + httpPort + path;
	}

	public String secureUrl(String path) {
		return "https://localhost:" + httpsPort + path;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
