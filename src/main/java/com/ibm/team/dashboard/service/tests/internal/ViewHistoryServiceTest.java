/*
 * Exercises an HTTP view-history service end to end. Each test logs in with a form post, records
 * entries by posting URL-encoded form fields, and reads them back with JSON GET queries filtered
 * by type, application, project and page size. setUp builds a client context whose cookie store
 * carries the login session, so every request sent through localContext acts as whichever account
 * last authenticated. constructPost assembles the form bodies, generateMultiplePosts repeats them
 * with seeded numbers, and executeQuery checks for status 200 and parses the reply. The expected
 * counts rely on server state left by earlier tests, so they hold only against a fresh history and
 * in the order the assertions assume.
 */
package com.ibm.team.dashboard.service.tests.internal;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.Secure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Test the view history.
 *
 */
@Secure
public class ViewHistoryServiceTest extends AbstractDashboardTest {

    /**
     * Upper bound for the per-type counts drawn in setUp: nextInt(15) + 1 yields 1 to 15 posts per
     * type.
     */
    private static final int MAX_GENERATED_ITEMS = 15;
    /**
     * Bound for the suffix numbers in generateMultiplePosts: nextInt(999) yields 0 to 998, so one
     * set can hold at most 999 distinct numbers before the search for an unused one could not
     * finish.
     */
    private static final int MAX_MULTIPLE = 999;

    /**
     * Comes from the base class; every request here passes localContext, so all of them share one
     * cookie store.
     */
    private HttpClient httpClient;
    /**
     * Holds the session cookies set by auth or auth2; a later login in the same test changes which
     * account the following requests act as, which the two-user tests rely on.
     */
    private BasicCookieStore store;
    private HttpContext localContext;
    /**
     * Endpoint for every POST; executeQuery builds the same base URL separately and adds a query
     * string.
     */
    private String viewHistoryService;
    /**
     * Suffix numbers used per item type. setUp recreates them empty before every test method, so
     * they only collect numbers within one test and feed the duplicate check in
     * generateMultiplePosts.
     */
    private static Set<Integer> workItemNumbers;
    private static Set<Integer> planItemNumbers;
    private static Set<Integer> buildItemNumbers;
    private static Set<Integer> testCaseNumbers;
    /**
     * Per-type post counts. They are recomputed in setUp from the same seed, so every test method
     * sees identical values; the GET tests use them to predict what
     * testViewHistoryServiceMultiplePOST posted in a separate method.
     */
    private static int workItems;
    private static int plansItems;
    private static int buildItems;

    public ViewHistoryServiceTest(final String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        httpClient = getHttpClient();
        store = new BasicCookieStore();
        localContext = new BasicHttpContext();
        // Registers the cookie store under the HttpClient context key for cookies, so the session
        // cookie from the login response is sent on every later request executed with
        // localContext.
        localContext.setAttribute("http.cookie-store", store);
        // The endpoint is derived from the repository URL, so it follows whatever server the base
        // class points at.
        viewHistoryService = getRepositoryURL() + "/view-history";

        // need random numbers; but in order to get a deterministic number of posts,
        // use a random with a fixed seed
        final Random randomGen = new Random(19580427);
        // Each draw is nextInt(15) + 1, giving 1 to 15. The order of the three draws decides which
        // value each type gets, so reordering these lines changes the expected counts.
        workItems = randomGen.nextInt(MAX_GENERATED_ITEMS) + 1;
        plansItems = randomGen.nextInt(MAX_GENERATED_ITEMS) + 1;
        buildItems = randomGen.nextInt(MAX_GENERATED_ITEMS) + 1;

        // New empty sets for each test method; no numbers carry over between tests through them.
        workItemNumbers = new HashSet<Integer>();
        planItemNumbers = new HashSet<Integer>();
        buildItemNumbers = new HashSet<Integer>();
        testCaseNumbers = new HashSet<Integer>();

        // Logs in as the first test account before every test, so a test that switched to the
        // second account with auth2 does not leave the next test running as that account.
        auth(); // authenticate
    }

    /**
     * Logs in as the first account against the form-login endpoint under the server URL. The
     * status code is returned, but no caller checks it.
     */
    private int auth() throws IOException {
        return auth(getJazzServerUrl() + "/auth/j_security_check"); //$NON-NLS-1$
    }

    /**
     * Same flow as auth but for the second test account; the two-user tests call it to switch the
     * session mid-test.
     */
    private int auth2() throws IOException {
        return auth2(getJazzServerUrl() + "/auth/j_security_check"); //$NON-NLS-1$
    }

    /**
     * Posts the j_username and j_password form-login fields as a URL-encoded body. The session
     * cookie from the response lands in store through localContext.
     */
    private int auth(final String redirect) throws IOException {
        final HttpPost httpost = new HttpPost(redirect);
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("j_username", "TestJazzAdmin1")); //$NON-NLS-1$ //$NON-NLS-2$
        nvps.add(new BasicNameValuePair("j_password", "TestJazzAdmin1")); //$NON-NLS-1$ //$NON-NLS-2$

        httpost.setEntity(new UrlEncodedFormEntity(nvps));
        final HttpResponse response = httpClient.execute(httpost, localContext);
        final HttpEntity entity = response.getEntity();

        // Consuming the body releases the connection so the next request through httpClient can
        // reuse it.
        EntityUtils.consume(entity);
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Identical to auth(String) apart from the account; keep the two in step if the login fields
     * change.
     */
    private int auth2(final String redirect) throws IOException {
        final HttpPost httpost = new HttpPost(redirect);
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("j_username", "TestJazzAdmin2")); //$NON-NLS-1$ //$NON-NLS-2$
        nvps.add(new BasicNameValuePair("j_password", "TestJazzAdmin2")); //$NON-NLS-1$ //$NON-NLS-2$

        httpost.setEntity(new UrlEncodedFormEntity(nvps));
        final HttpResponse response = httpClient.execute(httpost, localContext);
        final HttpEntity entity = response.getEntity();

        EntityUtils.consume(entity);
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Overload without a user field; every test except the two-user tests uses it.
     */
    private HttpPost constructPost(
            final String application,
            final String project,
            final String type,
            final String label,
            final String uri,
            final String iconUri,
            final String data) throws ClientProtocolException, IOException {
        // Passing null omits the user parameter from the body entirely.
        return constructPost(application, project, type, label, uri, iconUri, data, null);
    }

    /**
     * Builds a form-encoded POST to the view-history endpoint without sending it. Each non-null
     * argument becomes one form field named after it, so a null argument is left out rather than
     * sent empty. For example, application is null in the basic test, so that body carries only
     * project, type, label, uri, iconUri and data.
     */
    private HttpPost constructPost(
            final String application,
            final String project,
            final String type,
            final String label,
            final String uri,
            final String iconUri,
            final String data,
            final String user) throws ClientProtocolException, IOException {

        final HttpPost httpPost = new HttpPost(viewHistoryService);
        final ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
        if (application != null) {
            paramList.add(new BasicNameValuePair("application", application));
        }
        if (project != null) {
            paramList.add(new BasicNameValuePair("project", project));
        }
        if (type != null) {
            paramList.add(new BasicNameValuePair("type", type));
        }
        if (label != null) {
            paramList.add(new BasicNameValuePair("label", label));
        }
        if (uri != null) {
            paramList.add(new BasicNameValuePair("uri", uri));
        }
        if (iconUri != null) {
            paramList.add(new BasicNameValuePair("iconUri", iconUri));
        }
        if (data != null) {
            paramList.add(new BasicNameValuePair("data", data));
        }
        if (user != null) {
            paramList.add(new BasicNameValuePair("user", user));
        }
        // An explicit form content type tells the service to read the body as form fields.
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

        final UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(paramList);
        // Sets the entity's content-encoding label before it is attached; the values these tests
        // post are all ASCII text.
        urlEncodedFormEntity.setContentEncoding("UTF-8");
        httpPost.setEntity(urlEncodedFormEntity);
        return httpPost;
    }

    /**
     * Sends a GET with queryString appended after '?'. The string is used as given, so callers
     * must percent-encode it themselves (spaces as %20) and may repeat a key such as type to ask
     * for several values. It fails the test unless the status is 200 and the body parses to a JSON
     * object, whose count and items the callers then read.
     */
    private JSONObject executeQuery(final String queryString) throws ClientProtocolException, IOException {
        final String repositoryUrl = getRepositoryURL() + "/view-history?" + queryString;
        final HttpGet basicGet = new HttpGet(repositoryUrl);

        basicGet.setHeader("Accept", "application/json");
        final HttpResponse response = httpClient.execute(basicGet, localContext);
        assertEquals(200, response.getStatusLine().getStatusCode());
        // The response stream is decoded as UTF-8 before the JSON parser reads it.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        final JSONObject obj = JSONObject.parse(reader);
        assertNotNull(obj);
        return obj;
    }

    /**
     * Posts numToGenerate entries of one type, each tagged with a number not yet in numberSet. The
     * number is appended to label, uri and data while iconUri stays shared. For example, label
     * "Work Item" with number 42 gives the label "Work Item42", the uri prefix followed by 42, and
     * data ending in 42. Each post is asserted to return 200.
     */
    private void generateMultiplePosts(final Set<Integer> numberSet, final int numToGenerate, final String application, final String project,
            final String type, final String label, final String uri, final String iconUri, final String data) throws ClientProtocolException,
            IOException {
        // must use a seeded random so that we can re-generate the same random
        // numbers in tests
        final Random randomGen = new Random(388882992);

        // A new generator with the same seed is made on every call, so the three types in
        // testViewHistoryServiceMultiplePOST draw the same number sequence. Their entries still
        // differ because each type has its own uri prefix.
        for (int i = 0; i < numToGenerate; i++) {

            // get a random number that's not already used
            int number;
            // Redraws until a number not yet used in this set appears, which keeps the uris of one
            // call distinct.
            do {
                number = randomGen.nextInt(MAX_MULTIPLE);
            } while (numberSet.contains(number));

            // Recording the number makes later draws in this call skip it.
            numberSet.add(number);

            final HttpPost post = constructPost(application, project, type, label + number, uri + number, iconUri, data + number);
            final HttpResponse response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            // Releases the connection before the next post goes out.
            EntityUtils.consume(response.getEntity());
        }
    }

    /**
     * Records one dashboard entry with no application field. testViewHistoryServiceBasicGET
     * expects this to be the only entry for the first account, so this test must run first against
     * an empty history.
     */
    public void testViewHistoryServiceBasicPOST() throws ClientProtocolException, IOException {

        final HttpPost post = constructPost(null, "Project Area", "com.ibm.team.personal.dashboard", "My Dashboard", "https://galbenia.net/jazz/dashboards/1",
                "https://galbenia.net/jazz/dashboards/dashboards.jpg", "My Dashboard");
        final HttpResponse response = httpClient.execute(post, localContext);
        assertEquals(200, response.getStatusLine().getStatusCode());
    }

    /**
     * Reads the whole history of the first account without filters. Both the count and the uri
     * check depend on testViewHistoryServiceBasicPOST having run before and on nothing else having
     * been posted yet.
     */
    public void testViewHistoryServiceBasicGET() throws ClientProtocolException, IOException {
        // we should only have one item in the repository
        final String repositoryUrl = getRepositoryURL() + "/view-history";
        final HttpGet basicGet = new HttpGet(repositoryUrl);

        basicGet.setHeader("Accept", "application/json");
        final HttpResponse response = httpClient.execute(basicGet, localContext);
        assertEquals(200, response.getStatusLine().getStatusCode());

        final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        final JSONObject obj = JSONObject.parse(reader);
        assertNotNull(obj);

        // The parser returns integer values as Long, so count is cast and narrowed to int.
        final int count = ((java.lang.Long) obj.get("count")).intValue();
        final JSONArray items = (JSONArray) obj.get("items");
        assertNotNull(items);

        // for this user, a single post was done in the first test
        assertEquals(1, count);
        // With a single entry, index 0 is the one posted by the basic POST test.
        final JSONObject item = (JSONObject) items.get(0);

        // for basic test, checking uri for post in the first test should be all we need.
        assertEquals("https://galbenia.net/jazz/dashboards/1", (String) item.get("uri"));
    }

    /**
     * Posts workItems, plansItems and buildItems entries of three types, all under the same
     * application and project. The GET tests recompute these counts from the seed in setUp rather
     * than reading the number sets, which are cleared before the next test.
     */
    public void testViewHistoryServiceMultiplePOST() throws ClientProtocolException, IOException {

        // post items of different types into the repository
        generateMultiplePosts(workItemNumbers, workItems, "Rational Team Concert", "My Project", "com.ibm.team.workitem", "Work Item",
                "https://galbenia.net/jazz/workitem", "https://galbenia.net/jazz/workitem/bug.gif", "#com.ibm.team.workitem");
        generateMultiplePosts(planItemNumbers, plansItems, "Rational Team Concert", "My Project", "com.ibm.team.plan", "Plan Item",
                "https://galbenia.net/jazz/plan", "https://galbenia.net/jazz/plan/plan.gif", "#com.ibm.team.plan");
        generateMultiplePosts(buildItemNumbers, buildItems, "Rational Team Concert", "My Project", "com.ibm.team.build", "Build Item",
                "https://galbenia.net/jazz/build", "https://galbenia.net/jazz/build/build.gif", "#com.ibm.team.build");
    }

    /**
     * Filters by one type at a time and expects each count to equal the number generated for that
     * type. This assumes only testViewHistoryServiceMultiplePOST has posted those types so far.
     * The items arrays are only checked for presence.
     */
    public void testViewHistoryServiceMultipleGet() throws ClientProtocolException, IOException {

        JSONObject result = executeQuery("type=com.ibm.team.workitem");
        int count = ((java.lang.Long) result.get("count")).intValue();
        JSONArray items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(workItems, count);

        result = executeQuery("type=com.ibm.team.plan");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(plansItems, count);

        result = executeQuery("type=com.ibm.team.build");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(buildItems, count);
    }

    /**
     * Posts three fixed entries for each of four types, one per project name. Their uri numbers
     * lie in the 1000s, 2000s, 3000s and 4000s, so they cannot clash with generated suffixes,
     * which stay below 999. Adding entries here changes the totals expected by
     * testViewHistoryServiceMultipleValueGet.
     */
    public void testViewHistoryServiceMultipleValuePost() throws ClientProtocolException, IOException {

        { // post some work items
            HttpPost post = constructPost("Rational Team Concert", "Eclipse project", "com.ibm.team.workitem", "My eclipse product doesn't work",
                    "https://galbenia.net/jazz/workitem1000", "https://galbenia.net/jazz/workitem/bug.gif", "#com.ibm.team.workitem");
            workItemNumbers.add(1000);
            HttpResponse response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            // The three entries of each type go to three different projects, so a project filter
            // later matches exactly one entry per type.
            post = constructPost("Rational Team Concert", "Agile project", "com.ibm.team.workitem", "The giant dragon ate my food",
                    "https://galbenia.net/jazz/workitem1001", "https://galbenia.net/jazz/workitem/bug.gif", "#com.ibm.team.workitem");
            workItemNumbers.add(1001);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            post = constructPost("Rational Team Concert", "Secret project", "com.ibm.team.workitem", "Implement iOS7.0", "https://galbenia.net/jazz/workitem1002",
                    "https://galbenia.net/jazz/workitem/bug.gif", "#com.ibm.team.workitem");
            workItemNumbers.add(1002);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());
        }

        { // post some plan items
            HttpPost post = constructPost("Rational Team Concert", "Eclipse project", "com.ibm.team.plan", "Eclipse 5.0 plan",
                    "https://galbenia.net/jazz/plan2001", "https://galbenia.net/jazz/plan/plan.gif", "#com.ibm.team.plan");
            planItemNumbers.add(2001);
            HttpResponse response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            post = constructPost("Rational Team Concert", "Agile project", "com.ibm.team.plan", "Dragon 2.1 plan", "https://galbenia.net/jazz/plan2002",
                    "https://galbenia.net/jazz/plan/plan.gif", "#com.ibm.team.plan");
            planItemNumbers.add(2002);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            post = constructPost("Rational Team Concert", "Secret project", "com.ibm.team.plan", "iOS 7.0 plan", "https://galbenia.net/jazz/plan2003",
                    "https://galbenia.net/jazz/plan/plan.gif", "#com.ibm.team.plan");
            planItemNumbers.add(2003);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());
        }

        { // post some build items
            HttpPost post = constructPost("Rational Team Concert", "Eclipse project", "com.ibm.team.build", "Sept 4 Build",
                    "https://galbenia.net/jazz/build3001", "https://galbenia.net/jazz/build/build.gif", "#com.ibm.team.build");
            buildItemNumbers.add(3001);
            HttpResponse response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            post = constructPost("Rational Team Concert", "Agile project", "com.ibm.team.build", "Sept 4 Build", "https://galbenia.net/jazz/build3002",
                    "https://galbenia.net/jazz/build/build.gif", "#com.ibm.team.build");
            buildItemNumbers.add(3002);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            post = constructPost("Rational Team Concert", "Secret project", "com.ibm.team.build", "Sept 4 Build", "https://galbenia.net/jazz/build3003",
                    "https://galbenia.net/jazz/build/build.gif", "#com.ibm.team.build");
            buildItemNumbers.add(3003);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());
        }

        { // post some test cases
            // Test cases use a different application value from the other types, which lets the
            // application filter in the value GET test match only these three.
            HttpPost post = constructPost("Rational Quality Manager", "Eclipse project", "com.ibm.team.testcase", "Test to ensure eclipse works",
                    "https://galbenia.net/jazz/testcase4001", "https://galbenia.net/jazz/testcase/testcase.gif", "#com.ibm.team.testcase");
            testCaseNumbers.add(4001);
            HttpResponse response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            post = constructPost("Rational Quality Manager", "Agile project", "com.ibm.team.testcase", "Test to ensure our dragon product works",
                    "https://galbenia.net/jazz/testcase4002", "https://galbenia.net/jazz/testcase/testcase.gif", "#com.ibm.team.testcase");
            testCaseNumbers.add(4002);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            post = constructPost("Rational Quality Manager", "Secret project", "com.ibm.team.testcase", "Test to ensure iOS7.0 works",
                    "https://galbenia.net/jazz/testcase4003", "https://galbenia.net/jazz/testcase/testcase.gif", "#com.ibm.team.testcase");
            testCaseNumbers.add(4003);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());
        }
    }

    /**
     * Mixes filters over everything the first account has posted so far. Combining different keys
     * narrows the result, while repeating the type key widens it. The expected numbers are traced
     * from the posts of the earlier tests.
     */
    public void testViewHistoryServiceMultipleValueGet() throws ClientProtocolException, IOException {

        JSONObject result = executeQuery("type=com.ibm.team.testcase");
        int count = ((java.lang.Long) result.get("count")).intValue();
        JSONArray items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(3, count);

        // The space in the filter value is sent percent-encoded because executeQuery does no
        // encoding.
        result = executeQuery("application=Rational%20Quality%20Manager");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(3, count);

        // Both keys together still give 3, because every test case carries that application value.
        result = executeQuery("type=com.ibm.team.testcase&application=Rational%20Quality%20Manager");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(3, count);

        result = executeQuery("project=Secret%20project");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        // One entry of each type (work item, plan, build and test case) was posted to this
        // project, hence 4.
        assertEquals(4, count);

        result = executeQuery("type=com.ibm.team.workitem");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        // The constant counts the generated work items plus the three fixed ones. It therefore
        // depends on the value setUp draws for workItems and must change if the seed or
        // MAX_GENERATED_ITEMS changes.
        assertEquals(18, count);

        result = executeQuery("type=com.ibm.team.testcase&project=My%20Project");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        // No test case was posted to the project used by the generated entries, so the combined
        // filter must match nothing.
        assertEquals(0, count);

        // The repeated type values act as alternatives while project still restricts the result.
        // All generated entries, and no fixed ones, belong to that project.
        result = executeQuery("type=com.ibm.team.build&type=com.ibm.team.workitem&type=com.ibm.team.plan&project=My%20Project");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(workItems + plansItems + buildItems, count);

        result = executeQuery("type=com.ibm.team.build&type=com.ibm.team.workitem&type=com.ibm.team.plan&type=com.ibm.team.testcase");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        // The 12 added to the generated totals are the three fixed entries of each of four types
        // from testViewHistoryServiceMultipleValuePost.
        assertEquals(workItems + plansItems + buildItems + 12, count);

        // use limit of 3 to check that pagination works
        result = executeQuery("size=3&type=com.ibm.team.build&type=com.ibm.team.workitem&type=com.ibm.team.plan&type=com.ibm.team.testcase");
        // The size parameter limits the returned array; the assertion below checks the array
        // length rather than count.
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        // only a page of 3 items is returned
        assertEquals(3, items.size());
    }

    /**
     * Posts the same test case entry twice; testViewHistoryServiceMultipleValuePost had already
     * recorded that entry for this account. The test then expects a single match for that type and
     * project, so repeated posts of an identical entry must not add rows.
     */
    public void testViewHistoryServicePostDuplicated() throws ClientProtocolException, IOException {

        { // post some test cases
            HttpPost post = constructPost("Rational Quality Manager", "Secret project", "com.ibm.team.testcase", "Test to ensure iOS7.0 works",
                    "https://galbenia.net/jazz/testcase4003", "https://galbenia.net/jazz/testcase/testcase.gif", "#com.ibm.team.testcase");
            testCaseNumbers.add(4003);
            HttpResponse response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());

            post = constructPost("Rational Quality Manager", "Secret project", "com.ibm.team.testcase", "Test to ensure iOS7.0 works",
                    "https://galbenia.net/jazz/testcase4003", "https://galbenia.net/jazz/testcase/testcase.gif", "#com.ibm.team.testcase");
            testCaseNumbers.add(4003);
            response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());
        }

        JSONObject result = executeQuery("type=com.ibm.team.testcase&project=Secret%20project");
        int count = ((java.lang.Long) result.get("count")).intValue();
        JSONArray items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(1, count);
    }

    /**
     * Sends plain text where uri and iconUri are expected; the service must refuse it with 400
     * rather than store it.
     */
    public void testViewHistoryServiceMalformedUrlPOST() throws ClientProtocolException, IOException {
        final HttpPost httpPost = constructPost(null, "Project Area", "com.ibm.team.personal.dashboard", "My Dashboard", "this is a malformed URL",
                "this is a malformed URL", "My Dashboard");
        // fetch response and make sure status code is 400
        final HttpResponse response = httpClient.execute(httpPost, localContext);
        assertEquals(400, response.getStatusLine().getStatusCode());
    }

    /**
     * 250 repetitions of ten characters build a 2500-character application value, which the
     * service must reject with 400.
     */
    public void testViewHistoryServiceByteLimitPOST() throws ClientProtocolException, IOException {
        // Generate an application value containing too many characters
        final int size = 250;
        final StringBuffer buffer = new StringBuffer();

        String app = "";
        for (int count = 0; count < size; count++) {
            buffer.append("AAAAAAAAAA");
        }
        app = buffer.toString();
        final HttpPost httpPost = constructPost(app, "Project Area", "com.ibm.team.personal.dashboard", "My Dashboard", "https://galbenia.net/jazz/dashboards/1",
                "https://galbenia.net/jazz/dashboards/1", "My Dashboard");
        // fetch response and make sure status code is 400
        final HttpResponse response = httpClient.execute(httpPost, localContext);
        assertEquals(400, response.getStatusLine().getStatusCode());
    }

    /**
     * Posts to a project no earlier test used, so the first account sees exactly 1 entry. Then it
     * switches to the second account on the same client, posts a different entry to that project
     * and again expects exactly 1. This shows that each account counts only its own history.
     */
    public void test10_ViewHistoryServiceTwoUsersPOST() throws ClientProtocolException, IOException {

        { // post some test cases
            // An explicit null user behaves the same as the seven-argument overload.
            HttpPost post = constructPost("Rational Quality Manager", "Secret project 2", "com.ibm.team.testcase", "Test to ensure iOS7.0 works",
                    "https://galbenia.net/jazz/testcase4004", "https://galbenia.net/jazz/testcase/testcase.gif", "#com.ibm.team.testcase", null);
            testCaseNumbers.add(4004);
            HttpResponse response = httpClient.execute(post, localContext);
            assertEquals(200, response.getStatusLine().getStatusCode());
            EntityUtils.consume(response.getEntity());
        }

        JSONObject result1 = executeQuery("type=com.ibm.team.testcase&project=Secret%20project%202");
        int count1 = ((java.lang.Long) result1.get("count")).intValue();
        JSONArray items1 = (JSONArray) result1.get("items");
        assertNotNull(items1);
        assertEquals(1, count1);

        // auth2 replaces the session in the shared cookie store, so the next post and query run as
        // the second account.
        auth2(); // authenticate as user 2
        HttpPost post = constructPost("Rational Quality Manager", "Secret project 2", "com.ibm.team.testcase", "Test to ensure iOS8.0 works",
                "https://galbenia.net/jazz/testcase4005", "https://galbenia.net/jazz/testcase/testcase.gif", "#com.ibm.team.testcase", null);
        testCaseNumbers.add(4005);
        HttpResponse response = httpClient.execute(post, localContext);
        assertEquals(200, response.getStatusLine().getStatusCode());
        EntityUtils.consume(response.getEntity());

        JSONObject result2 = executeQuery("type=com.ibm.team.testcase&project=Secret%20project%202");
        int count2 = ((java.lang.Long) result2.get("count")).intValue();
        JSONArray items2 = (JSONArray) result2.get("items");
        assertNotNull(items2);
        assertEquals(1, count2);
    }

    /**
     * Reads the unfiltered history as the first account and then as the second, checking the first
     * element each time. The expected uris are the entries each account last posted in
     * test10_ViewHistoryServiceTwoUsersPOST. The newest entry is therefore expected at index 0,
     * and this test must follow that one.
     */
    public void test11_ViewHistoryServiceTwoUsersGET() throws Exception {
        final String repositoryUrl = getRepositoryURL() + "/view-history";
        final HttpGet basicGet = new HttpGet(repositoryUrl);

        // first get as user 1
        basicGet.setHeader("Accept", "application/json");
        // setUp has logged in as the first account again, so this request reads that account's
        // history.
        HttpResponse response = httpClient.execute(basicGet, localContext);
        assertEquals(200, response.getStatusLine().getStatusCode());

        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        JSONObject obj = JSONObject.parse(reader);
        assertNotNull(obj);
        JSONArray items = (JSONArray) obj.get("items");
        assertNotNull(items);
        JSONObject item = (JSONObject) items.get(0);
        assertEquals("https://galbenia.net/jazz/testcase4004", (String) item.get("uri"));

        auth2(); // authenticate as user 2

        // now get as user 2
        final HttpGet basicGet2 = new HttpGet(repositoryUrl);

        // The second request goes through the same context, so it carries the second account's
        // session set just above.
        basicGet2.setHeader("Accept", "application/json");
        response = httpClient.execute(basicGet2, localContext);
        assertEquals(200, response.getStatusLine().getStatusCode());

        reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        JSONObject obj2 = JSONObject.parse(reader);
        assertNotNull(obj2);
        JSONArray items2 = (JSONArray) obj2.get("items");
        assertNotNull(items2);
        JSONObject item2 = (JSONObject) items2.get(0);
        assertEquals("https://galbenia.net/jazz/testcase4005", (String) item2.get("uri"));
    }

    /**
     * Posts as the first account while naming the second account in the user field. It expects the
     * entry in the first account's history and none in the second's, so the user field must not
     * redirect a post into another account's history.
     */
    public void test12_ViewHistoryServiceCrossUserPOST() throws Exception {
        // Logs in as the first account again, the same step setUp has already taken.
        auth(); // authenticate as user 1

        HttpPost post = constructPost("Rational Quality Manager", "Secret project 3", "com.ibm.team.testcase", "Test to ensure iOS7.0 works",
                "https://galbenia.net/jazz/testcase4006", "https://galbenia.net/jazz/testcase/testcase.gif", "#com.ibm.team.testcase", "TestJazzAdmin2");
        testCaseNumbers.add(4006);
        HttpResponse response = httpClient.execute(post, localContext);
        assertEquals(200, response.getStatusLine().getStatusCode());
        EntityUtils.consume(response.getEntity());

        // run a query as user 1
        JSONObject result = executeQuery("type=com.ibm.team.testcase&project=Secret%20project%203");
        int count = ((java.lang.Long) result.get("count")).intValue();
        JSONArray items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(1, count);

        auth2(); // authenticate as user 2 who should have no such content, since this post was by user1 intending to write to user2
        // The same project filter, now run as the second account, must find nothing.
        result = executeQuery("type=com.ibm.team.testcase&project=Secret%20project%203");
        count = ((java.lang.Long) result.get("count")).intValue();
        items = (JSONArray) result.get("items");
        assertNotNull(items);
        assertEquals(0, count);
    }
}
