/*
 * Integration tests for floating-license checkout through the license clients, run against the
 * server under test. setUp builds one managed client with a 100 ms renewal rate, which the tests
 * and the worker tasks share, and tearDown shuts it down. Most tests install a license jar, wait
 * for its floating license, and turn a ContributorLicenseKey with a purchase id into a license
 * type. They then check out for a fetched contributor and later return the license so it does not
 * affect later tests. The tests cover concurrent checkouts by one and two users, lease extension
 * by renewal, lease termination, and conflicts between clients that report different repository
 * roots. They also cover the repository URL recorded on a lease and a policy order that does not
 * depend on how the server lists licenses.
 */
package com.ibm.team.repository.server.jts.tests.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.FloatingLicenseLease;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.serialize.IPrimitiveHandler;
import com.ibm.team.repository.common.serialize.IPrimitiveRegistry;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.license.ContributorLicenseKey;
import com.ibm.team.repository.service.internal.license.FloatingLicenseCheckoutRequest;
import com.ibm.team.repository.service.internal.license.FloatingLicenseClient;
import com.ibm.team.repository.service.internal.license.IClientAccessLicenseType;
import com.ibm.team.repository.service.internal.license.IFloatingLicenseAdvisor;
import com.ibm.team.repository.service.internal.license.IFloatingLicenseServiceIntrospectService;
import com.ibm.team.repository.service.internal.license.ManagedFloatingLicenseClient;
import com.ibm.team.repository.service.internal.license.MergedContributorLicenseType;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.tests.license.InstallLicenses;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Most tests fetch the contributor with this same user id.
 */
@Secure(userid="TestJazzAdmin1")
public class FloatingLicenseClientTests extends AbstractJTSLicenseTest {

    /**
     * Assigned in setUp and used by getContributor.
     */
    private IContributorService contributorService;
    private IRepositoryItemService repoService;
    /**
     * Replaced in every setUp; CheckoutRunnable reads this field, so workers share whichever
     * client the running test created.
     */
    private ManagedFloatingLicenseClient client;

    /**
     * One checkout attempt on the shared client, run on a pool thread. The result is true only
     * when the checkout was new. A license error calls fail, which throws on the worker thread,
     * and the test thread then sees it as an ExecutionException from Future.get.
     */
    class CheckoutRunnable implements Callable<Boolean> {
        private int threadNo;
        private IContributor contributor;
        private IClientAccessLicenseType license;

        public CheckoutRunnable(int threadNo, IContributor contributor, IClientAccessLicenseType license) {
            this.threadNo = threadNo;
            this.contributor = contributor;
            this.license = license;
        }

        @Override
        public Boolean call() throws Exception {
            // Names the pool thread after its task so failures and stack traces show which attempt
            // they came from.
            Thread.currentThread().setName("Checkout thread #" + threadNo);
            try {
                boolean checkedOut = checkoutLicense(client,  contributor, license, "random");
                return checkedOut;
            } catch (LicenseNotGrantedException e) {
                fail(e.getMessage());
            } catch (TeamRepositoryException e) {
                fail(e.getMessage());

            }
            // Only reachable if fail returned normally; it throws, but the compiler still requires
            // a return value.
            return null;
        }

    }

    /**
     * Test client that reorders the server's floating-license list before the superclass uses it.
     * This lets a test feed the same licenses in opposite orders and compare what comes out.
     */
    static class TestableFloatingLicenseClient extends FloatingLicenseClient {

        public enum SortOrder {INCREASING, DECREASING} ;

        /**
         * Read each time getFloatingLicenseList runs, so a change through setSortOrder affects
         * only later fetches.
         */
        SortOrder order = SortOrder.INCREASING;

        public TestableFloatingLicenseClient(String serverURL,
                IAuthenticatingClientService auth,
                IServerDescriptionService descService) {
            super(serverURL, auth, descService);
        }

        public void setSortOrder(SortOrder order) {
            this.order = order;
        }

        @Override
        protected JSONArray getFloatingLicenseList(URL uri) throws TeamRepositoryException {
            JSONArray result = super.getFloatingLicenseList(uri);

            // Sorts the list in place by each entry's "urlToFullJar" string, which must be present
            // or compareTo throws NullPointerException. For example, URLs "a.jar" and "b.jar" come
            // out as a then b when INCREASING and as b then a when DECREASING.
            Collections.sort(result, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject object1, JSONObject object2) {
                    String url1 = (String) object1.get("urlToFullJar");
                    String url2 = (String) object2.get("urlToFullJar");
                    if (order == SortOrder.INCREASING) {
                        return url1.compareTo(url2);
                    }
                    else {
                        return url2.compareTo(url1);
                    }

                }});
            return result;

        };

    }

    /**
     * Renewal interval in milliseconds for the shared client; testExtendLicense sleeps three times
     * this (300 ms) so at least one renewal has run.
     */
    private int RENEWAL_RATE = 100;

    public FloatingLicenseClientTests(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        contributorService = getService(IContributorService.class);
        repoService = getRepoItemService();
        // Each test gets a fresh managed client, so lease state held by the client does not carry
        // over between tests.
        client = getFloatingLicenseClient(RENEWAL_RATE);
    }

    @Override
    protected void tearDown() throws Exception {
        // Shuts down this test's client before the superclass tears down, so it does not outlive
        // the test that created it.
        client.shutdown();
        super.tearDown();
    }

    private IContributor getContributor(String userId) throws TeamRepositoryException {
        // Looks up a handle by user id, then fetches the full item, because the tests need an
        // IContributor rather than a handle.
        IContributorHandle contrib1 = contributorService.fetchContributorByUserId(userId);
        return (IContributor) repoService.fetchItem(contrib1,IRepositoryItemService.COMPLETE);
    }

    /**
     * Return the lease information for the specific user and licenseID
     *
     * @param userId
     * @param licenseId
     * @return
     * @throws TeamRepositoryException
     */
    private JSONObject getLeaseInfo(String userId, String licenseId) throws TeamRepositoryException {
        // The in-use report for a license id holds a "checkouts" array; the first entry whose
        // "userId" matches is returned.
        JSONObject result = client.getLicensesInUse(licenseId);
        JSONArray checkouts = (JSONArray) result.get("checkouts");
        for (int i = 0; i < checkouts.size(); i++) {
            JSONObject object = (JSONObject) checkouts.get(i);
            if (userId.equals(object.get("userId"))) {
                return object;
            }
        }
        // fail throws, so the test stops here when the user holds no checkout.
        fail(MessageFormat.format("No checkout exists for the {0} user", userId));
        //should never get there
        return null;
    }

    private boolean checkoutLicense(IContributor contributor, IClientAccessLicenseType license, String operationId)
        throws LicenseNotGrantedException, TeamRepositoryException {
        return checkoutLicense(client, contributor, license, operationId);
    }

    private boolean checkoutLicense(ManagedFloatingLicenseClient mflc, IContributor contributor, IClientAccessLicenseType license, String operationId)
        throws LicenseNotGrantedException, TeamRepositoryException {
        FloatingLicenseClient.IRepoInfoProvider provider = new FloatingLicenseClient.StaticRepoInfoProvider(getRepoItemService().getRepositoryRoot(), null);
        // The boolean is true only for a new checkout; the tests expect a repeat checkout by the
        // same contributor on the same client to return false.
        return mflc.checkoutLicense(new FloatingLicenseCheckoutRequest(contributor,
            license, operationId, provider, IFloatingLicenseAdvisor.DEFAULT, null));
    }

    @InstallLicenses("external-developer.jar")
    public void testCheckout1_Extend19() throws TeamRepositoryException, InterruptedException {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating.external");
        ContributorLicenseKey key = new ContributorLicenseKey("com.ibm.team.repository.test.developer.floating.external", "Test");
        key.setPurchaseId("com.ibm.team.repository.test.developer.floating.external.good");
        
        IClientAccessLicenseType license = MergedContributorLicenseType.addKeyToType(key, null);
        IContributor contributor = getContributor("TestJazzAdmin1");
        List<Callable<Boolean>> threads = new ArrayList<Callable<Boolean>>(20);
        // All 20 tasks use one contributor and one license, so any new checkout after the first
        // shows a race in the shared client.
        for (int i = 0; i < 20; i++) {
            threads.add(new CheckoutRunnable(i, contributor, license));
        }
        int checkouts = 0;
        try {
            // A pool of 20 lets every task run at the same time; invokeAll blocks until all have
            // finished.
            List<Future<Boolean>> results = Executors.newFixedThreadPool(20).invokeAll(threads);
            for (Future<Boolean> future : results) {
                try {
                    // Unboxes the result; only true counts toward the number of new checkouts.
                    if (future.get() == true) {
                        checkouts++;

                    }
                }
                catch (ExecutionException e) {
                    // A worker's fail or exception reaches here wrapped in ExecutionException and
                    // fails the test.
                    fail("Internal failure: " + e.getMessage());
                }
            }
            assertEquals("Only one license should have been checked out", 1, checkouts);
        }
        finally {
            // Returns the license even when an assertion fails, so later tests can check it out
            // again.
            client.returnLicense(contributor, license);
        }

    }

    @InstallLicenses("external-developer-2cals.jar")
    public void testCheckout2_Extend18() throws TeamRepositoryException, InterruptedException {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating.external-2");
        ContributorLicenseKey key = new ContributorLicenseKey("com.ibm.team.repository.test.developer.floating.external-2", "Test");
        key.setPurchaseId("com.ibm.team.repository.test.developer.floating.external.good");
        
        IClientAccessLicenseType license = MergedContributorLicenseType.addKeyToType(key, null);
        IContributor contributor1 = getContributor("TestJazzAdmin1");
        IContributor contributor2 = getContributor("TestJazzAdmin2");
        List<Callable<Boolean>> threads = new ArrayList<Callable<Boolean>>(20);
        int i = 0;
        // i rises by two per loop, so the tasks get numbers 0 to 19 and alternate between the two
        // contributors, ten each.
        while (i < 20) {
            threads.add(new CheckoutRunnable(i++, contributor1, license));
            threads.add(new CheckoutRunnable(i++, contributor2, license));
        }
        int checkouts = 0;
        try {
            List<Future<Boolean>> results = Executors.newFixedThreadPool(20).invokeAll(threads);
            for (Future<Boolean> future : results) {
                try {
                    if (future.get() == true) {
                        checkouts++;
                    }
                }
                catch (ExecutionException e) {
                    // Prints the failure and goes on, so a failed worker shows up only as a lower
                    // count in the assertion below.
                    e.printStackTrace();
                }
            }
            assertEquals("Only two license should have been checked out", 2, checkouts);
        }
        finally {
            // Returns both contributors' licenses, since each may hold one.
            client.returnLicense(contributor1, license);
            client.returnLicense(contributor2, license);
        }
    }
    
    
    @InstallLicenses("floating-good-developer.jar")
    public void testExtendLicense() throws TeamRepositoryException, 
        SerializeException, InterruptedException {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        ContributorLicenseKey key = new ContributorLicenseKey("com.ibm.team.repository.test.developer.floating", "Test");
        key.setPurchaseId("com.ibm.team.repository.test.developer.floating.good");
        
        IClientAccessLicenseType license = MergedContributorLicenseType.addKeyToType(key, null);
        IContributor contributor = getContributor("TestJazzAdmin1");
        boolean newCheckout = checkoutLicense(contributor, license, "random");
        assertTrue("new checkout", newCheckout);
        
        
        //let's make sure the current timestamps look right 
        //get the lease information to confirm we have a very short
        //timeout value 
        JSONObject leaseInfo = getLeaseInfo("TestJazzAdmin1", "com.ibm.team.repository.test.developer.floating.good");
        String endDateString = (String) leaseInfo.get("endTime");
        // The handler converts the server's date string into a Date so end times can be compared.
        Date endTime = (Date) dateHandler.stringToObject(endDateString);
        
        //Let's preform another operation to bump up the timestamp
        Thread.sleep(1000);
        // Repeats the checkout a second later; the contributor already holds the lease, so it must
        // not be new.
        newCheckout = checkoutLicense(contributor, license, "random");
        assertFalse("new checkout 2", newCheckout);
        
        //Let's sleep long enough so that the renewal job has to have run
        //Any pending checkout is invalid until we hit the timestamp
        //in the lease information that says it's extended
        Thread.sleep(RENEWAL_RATE*3);
        // Read again after the renewal interval has passed three times; the renewal must have
        // moved endTime later.
        leaseInfo = getLeaseInfo("TestJazzAdmin1", "com.ibm.team.repository.test.developer.floating.good");
        String newEndDateString = (String) leaseInfo.get("endTime");
        Date newEndTime = (Date) dateHandler.stringToObject(newEndDateString);
        assertTrue("End time was not extended and should have been", newEndTime.after(endTime));
        
        
        //Let's sleep until the original end time has passed
        Thread.sleep((endTime.getTime()-System.currentTimeMillis())+ 100);
        // Checks that the timing worked out: now is past the original end but still before the
        // extended end.
        assertTrue("The testcase isn't excuting propertly", System.currentTimeMillis() > endTime.getTime());
        assertTrue("The testcase isn't excuting propertly 2", System.currentTimeMillis() < newEndTime.getTime());
        //the extended lease is still valid, so this should not be a new checkout
        newCheckout = checkoutLicense(contributor, license, "random");
        assertFalse("checkout after original date", newCheckout);

        
        // return the floating license so that it doesn't interfere with other tests
        client.returnLicense(contributor, license);
    }

    
    @InstallLicenses("floating-good-developer.jar")
    public void testTerminateLease() throws TeamRepositoryException {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        ContributorLicenseKey key = new ContributorLicenseKey("com.ibm.team.repository.test.developer.floating", "Test");
        key.setPurchaseId("com.ibm.team.repository.test.developer.floating.good");
        
        IClientAccessLicenseType license = MergedContributorLicenseType.addKeyToType(key, null);
        // getActiveLeases takes a list of policies; a single-element list limits the count to this
        // license.
        List<IClientAccessLicenseType> policies = Collections.singletonList(license);
        
        IContributor contributor = getContributor("TestJazzAdmin1");
        boolean newCheckout = checkoutLicense(contributor, license, "random");
        assertTrue("new checkout", newCheckout);
        
        List<LicenseLeaseDTO> leases = client.getActiveLeases(policies);
        assertEquals("Num leases", 1, leases.size());
        
        // Ends the lease by the id taken from the active-lease list, without going through
        // returnLicense.
        client.terminateLease(leases.get(0).getId());
        
        leases = client.getActiveLeases(policies);
        assertEquals("Num leases", 0, leases.size());
    }
    
    @InstallLicenses("floating-good-developer.jar")
    public void testDoubleCheckout () throws Exception {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        ContributorLicenseKey key = new ContributorLicenseKey("com.ibm.team.repository.test.developer.floating", "Test");
        key.setPurchaseId("com.ibm.team.repository.test.developer.floating.good");
        IClientAccessLicenseType license = MergedContributorLicenseType.addKeyToType(key, null);
        // Describes this server's repository; it is used for the second client's successful
        // checkout below.
        FloatingLicenseClient.IRepoInfoProvider provider= new FloatingLicenseClient.StaticRepoInfoProvider(getRepoItemService().getRepositoryRoot(), null);
        IContributor contributor = getContributor("TestJazzAdmin1");
        
        boolean newCheckout = checkoutLicense(contributor, license, "random");
        try {
            assertTrue("first checkout", newCheckout);
            // An unmanaged client, separate from the shared managed one, so its checkouts are not
            // tied to the first client.
            FloatingLicenseClient secondClient = getUnmanagedLicenseClient();
            // A new root with a random item id looks like a different repository to the license
            // server.
            RepositoryRoot root = RepositoryFactory.eINSTANCE.createRepositoryRoot();
            root.setItemId(UUID.generate());
            try {
                FloatingLicenseClient.IRepoInfoProvider provider2= new FloatingLicenseClient.StaticRepoInfoProvider(root, null);
                secondClient.checkoutLicense(new FloatingLicenseCheckoutRequest(contributor,
                        license, "random", provider2, IFloatingLicenseAdvisor.DEFAULT, null));
                // fail throws an Error rather than an Exception, so the catch below does not
                // swallow it.
                fail("The checkout should fail because no more licenses are available");
            } catch (Exception e) {
                // The refusal must carry the message key CRJAZ1286.
                AssertExceptionUtil.assertExceptionMessageContains(e, "CRJAZ1286");
            }
            
            // Uses the same repository root as the first checkout, and the server grants this
            // request.
            FloatingLicenseClient.LicenseLease secondCheckout = secondClient.checkoutLicense(
                    new FloatingLicenseCheckoutRequest(contributor,
                        license, "random", provider, IFloatingLicenseAdvisor.DEFAULT, null));
            try {
                assertNotNull("second checkout", secondCheckout);
            } finally {
                // Returns the second client's lease through that client, even if the assertion
                // fails.
                secondClient.returnLease(secondCheckout);
            }
        } finally {
            // return the floating license so that it doesn't interfere with other tests
            client.returnLicense(contributor, license);
        }
    }
    
    @InstallLicenses("floating-good-developer.jar")
    public void testCheckoutWithRepoURL () throws Exception {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        // Looks up the license type by purchase id; its id is what the introspection service uses
        // to list checkouts.
        IContributorLicenseType floatingType = findFloatingType("com.ibm.team.repository.test.developer.floating.good");
        
        ContributorLicenseKey key = new ContributorLicenseKey("com.ibm.team.repository.test.developer.floating", "Test");
        key.setPurchaseId("com.ibm.team.repository.test.developer.floating.good");
        
        IClientAccessLicenseType license = MergedContributorLicenseType.addKeyToType(key, null);
        IContributor contributor = getContributor("TestJazzAdmin1");
        FloatingLicenseClient.IRepoInfoProvider provider= new FloatingLicenseClient.StaticRepoInfoProvider(getRepoItemService().getRepositoryRoot(), null);
        boolean newCheckout = client.checkoutLicense(new FloatingLicenseCheckoutRequest(contributor,
                license, "random", provider, IFloatingLicenseAdvisor.DEFAULT, null));
        
        try {
            assertTrue("first checkout", newCheckout);
            IFloatingLicenseServiceIntrospectService introspectService = getService(IFloatingLicenseServiceIntrospectService.class);
            FloatingLicenseLease[] licenseCheckouts = introspectService.getLicenseCheckouts(floatingType.getId());
            assertEquals("first count", 1, licenseCheckouts.length);
            // With a null URL in the provider, the lease must record 127.0.0.1.
            assertEquals("first repo url", "127.0.0.1", licenseCheckouts[0].getServer());
        } finally {
            // Returned before the second checkout so the later count sees one lease, not two.
            client.returnLicense(contributor, license);
        }
        // The URL is only recorded on the lease; nothing in this test connects to it.
        String repoURL = "https://thisisnotreal.com/jazz";
        provider= new FloatingLicenseClient.StaticRepoInfoProvider(getRepoItemService().getRepositoryRoot(), repoURL);
        newCheckout = client.checkoutLicense(new FloatingLicenseCheckoutRequest(contributor,
                license, "random", provider, IFloatingLicenseAdvisor.DEFAULT, null));
        try {
            assertTrue("second checkout", newCheckout);
            IFloatingLicenseServiceIntrospectService introspectService = getService(IFloatingLicenseServiceIntrospectService.class);
            FloatingLicenseLease[] licenseCheckouts = introspectService.getLicenseCheckouts(floatingType.getId());
            assertEquals("second count", 1, licenseCheckouts.length);
            // The lease must record the URL given in the provider.
            assertEquals("second repo url", repoURL, licenseCheckouts[0].getServer());
        } finally {
            client.returnLicense(contributor, license);
        }
    }
    
    /**
     * Two jars with overlapping licenses are installed so the policy list has at least two keys to
     * order.
     */
    @InstallLicenses({"floating-good-developer.jar", "floating-good-developer-overlap.jar"})
    /**
     * Test that two licenses that overlap are returned in a consistent order,
     * regardless of the order in which the server lists them
     *
     */
    public void testGetPoliciesConsistentOrder() throws TeamRepositoryException {
        // The testable client lets the test control the order in which the license list reaches
        // the superclass.
        TestableFloatingLicenseClient floatingClient = new TestableFloatingLicenseClient(getRepositoryURL(),
            getService(IAuthenticatingClientService.class),
            getService(IServerDescriptionService.class));
        
        //get the CAL keys into increasing order
        floatingClient.setSortOrder(TestableFloatingLicenseClient.SortOrder.INCREASING);
        // The chosen order reaches getFloatingPolicies only through the overridden
        // getFloatingLicenseList.
        Iterable<ContributorLicenseKey> firstPolicies = floatingClient.getFloatingPolicies();
        Iterator<ContributorLicenseKey> firstIterator = firstPolicies.iterator();
        

        //get the keys into a decreasing order.
        floatingClient.setSortOrder(TestableFloatingLicenseClient.SortOrder.DECREASING);
        Iterable<ContributorLicenseKey> secondPolicies = floatingClient.getFloatingPolicies();
        Iterator<ContributorLicenseKey> secondIterator = secondPolicies.iterator();
       
        
        //the results should match
        assertEquals("First CAL key matches", firstIterator.next().getPurchaseId(), secondIterator.next().getPurchaseId());
        assertEquals("Second CAL key matches", firstIterator.next().getPurchaseId(), secondIterator.next().getPurchaseId());
        
    }
    
    /**
     * Shared converter from the primitive registry, used by testExtendLicense to parse lease
     * endTime strings into Dates.
     */
    private static final IPrimitiveHandler dateHandler = IPrimitiveRegistry.INSTANCE.getHandler(Date.class);
    
}
