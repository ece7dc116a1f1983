/*
 * Starts the embedded server on two free ports, with a temporary data directory and a temporary
 * lock folder passed in through a system property, then checks the connection pool service it
 * registers. The tests cover creating the Derby database and serving working connections, holding
 * one lock file until stopped, and refusing a second activation on the same database. They also
 * check that a waiting caller reuses a returned connection, and how a password is merged into the
 * location. Tests call startServer themselves where they need it; stopServer runs after every
 * test, clears the property and deletes both folders.
 */
package com.ibm.team.repository.service.internal.rdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.server.embedded.Launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * The repository database service as the server starts it: on an embedded Derby database in a
 * temporary data directory, with its lock files in a temporary folder.
 */
public class ConnectionPoolServiceTest {

	private static final String TEMP_DIR_PROPERTY = "com.ibm.team.repository.tempDir";

	private File dataDir;
	private File lockDir;

	private void startServer() throws Exception {
		dataDir = Files.createTempDirectory("teamserver").toFile();
		lockDir = Files.createTempDirectory("locks").toFile();
		// Set before the start, because lockFiles looks for the service's lock files in this
		// folder.
		System.setProperty(TEMP_DIR_PROPERTY, lockDir.getAbsolutePath());
		Launcher.start(freePort(), freePort(), dataDir);
	}

	@After
	public void stopServer() throws Exception {
		// Runs after every test, including the last two, which never call startServer; delete
		// skips the null folders in that case.
		Launcher.stop();
		System.clearProperty(TEMP_DIR_PROPERTY);
		delete(dataDir);
		delete(lockDir);
	}

	private static int freePort() throws IOException {
		// Port 0 makes the system choose an unused port, which is read and then released when the
		// socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void delete(File dir) throws IOException {
		if (dir != null && dir.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
				// Reverse order puts every path before its parent, so each directory is already
				// empty when it is deleted.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	private static IConnectionPoolService service() {
		return (IConnectionPoolService) ServiceRegistry.getInstance().getService(IConnectionPoolService.class.getName());
	}

	private static int storeAndRead(IConnectionPoolService service, final int value) throws TeamRepositoryException {
		// Runs on the service's current connection and wraps a SQLException in
		// TeamRepositoryException; because it creates the PROBE table, each test calls it once per
		// fresh database.
		return service.withCurrentConnection(new IConnectionRunnable<Integer>() {
			public Integer run(Connection connection) throws TeamRepositoryException {
				try (Statement statement = connection.createStatement()) {
					statement.execute("CREATE TABLE PROBE (N INTEGER)");
					statement.execute("INSERT INTO PROBE VALUES (" + value + ")");
					ResultSet rs = statement.executeQuery("SELECT N FROM PROBE");
					rs.next();
					return rs.getInt(1);
				} catch (SQLException e) {
					throw new TeamRepositoryException(e.getMessage(), e);
				}
			}
		});
	}

	private File[] lockFiles() {
		// Counts only files whose names start with the service's prefix; other files in the folder
		// are ignored.
		return lockDir.listFiles((dir, name) -> name.startsWith(ConnectionPoolService.JAZZ_REPOSITORY_PREFIX));
	}

	@Test
	public void createsTheDatabaseServesConnectionsAndHoldsItsLockUntilDeactivated() throws Exception {
		startServer();
		assertEquals(42, storeAndRead(service(), 42));
		assertTrue(new File(dataDir, "repositoryDB/service.properties").isFile());
		assertEquals(1, lockFiles().length);

		Launcher.stop();
		// Stopping the launcher deactivates the service, which removes its lock file.
		assertEquals(0, lockFiles().length);
	}

	@Test
	public void secondActivationOnTheLockedLocationIsRefused() throws Exception {
		startServer();
		IConnectionPoolService first = service();
		File lock = lockFiles()[0];

		// The same database, spelt as an absolute path; the settings come from system properties
		// because a service the registry did not create has no declared defaults.
		System.setProperty("db.vendor", "DERBY");
		// The "./" segment makes a different path string for the same database, so the refusal has
		// to rest on the location and not on identical text.
		System.setProperty("db.jdbc.location", new File(dataDir, "./repositoryDB").getAbsolutePath());
		try {
			// A service built directly, outside the registry, activated on the location the first
			// service already holds.
			new ConnectionPoolService().activate();
			fail("a second service activated on a locked database");
		} catch (OverlappingFileLockException e) {
			// refused: within one process, the lock the first service holds cannot be taken again
		} finally {
			System.clearProperty("db.vendor");
			System.clearProperty("db.jdbc.location");
		}
		// After the refusal, the first service's lock file is still there and its connections
		// still work.
		assertTrue(lock.isFile());
		assertEquals(7, storeAndRead(first, 7));
	}

	@Test(timeout = 10000)
	public void aWaiterWokenByAReturnedConnectionTakesItInsteadOfOpeningAnother() throws Exception {
		// A database whose connections take a while to be checked when given back.
		final AtomicInteger opened = new AtomicInteger();
		// Every method other than getConnection answers "probe". Each getConnection counts one
		// opening and returns a connection whose getAutoCommit sleeps 300 ms, whose isClosed
		// answers false and whose other methods return null.
		IDbProvider provider = (IDbProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDbProvider.class },
				(p, method, args) -> {
					if (!method.getName().equals("getConnection")) {
						return "probe";
					}
					opened.incrementAndGet();
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (c, m, a) -> {
						if (m.getName().equals("getAutoCommit")) {
							Thread.sleep(300);
							return true;
						}
						return m.getName().equals("isClosed") ? false : null;
					});
				});
		// The pool holds at most one connection, so a second getConnection has to wait until the
		// first one is released.
		final JDBCConnectionPool pool = new JDBCConnectionPool(new ConnectionFactory(provider, "probe"), 1, 5000, provider, () -> 0);
		Connection first = pool.getConnection();
		Thread waiter = new Thread(() -> {
			try {
				pool.getConnection();
			} catch (TeamRepositoryException e) {
				throw new IllegalStateException(e);
			}
		});
		waiter.start();
		// Polls until the waiter thread is in a timed wait, so the release below wakes a waiter
		// rather than happening before it asks.
		while (waiter.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}

		// The release runs the slow 300 ms check; meanwhile the waiter must take this connection
		// rather than open a second one.
		pool.releaseConnection(first);
		waiter.join();
		// One opening in all: the waiter holds the same connection, so the report shows one in
		// use, none free and none opening.
		assertEquals(1, opened.get());
		assertTrue(pool.getPoolTrackingReport(), pool.getPoolTrackingReport().contains(": 1 in use, 0 free, 0 opening, at most 1"));
	}

	@Test
	public void passwordIsMergedIntoTheLocation() {
		// The {password} placeholder is replaced by the password; a null password leaves the
		// location as it is, and a blank location gives null.
		assertEquals("repositoryDB;user=jazz;password=s3cret",
				ConnectionPoolService.mergePasswordIntoLocation("repositoryDB;user=jazz;password={password}", "s3cret"));
		assertEquals("repositoryDB;password={password}", ConnectionPoolService.mergePasswordIntoLocation("repositoryDB;password={password}", null));
		assertNull(ConnectionPoolService.mergePasswordIntoLocation(" ", "s3cret"));
	}
}
