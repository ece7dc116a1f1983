package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.server.embedded.Launcher;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * The base of the tests of the server's services. Unless the server runs already, each test
 * starts it, on free ports with a new data directory, and stops it afterwards; a suite that runs
 * many tests can start the server once with {@link #startServer()} and stop it with
 * {@link #stopServer()}. The tests reach the services with {@link #getService(Class)}.
 */
public abstract class AbstractRemoteServiceTestCase extends TestCase {

    /**
     * This is static because one server runs at a time. It is kept so stopServer can delete the
     * directory.
     */
    private static File dataDir;

    /**
     * This is per test, so only the test that started the server stops it.
     */
    private boolean startedServer = false;

    public AbstractRemoteServiceTestCase() {
        super();
    }

    public AbstractRemoteServiceTestCase(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // This is false when a suite started the server already, so tearDown leaves it running.
        startedServer = startServer();
    }

    @Override
    protected void tearDown() throws Exception {
        if (startedServer) {
            // The flag is cleared first, so a stop that throws is not attempted again for this
            // test.
            startedServer = false;
            stopServer();
        }
        super.tearDown();
    }

    /**
     * Starts the server, unless it runs: on free ports, with a new data directory.
     *
     * @return whether this call started it
     */
    public static synchronized boolean startServer() throws Exception {
        // Being synchronized, two callers cannot both see the server stopped and start it twice.
        if (Launcher.isRunning()) {
            return false;
        }
        dataDir = Files.createTempDirectory("teamserver").toFile(); //$NON-NLS-1$
        Launcher.start(freePort(), freePort(), dataDir);
        return true;
    }

    /**
     * Stops the server and deletes the data directory it was started with here.
     */
    public static synchronized void stopServer() throws Exception {
        Launcher.stop();
        // DataDir is null when the server was started elsewhere. The server is stopped anyway, and
        // nothing is deleted.
        if (dataDir != null) {
            delete(dataDir);
            dataDir = null;
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed before the server binds
        // it.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static void delete(File file) {
        // ListFiles gives null for a file or an unreadable directory. Children go first, since a
        // directory must be empty to be deleted. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * @return the service the running server has registered for the interface, or null if none
     */
    protected Object getService(Class<?> serviceInterface) {
        // Services are registered under the interface's name.
        return ServiceRegistry.getInstance().getService(serviceInterface.getName());
    }

    /**
     * @return whether the server's database provider has the given name, ignoring case
     */
    protected boolean isDbProviderNamed(String name) {
        IConnectionPoolService pool = (IConnectionPoolService) getService(IConnectionPoolService.class);
        IDbProvider provider = pool == null ? null : pool.getProvider();
        // This is false when there is no pool service or no provider.
        return provider != null && name.equalsIgnoreCase(provider.getName());
    }
}
