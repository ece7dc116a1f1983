/*
 * Tests license keys that the repository obtains from registered friend applications, using
 * embedded Jetty servers as those friends. Each server answers /scr.xml with a root services RDF
 * document naming a /licenseKey endpoint, and that endpoint returns a license jar. A scenario
 * helper registers the server as a friend through BaseRepositoryClient and calls a check in up to
 * three phases: BEFORE registration, DURING while registered, and AFTER removal. It then removes
 * the friend and stops Jetty in finally blocks. Variants change the endpoint's status code, its
 * cache headers, stop and restart the server on the same port, force a migration path, or run two
 * servers that hand out different jar versions from a shared provider. The version tests switch a
 * version-aware system property and restore it to true in finally.
 */
package com.ibm.team.jfs.license.discovery.internal.tests;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.LicenseType;
import com.ibm.team.repository.common.model.query.BaseLicenseTypeQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.tests.utils.BaseRepositoryClient;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.tests.utils.TestConfiguration;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.discovery.IDiscoveryUpdateService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.tests.license.AbstractLicenseTest;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;

@SuppressWarnings("restriction")
public class DiscoveredLicenseKeyExtensionServiceTest extends AbstractLicenseTest {
    /**
     * Resource name handed to getLicenseBytes by default. The handlers serve it, and the tests add
     * and remove the same resource locally, so the served key and the removed key come from one
     * name.
     */
    private static final String DEFAULT_LICENSE_JAR = "good-contributor.jar"; //$NON-NLS-1$
    
    /**
     * Phase passed to every check. BEFORE runs before the friend is registered, DURING while it is
     * registered and serving a key, and AFTER once it has been removed again.
     */
    private static enum TestState { BEFORE, DURING, AFTER };
    
    /**
     * Callback that a scenario helper calls once per phase it reaches. It fails the test by
     * throwing. The helper decides which phases are reached; for example, a DURING failure in
     * assertDiscoveryDuringOperation skips AFTER.
     */
    private static interface IDiscoverableLicenseTestRunnable {
        public void runTest(TestState friendAdded) throws TeamRepositoryException;
    }

    public DiscoveredLicenseKeyExtensionServiceTest(String name) {
        super(name);
    }

    public void testDiscoveryDuringGetLicenses() throws Exception {
        assertDiscoveryDuringOperation(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                // The contributor license type must be listed only while the friend is registered,
                // so both BEFORE and AFTER require it to be absent.
                assertContributorLicenseAvailable(TestState.DURING.equals(friendAdded));
            }}, false);
    }
    
    public void testDiscoveryDuringLicenseAssert() throws Exception {
        final ILicenseAdminService adminService = (ILicenseAdminService) getService(ILicenseAdminService.class);
        final byte [] bytes = getLicenseBytes(DEFAULT_LICENSE_JAR);
        //Lets make sure the test contributor license type is not already in 
        //the system
        removeLicenseType("com.ibm.team.repository.test.contributor"); //$NON-NLS-1$;
        // With the persisted type deleted and no key added yet, nothing may list the type before
        // the assignment setup starts.
        assertContributorLicenseAvailable(false);
        // The outer finally mirrors this setup, so the assignment made below is withdrawn even
        // when the discovery run fails.
        try {
            //Install the key only long enough to assign the license
            //to the authenticated contributor
            adminService.addLicense(bytes);
            // The inner finally takes the key bytes out again even if assignLicense throws, so a
            // failed assignment never leaves the key installed for the steps that follow.
            try {
                IContributorHandle contrib = getAuthenticatedContributorHandle();
                adminService.assignLicense(contrib, "com.ibm.team.repository.test.contributor"); //$NON-NLS-1$;
            } finally {
                adminService.removeLicense(bytes);
            }
            //The key is removed again, so the license type must not be available
            assertContributorLicenseAvailable(false);
            assertDiscoveryDuringOperation(new IDiscoverableLicenseTestRunnable() {
                @Override
                public void runTest(TestState friendAdded)
                        throws TeamRepositoryException {
                    // Asserting the license for the authenticated contributor must succeed only
                    // DURING, when the assignment above has the friend's served key behind it.
                    // BEFORE and AFTER expect LicenseNotGrantedException, which
                    // assertContributorLicenseAssert absorbs.
                    assertContributorLicenseAssert(TestState.DURING.equals(friendAdded));
                }}, false);
        } finally {
            //Remove any license remaining on the test contributor
            adminService.addLicense(bytes);
            try {
                final IContributorHandle contrib = getAuthenticatedContributorHandle();
                adminService.unassignLicense(contrib, "com.ibm.team.repository.test.contributor"); //$NON-NLS-1$;
            } finally {
                adminService.removeLicense(bytes);
            }
        }
    }
    
    public void testDiscoveryDuringLicenseAssign() throws Exception {
        assertDiscoveryDuringOperation(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                // Assignment to a new contributor must fail only BEFORE. DURING and AFTER both
                // expect assignLicense to succeed.
                assertContributorLicenseAssignable(!TestState.BEFORE.equals(friendAdded));
            }}, false);        
    }
    
    public void testDiscoveryDuringLicenseUnassign() throws Exception {
        // Clears earlier state. The type must not be listed, and its persisted item is then
        // deleted; removeLicenseType fails the test if any assignment is still counted on it.
        assertContributorLicenseAvailable(false);
        removeLicenseType("com.ibm.team.repository.test.contributor"); //$NON-NLS-1$;
        assertDiscoveryDuringOperation(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                // Unassigning from the authenticated contributor must fail BEFORE and succeed in
                // both DURING and AFTER.
                assertContributorLicenseUnassignable(!TestState.BEFORE.equals(friendAdded));
            }}, false);        
    }
    
    public void testForcedDiscoveryInMigrationDuringGetLicenses() throws Exception {
        if (TestConfiguration.isIntegrationBuild()) {
            // skipped in integration builds
            return;
        }
        // Passing true makes assertDiscoveryDuringOperation drop the friend's service
        // contributions and start online migration tracking after registration. The DURING check
        // therefore runs while that tracking is active.
        assertDiscoveryDuringOperation(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                assertContributorLicenseAvailable(TestState.DURING.equals(friendAdded));
            }}, true);
    }
    
    public void testLicenseTypeFoundAfterConfigPropertyUpdate() throws Exception {
        assertDiscoveryDuringOperation(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                // Only DURING does any work here. BEFORE and AFTER pass without an assertion.
                if (friendAdded.equals(TestState.DURING)) {
                    assertContributorLicenseAvailable(true);
                    
                    // Rewrites the user registry type configuration while the friend is
                    // registered. The test contributor license type must then still pass
                    // testLicenseAssignments.
                    forceServiceReactivate();
                    
                    licenseAdminService.testLicenseAssignments(new String[] { "com.ibm.team.repository.test.contributor" }); //$NON-NLS-1$;
                }
            }}, true);
    }
    
    /***
     * Test is here to ensure that the last fetched key stays available
     * when the key server answers with an error or is stopped.
     */
    public void testDiscoveryWithCaching() throws Exception {
        // The type is expected only DURING. The helper makes three DURING calls: one after a
        // normal fetch, one after the endpoint switches to 503, and one after the server is
        // stopped.
        assertDiscoveryWithCaching(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                assertContributorLicenseAvailable(TestState.DURING.equals(friendAdded));
            }});
    }
 
    /***
     * Test to exercise that we are honoring the Last-Modified/IF-Modified-Since
     * cache headers. The services should return a 200 the first time the
     * license key is requested to prime our cache, then return a 304 when the key
     * has not been modified since the last fetch.   
     */
    public void testDiscoveryWithCacheHeaders() throws Exception {
        // The same check runs in each of the helper's three DURING rounds. After each round the
        // helper compares the status the handler last recorded.
        assertDiscoveryWithCacheHeaders(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                assertContributorLicenseAvailable(TestState.DURING.equals(friendAdded));
            }});
    }

    /*
     * If the server cannot be reached, any active services backed by
     * the discovered key are shut down. When service returns, they are 
     * re-activated. Exercise this test to verify this 
     */
    public void testDiscoveryWithNoServer() throws Exception {
        // Only BEFORE reaches this callback. assertDiscoveryWithNoServer makes its later checks by
        // calling assertContributorLicenseAvailable directly, so this runnable only confirms the
        // type is absent before registration.
        assertDiscoveryWithNoServer(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                assertContributorLicenseAvailable(TestState.DURING.equals(friendAdded));
            }
            
        });
    }
    
    /*
     * Similar to testDiscoveryWithNoServer, but here the server is running
     * and answers with a 503. This is the same as if the service was down.
     */
    public void testDiscoveryWithServerUnavailable() throws Exception {
        // As with the no-server case, only BEFORE is passed here. The later checks go through
        // forceReadAndAssert.
        assertDiscoveryWithServerUnavailable(new IDiscoverableLicenseTestRunnable() {
            @Override
            public void runTest(TestState friendAdded)
                    throws TeamRepositoryException {
                assertContributorLicenseAvailable(TestState.DURING.equals(friendAdded));
            }
            
        });
    }
    
    /**
     * Restarts a stopped Jetty server on the port it had before. The friend was registered with a
     * root services URL that contains that port, so a different port would no longer match what
     * the repository holds.
     */
    private void startServerOnSamePort(Server server, int localPort)
            throws Exception {
        // Calling this on a running server does nothing, which lets finally blocks call it whether
        // or not the server was stopped.
        if (server.isStarted()) {
            return;
        }
        // Only the first connector is reset. Every helper that calls this adds exactly one
        // connector.
        SocketConnector connector = (SocketConnector) server.getConnectors()[0];
        // Closes the connector before changing its port, so start opens a new server socket on
        // localPort.
        connector.close();
        connector.setPort(localPort);
        server.start();
    }
    
    /**
     * Inputs for forceServiceReactivate: the property read from configuration, the value used when
     * reading it, and the implementation class name written with it.
     */
    public final static String EXTERNAL_USER_REG_INTERNAL_SVC = "com.ibm.team.repository.service.internal.IExternalUserRegistryInternalService"; //$NON-NLS-1$
    public final static String EXTERNAL_USER_REG_INTERNAL_SVC_IMPL = "com.ibm.team.repository.service.jts.internal.userregistry.ExternalUserRegistryInternalService"; //$NON-NLS-1$
    public final static String REGISTRY_TYPE_PROP_NAME = "user.registry.type"; //$NON-NLS-1$
    
    /**
     * Runs the check through three fetch rounds against a handler that honours or ignores
     * If-Modified-Since according to its stage. After each round it asserts which status the
     * handler last sent. Unlike the other helpers, it calls forceServiceReactivate after
     * installing the handler and before BEFORE.
     */
    private void assertDiscoveryWithCacheHeaders(IDiscoverableLicenseTestRunnable runnable)
            throws Exception, TeamRepositoryException, URISyntaxException,
            IOException {
        final String friendTitle = UUID.randomUUID().toString();
        final Server server = new Server();
        SocketConnector connector = createReusableSocket();
        server.addConnector(connector);
        server.start();
        final int localPort = connector.getLocalPort();
        final String applicationURL = String.format("http://localhost:%d",localPort); //$NON-NLS-1$;

        // Subclass of HttpHandler whose stage the test thread sets between rounds. stage is
        // volatile so that Jetty request threads see each change. The status chosen for each key
        // request is stored in expectedResponse for the test thread to read back.
        class CacheHeadersHandler extends HttpHandler {
            private long lastModified;
            private int expectedResponse;
            /**
             * Stage values. NOT_SET is the initial value. LAST_MODIFIED_NOT_SPECIFIED_BY_CLIENT
             * ignores any If-Modified-Since and always sends the full key.
             * LAST_MODFIED_SPECIFIED_BY_CLIENT answers a parsable header with 304. NEXT_STAGE
             * answers a parsable header with a fresh timestamp and the full key.
             */
            static final short LAST_MODIFIED_NOT_SET = 0;
            static final short LAST_MODIFIED_NOT_SPECIFIED_BY_CLIENT = 1;
            static final short LAST_MODFIED_SPECIFIED_BY_CLIENT = 2;
            static final short NEXT_STAGE = 3;
            
            public volatile short stage = LAST_MODIFIED_NOT_SET;
            
            /**
             * Status of the last key response, either 200 or 304. A 400 for an unparsable header
             * goes out through sendError and does not change this value.
             */
            final int getExpectedResponse() {
                return expectedResponse;
            }

            /**
             * Sets lastModified at construction, so the first Last-Modified header already carries
             * a whole-second timestamp.
             */
            CacheHeadersHandler(String friendTitle, String applicationURL) {
                super(friendTitle, applicationURL);
                updateLastModified();
            }
            
            void updateLastModified() {
                // Integer division drops the milliseconds: 98765 ms becomes 98000. The stored
                // value is therefore exactly what the second-precision header format can express.
                long current = System.currentTimeMillis();
                /*
                 * We declare the resolution of last modified to be only down to
                 * the second.
                 */
                lastModified = (current / 1000) * 1000;
            }

            @Override
            protected void handleGetLicenseKey(HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                // With no header, the request always falls to the full 200 answer whatever the
                // stage. In the NOT_SPECIFIED stage the header is ignored even when present.
                String ifModifiedSinceTimestamp = request.getHeader("If-Modified-Since"); //$NON-NLS-1$;
                if (ifModifiedSinceTimestamp != null && stage != LAST_MODIFIED_NOT_SPECIFIED_BY_CLIENT) {
                    try {
                        Collection <String> formats = new ArrayList<String>();
                        // Same pattern that setHeaders writes, so a client that sends back the
                        // Last-Modified value it received parses here.
                        formats.add("EEEE, dd-MMM-yy HH:mm:ss zzz"); //$NON-NLS-1$;
                        // The parsed value is used only to choose between a 400 and the
                        // stage-based answer below.
                        DateUtil.parseDate(ifModifiedSinceTimestamp, formats).getTime();
                    } catch (DateParseException e) {
                        // An unparsable header gets a 400, and expectedResponse keeps the previous
                        // round's value.
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getLocalizedMessage());
                        return;
                    }
                    if (stage == LAST_MODFIED_SPECIFIED_BY_CLIENT) {
                        // Report the key as unchanged since the client's fetch
                        handleNotModifiedSince(response);
                    } else {
                        // In NOT_SET or NEXT_STAGE the timestamp is refreshed before the full
                        // answer is built. This makes the new Last-Modified later than the priming
                        // one whenever at least a second has passed.
                        updateLastModified();
                        handleNoModifiedHeader(request, response);
                    }
                } else {
                    handleNoModifiedHeader(request, response);
                }
            }

            /**
             * The 304 carries no body and none of the Last-Modified or Expires headers.
             */
            private void handleNotModifiedSince(HttpServletResponse response) {
                expectedResponse = HttpServletResponse.SC_NOT_MODIFIED;
                response.setStatus(expectedResponse);
            }

            /**
             * Writes the jar through the base handler first, using its httpResponseCode (200
             * here). It then adds the cache headers and records and sets 200.
             */
            private void handleNoModifiedHeader(HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                    super.handleGetLicenseKey(request, response);
                    setHeaders(response);
                    expectedResponse = HttpServletResponse.SC_OK;
                    response.setStatus(expectedResponse);
            }
            
            /**
             * Expires is 5000 ms after lastModified: a lastModified of 98000 gives Expires at
             * 103000. Both dates use the pattern that handleGetLicenseKey parses.
             */
            protected void setHeaders(HttpServletResponse response) {
                /*
                 * Last-Modified is the stored timestamp, Expires is
                 * 5 seconds after it.
                 */
                Date date = new Date(lastModified);
                String formatted = DateUtil.formatDate(date, "EEEE, dd-MMM-yy HH:mm:ss zzz"); //$NON-NLS-1$;
                response.addHeader("Last-Modified", formatted); //$NON-NLS-1$;
                date = new Date(lastModified + 5000);
                formatted = DateUtil.formatDate(date, "EEEE, dd-MMM-yy HH:mm:ss zzz"); //$NON-NLS-1$;
                response.addHeader("Expires", formatted); //$NON-NLS-1$;
            }
            
        }
        // The handler is installed on the already started server, so requests reach it from the
        // moment the friend is registered.
        final CacheHeadersHandler handler = new CacheHeadersHandler(friendTitle, applicationURL);
        server.setHandler(handler);
        // Rewrites the registry configuration before the first check, the same call
        // testLicenseTypeFoundAfterConfigPropertyUpdate makes in the middle of its test.
        forceServiceReactivate();

        runnable.runTest(TestState.BEFORE);
        try {        
            // Registers the local Jetty server as a friend with a random key and secret.
            // rootServices points at /scr.xml on the bound port, which HttpHandler answers with
            // the RDF that names /licenseKey.
            BaseRepositoryClient client = new BaseRepositoryClient(getRepositoryURL(), "ADMIN", "ADMIN"); //$NON-NLS-1$;
            String key = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            String rootServices = applicationURL+"/scr.xml"; //$NON-NLS-1$;
            client.registerApplication(friendTitle, key, secret, rootServices);
            try {
                final byte[] licenseBytes = getLicenseBytes(DEFAULT_LICENSE_JAR);
                ILicenseAdminService licenseAdminService = (ILicenseAdminService) getService(ILicenseAdminService.class);
                
                /*
                 * Priming fetch: any If-Modified-Since header from the
                 * client is ignored
                 */
                handler.stage = CacheHeadersHandler.LAST_MODIFIED_NOT_SPECIFIED_BY_CLIENT;
                runnable.runTest(TestState.DURING);
                // The priming round must have ended with a full 200 answer, which gives the client
                // a Last-Modified value to send back later.
                assertEquals(HttpServletResponse.SC_OK, handler.getExpectedResponse());
                // force removing of the cached license key from the service
                handler.stage = CacheHeadersHandler.LAST_MODFIED_SPECIFIED_BY_CLIENT;
                licenseAdminService.removeLicense(licenseBytes);
                // check that the server returned a SC_NOT_MODIFIED
                runnable.runTest(TestState.DURING);
                assertEquals(HttpServletResponse.SC_NOT_MODIFIED, handler.getExpectedResponse());
                
                // check that the server returned a valid license key fetch
                handler.stage = CacheHeadersHandler.NEXT_STAGE;
                licenseAdminService.removeLicense(licenseBytes);
                runnable.runTest(TestState.DURING);
                assertEquals(HttpServletResponse.SC_OK, handler.getExpectedResponse());
            } finally {
                // The friend is removed even if a round fails. AFTER runs only when all three
                // rounds passed.
                client.removeFriend(friendTitle);
            }
            runnable.runTest(TestState.AFTER);
        } finally {
            // Stops Jetty on every path, including a failure in BEFORE or in registration.
            server.stop();
        }
    }

    private void removeLicenseType(String testContributorLicenseId)
            throws TeamRepositoryException {
        // Deletes the persisted license type with the given id, if present,
        // directly through the item model.
        IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
        BaseLicenseTypeQueryModel.LicenseTypeQueryModel root = BaseLicenseTypeQueryModel.LicenseTypeQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
        IStringInputArg arg = query.newStringArg();
        query.filter(root.id()._eq(arg));
        // Ids are matched exactly, so at most one item is expected and the query stops after the
        // first.
        query.setResultLimit(1);

        IItemQueryResult results = queryService.queryItems(query, new Object[] {
            testContributorLicenseId});

        try {
            if (results.hasNext()) {
                IItemHandle handle = results.nextHandle();
                // The service is looked up under the unlocked interface but used through
                // IRepositoryItemService for fetchItem and deleteItem.
                IRepositoryItemService repoItemService = (IRepositoryItemService) getService(IUnlockedRepositoryItemService.class);
                LicenseType type = (LicenseType) repoItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
                // Deletion happens only for a type with no assignments. A nonzero used count fails
                // the test instead of removing a type that contributors still hold.
                assertEquals("Assigned count", 0, type.getUsed()); //$NON-NLS-1$;
                repoItemService.deleteItem(handle);
            }
        }
        finally {
            // The query result is closed even when the assertion or the deletion throws.
            results.close();
        }
    }
   
    /**
     * Walks the check through three DURING rounds that differ only in what backs the endpoint: a
     * normal 200, a 503 that still carries the jar, and a stopped server. Each round first calls
     * removeLicense with the served bytes, so the check runs without that locally added copy.
     */
    private void assertDiscoveryWithCaching(IDiscoverableLicenseTestRunnable runnable)
            throws Exception, TeamRepositoryException, URISyntaxException,
            IOException {
        final String friendTitle = UUID.randomUUID().toString();
        final Server server = new Server();
        SocketConnector connector = createReusableSocket();
        server.addConnector(connector);
        server.start();
        final int localPort = connector.getLocalPort();
        final String applicationURL = String.format("http://localhost:%d",localPort); //$NON-NLS-1$;

        HttpHandler httpHandler = new HttpHandler(
                friendTitle, applicationURL);
        server.setHandler(httpHandler);


        runnable.runTest(TestState.BEFORE);
        try {        
            BaseRepositoryClient client = new BaseRepositoryClient(getRepositoryURL(), "ADMIN", "ADMIN"); //$NON-NLS-1$;
            String key = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            String rootServices = applicationURL+"/scr.xml"; //$NON-NLS-1$;
            client.registerApplication(friendTitle, key, secret, rootServices);
            try {
                final byte[] licenseBytes = getLicenseBytes(DEFAULT_LICENSE_JAR);
                ILicenseAdminService licenseAdminService = (ILicenseAdminService) getService(ILicenseAdminService.class);
                // The first DURING check runs against a healthy endpoint, so a key has been
                // fetched before the failure rounds start.
                licenseAdminService.removeLicense(licenseBytes);
                runnable.runTest(TestState.DURING);
                
                //now error out but see if it keeps the last version
                httpHandler.httpResponseCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                licenseAdminService.removeLicense(licenseBytes);
                runnable.runTest(TestState.DURING);
                
                //now shut off the service and see if it keeps the last version
                server.stop();
                licenseAdminService.removeLicense(licenseBytes);
                runnable.runTest(TestState.DURING);
            } finally {
                // Brings the server back on its original port if the third round stopped it, and
                // does nothing otherwise. The friend is then removed and AFTER runs against a live
                // server at the registered URL.
                startServerOnSamePort(server, localPort);
                client.removeFriend(friendTitle);
            }
            runnable.runTest(TestState.AFTER);
        } finally {
            server.stop();
        }
    }
    
    /**
     * The handler starts at 503, so no fetch succeeds at first. After waits totalling 300 seconds
     * (60 + 100 + 70 + 70), the status switches to 200 and the type must be found. Only BEFORE is
     * passed to the runnable, and no AFTER check is made.
     */
    private void assertDiscoveryWithServerUnavailable(IDiscoverableLicenseTestRunnable runnable)
            throws Exception, TeamRepositoryException, URISyntaxException,
            IOException {
        final String friendTitle = UUID.randomUUID().toString();
        final Server server = new Server();
        SocketConnector connector = createReusableSocket();
        server.addConnector(connector);
        server.start();
        final int localPort = connector.getLocalPort();
        final String applicationURL = String.format("http://localhost:%d",localPort); //$NON-NLS-1$;

        HttpHandler httpHandler = new HttpHandler(
                friendTitle, applicationURL);
        // Set before the handler is installed, so even the first key request after registration
        // gets 503. The jar bytes are still written in that response's body.
        httpHandler.httpResponseCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        server.setHandler(httpHandler);
        
        runnable.runTest(TestState.BEFORE);
        try {        
            BaseRepositoryClient client = new BaseRepositoryClient(getRepositoryURL(), "ADMIN", "ADMIN"); //$NON-NLS-1$;
            String key = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            String rootServices = applicationURL+"/scr.xml"; //$NON-NLS-1$;
            client.registerApplication(friendTitle, key, secret, rootServices);
            try {
                byte[] licenseBytes = getLicenseBytes(DEFAULT_LICENSE_JAR);
                ILicenseAdminService licenseAdminService = (ILicenseAdminService) getService(ILicenseAdminService.class);

                // very first fetch gets a 503, so no key is available
                forceReadAndAssert(licenseBytes, licenseAdminService, false);
                
                // the server still returns a 503 after waiting a minute
                try {
                    // Each check is spaced out by a fixed sleep. An interrupt only shortens the
                    // wait and does not stop the sequence.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // Eat it
                }
                forceReadAndAssert(licenseBytes, licenseAdminService, false);
                
                // Wait another 100 seconds, the server still returns a 503
                try {
                    Thread.sleep(100000);
                } catch (InterruptedException e) {
                    // Eat it
                }
                forceReadAndAssert(licenseBytes, licenseAdminService, false);               
                // Wait another 70 seconds again
                try {
                    Thread.sleep(70000);
                } catch (InterruptedException e) {
                    // Eat it
                }
                forceReadAndAssert(licenseBytes, licenseAdminService, false);               
                
                // change the http status
                httpHandler.httpResponseCode = HttpServletResponse.SC_OK;
                
                // Wait another 70 seconds again
                try {
                    Thread.sleep(70000);
                } catch (InterruptedException e) {
                    // Eat it
                }

                // this should actually read the key from the server
                forceReadAndAssert(licenseBytes, licenseAdminService, true);               
            } finally {
                // The server is never stopped in this helper, so this call returns at once because
                // the server is still running.
                startServerOnSamePort(server, localPort);
                client.removeFriend(friendTitle);
            }

        } finally {
            server.stop();
        }
    }

    /**
     * Connector whose server socket sets SO_REUSEADDR and retries binding, so
     * startServerOnSamePort can bind a port that was just released. There are at most five bind
     * attempts with 60-second pauses between them, so a port that stays busy fails after about
     * four minutes with the last BindException.
     */
    private SocketConnector createReusableSocket() {
        SocketConnector connector = new SocketConnector(){
            @SuppressWarnings("restriction")
            @Override
            protected ServerSocket newServerSocket(String host,
                    int port, int backlog) throws IOException {
                ServerSocket httpSocket = new ServerSocket();
                // Reuse is enabled before bind, because the socket option's effect once a socket
                // is bound is not defined.
                httpSocket.setReuseAddress(true);
                // A null address in InetSocketAddress binds the wildcard address, so a connector
                // without a host listens on all interfaces.
                InetAddress bindAddr = null;
                if (host != null) {
                    bindAddr = InetAddress.getByName(host);
                }
                int tries = 0;
                BindException lastException = null;

                while (true) {
                    // The first attempt binds at once. Only retries wait.
                    if (tries > 0) {
                        /*
                         * Wait a while before retrying, the port may not
                         * have been released yet.
                         */
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            // ignore, we're going to test to see if we can bind
                        }
                    } 

                    try {
                        httpSocket.bind(new InetSocketAddress(bindAddr, port),
                                backlog);
                        return httpSocket;
                    } catch (BindException e) {
                        lastException = e;
                        // tries is counted after each failure. Attempt 1 fails and tries becomes
                        // 1, which is below 5, so the loop continues; attempt 5 fails, tries
                        // becomes 5, and the exception is thrown. Only BindException is retried;
                        // any other IOException from bind leaves at once.
                        if (++tries < 5) {
                            continue;
                        } else {
                            throw lastException;
                        }
                        
                    }
                }
            }
        };
        return connector;
    }
    
    /**
     * Registers the friend, then stops Jetty so every key fetch fails. The type must be absent at
     * once, after 60 s and after a further 120 s. The server is then restarted on the same port,
     * and after another 120 s the type must be found.
     */
    private void assertDiscoveryWithNoServer(IDiscoverableLicenseTestRunnable runnable)
            throws Exception, TeamRepositoryException, URISyntaxException,
            IOException {
        final Server server = new Server();
        SocketConnector connector = createReusableSocket();
        server.addConnector(connector);
        server.start();
        final int localPort = connector.getLocalPort();
        final String applicationURL = String.format("http://localhost:%d",localPort); //$NON-NLS-1$;

        final String friendTitle = UUID.randomUUID().toString();
        HttpHandler httpHandler = new HttpHandler(
                friendTitle, applicationURL);
        server.setHandler(httpHandler);

        runnable.runTest(TestState.BEFORE);
        try {        
            BaseRepositoryClient client = new BaseRepositoryClient(getRepositoryURL(), "ADMIN", "ADMIN"); //$NON-NLS-1$;
            String key = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            String rootServices = applicationURL+"/scr.xml"; //$NON-NLS-1$;
            client.registerApplication(friendTitle, key, secret, rootServices);
            try {
                server.stop();
                getLicenseBytes(DEFAULT_LICENSE_JAR);
                getService(ILicenseAdminService.class);

                // very first fetch should fail, the server is stopped
                assertContributorLicenseAvailable(false);
                
                // still unavailable after a minute
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // Eat it
                }
                assertContributorLicenseAvailable(false);
                
                // still unavailable after another 2 minutes
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e) {
                    // Eat it
                }
                assertContributorLicenseAvailable(false);

                // Restarting on the original port makes the registered root services URL reachable
                // again.
                startServerOnSamePort(server, localPort);
                                
                // Now sleep for 2 minutes to let the discovery service kick in.
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e) {
                    // Eat it
                }
                assertContributorLicenseAvailable(true);
                
            } finally {
                // After a successful restart above, this returns at once. It matters only when an
                // earlier check failed while the server was stopped.
                startServerOnSamePort(server, localPort);
                client.removeFriend(friendTitle);
            }

        } finally {
            server.stop();
        }
    }

    /**
     * Removes the locally added copy of the key, then asserts whether the contributor type is
     * listed without it.
     */
    private void forceReadAndAssert(final byte[] licenseBytes,
            ILicenseAdminService licenseAdminService, boolean shouldBeAvailable)
            throws TeamRepositoryException {
        licenseAdminService.removeLicense(licenseBytes);
        assertContributorLicenseAvailable(shouldBeAvailable);
    }

    /**
     * Uses the default jar and delegates to the three-argument form.
     */
    private void assertDiscoveryDuringOperation(IDiscoverableLicenseTestRunnable runnable, boolean forceDiscovery)
            throws Exception, TeamRepositoryException, URISyntaxException,
            IOException {
        assertDiscoveryDuringOperation(runnable, forceDiscovery, DEFAULT_LICENSE_JAR);
    }
    
    /**
     * Core helper. One Jetty server serves licenseJar for every server id. The friend is
     * registered between BEFORE and DURING and removed between DURING and AFTER. With
     * forceDiscovery, migration tracking starts after registration and is reported complete before
     * removal, on both the success and the failure path.
     */
    private void assertDiscoveryDuringOperation(IDiscoverableLicenseTestRunnable runnable, boolean forceDiscovery, final String licenseJar)
            throws Exception, TeamRepositoryException, URISyntaxException,
            IOException {
        String friendTitle = UUID.randomUUID().toString();
        final Server server = new Server();
        SocketConnector connector = createReusableSocket();
        server.addConnector(connector);
        server.start();
        final int localPort = connector.getLocalPort();
        final String applicationURL = String.format("http://localhost:%d",localPort); //$NON-NLS-1$;
        
        HttpHandler httpHandler = 
            new HttpHandler(friendTitle, applicationURL, new SimpleLicenseJarProvider(licenseJar));
        server.setHandler(httpHandler);

        runnable.runTest(TestState.BEFORE);
        try {        
            BaseRepositoryClient client = new BaseRepositoryClient(getRepositoryURL(), "ADMIN", "ADMIN"); //$NON-NLS-1$;
            String key = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            String rootServices = applicationURL+"/scr.xml"; //$NON-NLS-1$;
            // The application id returned by registration is needed only for
            // removeServiceContributions in the forced path.
            String appId = client.registerApplication(friendTitle, key, secret, rootServices);
            //we can test one of two ways, with migration or without
            if (forceDiscovery) {
                // Drop the cached service contributions of the friend and
                // start tracking an online migration for it.
                IDiscoveryUpdateService dus = (IDiscoveryUpdateService) getService(IDiscoveryUpdateService.class);
                dus.removeServiceContributions(appId);
                IMigrationProgressService mps = (IMigrationProgressService) getService(IMigrationProgressService.class);
                mps.startTrackingOnlineMigrationStatus(key, friendTitle);
            }
            try {
                runnable.runTest(TestState.DURING);
            } catch (Throwable e) {
                if (forceDiscovery) {
                    IMigrationProgressService mps = (IMigrationProgressService) getService(IMigrationProgressService.class);
                    mps.reportMigrationCompleted(key);
                }
                client.removeFriend(friendTitle);
                // Polls until the repository stops reporting the root services URL as configured.
                // It is a do-while, so it sleeps at least once, for at most 10 × 777 ms, about 7.8
                // s. If the friend is still configured then, the code carries on regardless.
                int tries = 10;
                do {
                    Thread.sleep(777);
                    tries--;
                }
                while (client.isFriendConfigured(rootServices) && tries > 0);
                //clean up the friend before passing the failure on
                throw e;
            }
            if (forceDiscovery) {
                IMigrationProgressService mps = (IMigrationProgressService) getService(IMigrationProgressService.class);
                mps.reportMigrationCompleted(key);
            }
            client.removeFriend(friendTitle);
            // Same bounded wait as on the failure path, at most about 7.8 seconds, before the
            // AFTER check.
            int tries = 10;
            do {
                Thread.sleep(777);
                tries--;
            }
            while (client.isFriendConfigured(rootServices) && tries > 0);
            // AFTER runs only after the friend's removal was observed or the wait ran out.
            runnable.runTest(TestState.AFTER);
        } finally {
            server.stop();
        }
    }
    
    private void assertContributorLicenseAvailable(boolean shouldBeAvailable) throws TeamRepositoryException {
        assertContributorLicenseAvailable(shouldBeAvailable, "Contributor license available"); //$NON-NLS-1$;
    }
    
    /**
     * The type counts as present if any listed type has the test contributor id. msg labels the
     * assertion.
     */
    private void assertContributorLicenseAvailable(boolean shouldBeAvailable, String msg) throws TeamRepositoryException {
        ILicenseAdminService licenseService = (ILicenseAdminService) getService(ILicenseAdminService.class);
        IContributorLicenseType[] licenseTypes = licenseService.getLicenseTypes();
        boolean found = false;
        for (IContributorLicenseType license : licenseTypes) {
            if (license.getId().equals("com.ibm.team.repository.test.contributor")) { //$NON-NLS-1$;
                found = true;
            }
        }
        
        assertEquals(msg, shouldBeAvailable, found);
    }
    
    /**
     * Assigns the license to a fresh contributor from getNewContrib. An unexpected success calls
     * fail, which throws an Error and so passes through the catch of Exception. With
     * shouldBeAvailable true, any Exception is rewrapped as TeamRepositoryException. When
     * assignment succeeds, the finally always unassigns it again.
     */
    private void assertContributorLicenseAssignable(boolean shouldBeAvailable) throws TeamRepositoryException {
        IContributor newContrib = getNewContrib();
        try {
            licenseAdminService.assignLicense(newContrib, "com.ibm.team.repository.test.contributor"); //$NON-NLS-1$;
            ILicenseAdminService licenseService = (ILicenseAdminService) getService(ILicenseAdminService.class);
            licenseService.getLicenseTypes();
            try { // always unassign the license again
                if (!shouldBeAvailable) {
                    fail("The license should not be assignable but was"); //$NON-NLS-1$;
                }
            } finally {
                licenseAdminService.unassignLicense(newContrib, "com.ibm.team.repository.test.contributor"); //$NON-NLS-1$;
            }
        } catch (Exception e) {
            if (shouldBeAvailable) {
                throw new TeamRepositoryException(e);
            }
            // Otherwise everything is fine
        }
    }
    
    /**
     * When assertion is not expected but the first assertLicenseForContributor succeeds, it waits
     * one second and asserts again, and that second call must throw. Only
     * LicenseNotGrantedException counts as "not granted"; any other failure propagates either way.
     */
    private void assertContributorLicenseAssert(boolean shouldBeAssertable) throws TeamRepositoryException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        try {
            ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
            licenseService.assertLicenseForContributor("good-contributor-test", contrib); //$NON-NLS-1$;
            ILicenseAdminService licenseAdminService = (ILicenseAdminService) getService(ILicenseAdminService.class);
            licenseAdminService.getLicenseTypes();
            if (!shouldBeAssertable) {
                try { // Wait a second for forced refresh
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Eat it
                }
                ((ILicenseService) getService(ILicenseService.class)).assertLicenseForContributor("good-contributor-test", contrib); //$NON-NLS-1$;
                fail("The license should not be assertable but was"); //$NON-NLS-1$;
            }
        } catch (LicenseNotGrantedException e) {
            if (shouldBeAssertable) {
                throw e;
            }
            // Otherwise everything is fine
        }
    }
    
    /**
     * Works on the authenticated contributor rather than a new one. As in the assignment check,
     * fail throws an Error that the catch of Exception does not absorb.
     */
    private void assertContributorLicenseUnassignable(boolean shouldBeAvailable) throws TeamRepositoryException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        try {
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.contributor"); //$NON-NLS-1$;
            if (!shouldBeAvailable) {
                fail("The license should not be unassignable but was"); //$NON-NLS-1$;
            }
        } catch (Exception e) {
            if (shouldBeAvailable) {
                throw new TeamRepositoryException(e);
            }
            // Otherwise everything is fine
        }
    }
    
    /**
     * Runnable for the two-server tests. BEFORE records how many types are listed. DURING requires
     * exactly one more, and requires the policy's type to carry versionToAssert. AFTER is not
     * checked. It is a non-static inner class so it can reach the enclosing test's
     * licenseAdminService and findType.
     */
    class LicenseVersionAssertionRunnable implements IDiscoverableLicenseTestRunnable{
        private final String versionToAssert;
        private final String policyId;
        /**
         * Type count captured in BEFORE. DURING compares against it, so BEFORE must run first or
         * the baseline stays 0.
         */
        int before = 0;
        public LicenseVersionAssertionRunnable(String policyId, String version){
            this.versionToAssert = version;
            this.policyId = policyId;
        }

        @Override
        public void runTest(TestState state) throws TeamRepositoryException {
            IContributorLicenseType[] types = licenseAdminService.getLicenseTypes();
            switch(state){
                case BEFORE: {
                    before = types.length;
                    break;
                }
                case DURING:{
                    // Fetched again so the count reflects the state at this point rather than the
                    // list read at the top of the call.
                    types = licenseAdminService.getLicenseTypes();
                    assertEquals("A new type should not be created", before + 1, types.length); //$NON-NLS-1$
                    IContributorLicenseType type = findType(policyId);
                    assertNotNull("Missing type", type); //$NON-NLS-1$
                    String version = type.getVersion();
                    assertNotNull(version);
                    assertEquals("Wrong version", versionToAssert, version); //$NON-NLS-1$
                    break;
                }
                default:
                    break;
            }
        }
        
    }

    /**
     * Writes "true" or "false" into this JVM's system properties. Both callers set true again in
     * finally, so later tests run with the property set to true.
     */
    private void enableVersionAware(boolean enable) {
        final String versionAwareProperty = "com.ibm.team.repository.service.internal.license.versionAware"; //$NON-NLS-1$
        System.setProperty(versionAwareProperty, Boolean.toString(enable));
    }
    
    /**
     * With version awareness on, v4 then v5 and v5 then v4 must both end at 5.0. With it off, v5
     * handed out first and v4 second must end at 4.0, and v4 first and v5 second must end at 5.0;
     * the jar handed out second is the one that remains.
     */
    public void testFunctionalCALOverwritesOldVersion() throws Exception{       
        final String FUNCTIONAL_POLICY = "com.ibm.team.repository.test.functional"; //$NON-NLS-1$
        String[] licenses = new String[]{"functional-developer-cal-v4.jar", "functional-developer-cal-v5.jar"};
        // The same two jars in the opposite order, so reversed[1], reversed[0] is the same order
        // as licenses[0], licenses[1].
        String []reversed = new String[]{"functional-developer-cal-v5.jar", "functional-developer-cal-v4.jar"};
        
        // Assert that the highest version wins
        assertLicenseStateFor2ServerTest(
                new LicenseVersionAssertionRunnable(FUNCTIONAL_POLICY, "5.0"), licenses[0], licenses[1]);  //$NON-NLS-1$
        assertLicenseStateFor2ServerTest(
                new LicenseVersionAssertionRunnable(FUNCTIONAL_POLICY, "5.0"), licenses[1], licenses[0]);  //$NON-NLS-1$
        
        // Assert that the later offered version wins when VA is turned off
        enableVersionAware(false);
        // Version awareness is set back to true even when an assertion fails, so later tests are
        // not left with it off.
        try {
            assertLicenseStateFor2ServerTest(
                    new LicenseVersionAssertionRunnable(FUNCTIONAL_POLICY, "4.0"), reversed[0], reversed[1]);  //$NON-NLS-1$
            assertLicenseStateFor2ServerTest(
                    new LicenseVersionAssertionRunnable(FUNCTIONAL_POLICY, "5.0"), reversed[1], reversed[0]);  //$NON-NLS-1$
        }
        finally{
            enableVersionAware(true);
        }
    }
    
    public void testContributedFunctionalCALOverwritesOldPersistedVersion() throws Exception{  
        // Step 1 assert we're v4 of the test functional internal contributed version
        // Step 2 assert that a v5 friend of the same license can be installed and used.
        // Step 3 turn version awareness off and offer the v5 friend again
        // Step 4 assert that v4 stays in use.
        final String FUNCTIONAL_POLICY = "com.ibm.team.repository.test.functional"; //$NON-NLS-1$
         
        // Prime the License Service with the contributed version 4 license
        byte[] v4Bytes = getLicenseBytes("functional-developer-cal-v4.jar"); //$NON-NLS-1$;
        // Installs v4 directly before any friend exists, so both runs' BEFORE checks see 4.0. It
        // is removed in finally.
        licenseAdminService.addLicense(v4Bytes);
        
        try {
            assertDiscoveryDuringOperation(new IDiscoverableLicenseTestRunnable() {
                @Override
                public void runTest(TestState state) throws TeamRepositoryException {
                    switch (state) {
                    case BEFORE:
                        IContributorLicenseType type = findType(FUNCTIONAL_POLICY);
                        assertNotNull(type);
                        assertEquals("Expected v4 license", "4.0", type.getVersion()); //$NON-NLS-1$
                        break;
                    case DURING:
                        type = findType(FUNCTIONAL_POLICY);
                        assertNotNull(type);
                        assertEquals("Expected v5 license", "5.0", type.getVersion()); //$NON-NLS-1$
                        break;
                    default:
                        break;
                    }
                }
            }, false, "functional-developer-cal-v5.jar");    
         
            // With version awareness off, a v5 friend must not replace the installed v4, so DURING
            // still expects 4.0. BEFORE expects 4.0 again after the first run's friend was
            // removed.
            enableVersionAware(false);
            assertDiscoveryDuringOperation(new IDiscoverableLicenseTestRunnable() {
                @Override
                public void runTest(TestState state) throws TeamRepositoryException {
                    switch (state) {
                    case BEFORE:
                        IContributorLicenseType type = findType(FUNCTIONAL_POLICY);
                        assertNotNull(type);
                        assertEquals("Expected v4 license", "4.0", type.getVersion()); //$NON-NLS-1$
                        break;
                    case DURING:
                        type = findType(FUNCTIONAL_POLICY);
                        assertNotNull(type);
                        assertEquals("Expected v4 license", "4.0", type.getVersion()); //$NON-NLS-1$
                        break;
                    default:
                        break;
                    }
                }
            }, false, "functional-developer-cal-v5.jar");    
        } finally {
            licenseAdminService.removeLicense(v4Bytes);
            enableVersionAware(true);
        }
    }

    /**
     * Both RemoteServerLifecycle instances share one OrderedLicneseJarProvider. The first server
     * whose /licenseKey is requested gets licenseJar1 and the other gets licenseJar2, whatever
     * order they were started in. Both friends are registered before DURING and removed before
     * AFTER.
     */
    private void assertLicenseStateFor2ServerTest(IDiscoverableLicenseTestRunnable runnable, String licenseJar1, String licenseJar2) throws Exception {
        final OrderedLicneseJarProvider jarProvider = new OrderedLicneseJarProvider(licenseJar1, licenseJar2);
        final RemoteServerLifecycle server1 = new RemoteServerLifecycle(jarProvider);
        final RemoteServerLifecycle server2 = new RemoteServerLifecycle(jarProvider);
        
        try {
            runnable.runTest(TestState.BEFORE);
            server1.start();
            server2.start();
            runnable.runTest(TestState.DURING);
            server1.stop();
            server2.stop();
            runnable.runTest(TestState.AFTER);
        }
        finally{
            // Runs whether or not the body finished. RemoteServerLifecycle.stop keeps its client
            // and server fields, so these calls remove the friend and stop Jetty once more.
            server1.stop();
            server2.stop();
        }
    }

    /**
     * Reads the registry type property, with EXTERNAL_USER_REG_INTERNAL_SVC as the value when
     * reading it. It then applies one ConfigUpdate built from the property name, the value read
     * and the implementation class name. Any failure is rethrown as TeamRepositoryException.
     */
    private void forceServiceReactivate() throws TeamRepositoryException {
        try {
            Object registryType = getProperty(REGISTRY_TYPE_PROP_NAME, EXTERNAL_USER_REG_INTERNAL_SVC);
            updateLocalConfig(new ConfigUpdate[] {new ConfigUpdate(REGISTRY_TYPE_PROP_NAME, registryType.toString(), EXTERNAL_USER_REG_INTERNAL_SVC_IMPL)});
        } catch (Exception ex) {
            throw new TeamRepositoryException(ex);
        }
    }
    
    /**
     * Builds the RDF served at /scr.xml. It has an application whose context root is serverRoot
     * and a public license key provider whose service resource is serverRoot plus "/licenseKey",
     * the path that HttpHandler.handle answers with the jar.
     */
    private static String buildRootServices(String title, String serverRoot){
        String services = 
                "<?xml version=\"1.0\"?>" + //$NON-NLS-1$
                "<rdf:RDF" + //$NON-NLS-1$
                "     xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"" + //$NON-NLS-1$
                "     xmlns:dc=\"http://purl.org/dc/terms/\"" + //$NON-NLS-1$
                "     xmlns:jfs=\"http://galbenia.net/xmlns/foundation/1.0/\"" + //$NON-NLS-1$
                "     xmlns:jd=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/\"" + //$NON-NLS-1$
                "     xmlns:jfs3=\"http://galbenia.net/xmlns/prod/jazz/jfs/3.0/\"" + //$NON-NLS-1$
                "     >" + //$NON-NLS-1$
                "\t<jd:Application>" + //$NON-NLS-1$
                String.format("\t\t<jd:contextRoot>%s</jd:contextRoot>", serverRoot) + //$NON-NLS-1$
                "\t</jd:Application>" + //$NON-NLS-1$
                "\t" + //$NON-NLS-1$
                "\t<jfs3:licenseKeyProvider jd:visibility=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/public\">" + //$NON-NLS-1$
                String.format("\t\t<jd:service rdf:resource=\"%s/licenseKey\" />", serverRoot) + //$NON-NLS-1$
                "\t</jfs3:licenseKeyProvider>" + //$NON-NLS-1$
                "</rdf:RDF>"; //$NON-NLS-1$
        return services;
    }

    /**
     * Gives each distinct server id one jar, taken from the queue in constructor order, and keeps
     * returning that jar for the same id. With ("v4", "v5"): id A gets v4, A again gets v4, id B
     * gets v5, and a third id C gets a RuntimeException. A null or empty list is rejected at
     * construction.
     */
    class OrderedLicneseJarProvider implements ILicenseJarProvider{
        private final Queue<String> jars = new ConcurrentLinkedQueue<String>();
        private final ConcurrentMap<String, String> idToJarMap = new ConcurrentHashMap<String, String>();
        
        public OrderedLicneseJarProvider(String...jars){
            if(jars == null || jars.length == 0){
                throw new IllegalArgumentException();
            }
            for(String j : jars){
                this.jars.add(j);
            }
        }
        
        @Override
        public synchronized String getLicenseJar(String serverId) {
            String jar = idToJarMap.get(serverId);
            if (jar == null) {
                jar = jars.poll();
                if (jar != null) {
                    if (idToJarMap.putIfAbsent(serverId, jar) != null) {
                        jar = idToJarMap.get(serverId);
                    }
                } else {
                    // Thrown when more distinct ids ask than jars were supplied. HttpHandler turns
                    // it into an IOException for Jetty.
                    throw new RuntimeException("No more jars to serve.  Check that the number of jars matches the number of servers deployed"); //$NON-NLS-1$;
                }
            }
            return jar;
        }
    }

    /**
     * Serves the same jar for every server id.
     */
    class SimpleLicenseJarProvider implements ILicenseJarProvider{
        private String licenseJar = null;
        
        public SimpleLicenseJarProvider(String jar){
            this.licenseJar = jar;
        }

        @Override
        public String getLicenseJar(String serverId) {
            return this.licenseJar;
        }
    }
    
    /**
     * Maps a server id, which HttpHandler sets to its application URL, to the name of the jar
     * resource to serve.
     */
    static interface ILicenseJarProvider{
        public String getLicenseJar(String serverId);
    }
    
    /**
     * Jetty handler for a fake friend application. /scr.xml gets the root services document, and
     * /licenseKey gets the jar bytes with status httpResponseCode. Requests for any other target
     * are not marked handled.
     */
    class HttpHandler extends AbstractHandler
    {
        private String friendTitle;
        /**
         * volatile because test threads change it between checks while Jetty request threads read
         * it. It defaults to 200.
         */
        volatile int httpResponseCode = HttpServletResponse.SC_OK;
        AtomicInteger scrFetches = new AtomicInteger();
        AtomicInteger keyFetches = new AtomicInteger();
        private ILicenseJarProvider jarProvider;
        private String applicationURL;
        HttpHandler(String friendTitle, String applicationURL){
            // The two-argument constructor serves DEFAULT_LICENSE_JAR. The three-argument one
            // chains through it and then replaces the provider.
            this.jarProvider = new SimpleLicenseJarProvider(DEFAULT_LICENSE_JAR);
            this.friendTitle = friendTitle;
            this.applicationURL = applicationURL;
        }
        
        HttpHandler(String friendTitle, String applicationURL, ILicenseJarProvider jarProvider ){
            this(friendTitle, applicationURL);
            this.jarProvider = jarProvider;
        }
        
        @Override
        public void handle(String target,
                HttpServletRequest request, HttpServletResponse response,
                int dispatch) throws IOException, ServletException
        {
            if (target.equals("/scr.xml")) { //$NON-NLS-1$;
                scrFetches.incrementAndGet();
                handleGetSrc(request, response);
            }
            else if (target.equals("/licenseKey")) { //$NON-NLS-1$;
                keyFetches.incrementAndGet();
                handleGetLicenseKey(request, response);
                // Marks the request handled after the key handler returns, including for the 304
                // path of CacheHeadersHandler. For /scr.xml, handleGetSrc marks the request
                // itself.
                HttpConnection.getCurrentConnection().getRequest().setHandled(true);
            }
        }

        protected void handleGetLicenseKey(HttpServletRequest request,
                HttpServletResponse response) throws IOException {
            try {
                // The application URL serves as the server id, so two servers on different ports
                // get different ids from OrderedLicneseJarProvider.
                String serverId = this.applicationURL;
                String guaranteed = this.jarProvider.getLicenseJar(serverId);
                byte[] licenseBytes = getLicenseBytes(guaranteed);
                // The status comes from httpResponseCode, but the body is written whatever the
                // code, so a 503 answer still carries the jar.
                response.setStatus(httpResponseCode);
                response.setContentType("application/java-archive"); //$NON-NLS-1$;
                response.getOutputStream().write(licenseBytes);
            } catch (Exception ex) {
                // Any failure, whether loading the jar or the provider running out of jars,
                // reaches Jetty as an IOException.
                throw new IOException(ex);
            }
        }

        protected void handleGetSrc(HttpServletRequest request,
                HttpServletResponse response) throws IOException {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/rdf+xml; charset=UTF-8"); //$NON-NLS-1$;
            response.getWriter().println(buildRootServices(this.friendTitle, this.applicationURL));
            HttpConnection.getCurrentConnection().getRequest().setHandled(true);
        }
    }
    
    /**
     * One fake friend. start creates a Jetty server with a plain SocketConnector, so there are no
     * bind retries, installs an HttpHandler with the shared provider, and registers the server
     * under this instance's title. stop removes that friend, waits for it as
     * assertDiscoveryDuringOperation does, and stops Jetty in finally.
     */
    class RemoteServerLifecycle{
        private Server server = null;
        private BaseRepositoryClient client = null;
        /**
         * Fixed per instance, so stop removes the same friend that start registered.
         */
        private final String friendTitle = UUID.randomUUID().toString();
        private String rootServicesUrl = null;
        private final ILicenseJarProvider jarProvider;

        public RemoteServerLifecycle(ILicenseJarProvider jarProvider){
            this.jarProvider = jarProvider;
        }
        
        public void start() throws Exception{
            server = new Server();
            SocketConnector connector = new SocketConnector();
            server.addConnector(connector);
            server.start();
            // The port is read back after start, and that bound port is what goes into the
            // registered URL.
            int localPort = connector.getLocalPort();
            String applicationURL = String.format("http://localhost:%d",localPort); //$NON-NLS-1$;
            
            HttpHandler httpHandler = 
                new HttpHandler(friendTitle, applicationURL, jarProvider);
            server.setHandler(httpHandler);
            
            client = new BaseRepositoryClient(getRepositoryURL(), "ADMIN", "ADMIN"); //$NON-NLS-1$;
            String key = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            rootServicesUrl = applicationURL+"/scr.xml"; //$NON-NLS-1$;
            client.registerApplication(friendTitle, key, secret, rootServicesUrl);
        }

        public void stop() throws Exception{
            try{
                // The null checks let stop run after a start that failed before the client or
                // server was set. Jetty is stopped even if removing the friend throws.
                if(client != null){
                    client.removeFriend(friendTitle);
                    int tries = 10;
                    do {
                        Thread.sleep(777);
                        tries--;
                    }
                    while (client.isFriendConfigured(rootServicesUrl) && tries > 0);
                }
            }
            finally{
                if(server != null){
                    server.stop();
                }
            }
        }
    }
}
