/*
 * Turns on counter scenarios before the server starts, resets all counters after start-up, then
 * calls /repositoryId once, so each count begins from that call. All tests share the one static
 * server and run in no fixed order, so later calls from other tests add to the counts. get() sends
 * an authenticated request, with an optional scenario header, asserts status 200 and returns the
 * body as UTF-8. The tests read the counters resource at growing depth: the group links, /all, a
 * group, a facet, a scenario's facet, and a single value inside a counter.
 */
package com.ibm.team.repository.service.internal.counters.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.counters.CounterManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The internal counters REST resource on a started server, after one call to /repositoryId, which
 * reads the repository root through the configuration-aware current state cache.
 */
public class CountersRestServiceTest {

	private static final String COUNTERS = "/jts/service/com.ibm.team.repository.service.internal.counters.rest.ICountersRestService/internalCounters";
	/**
	 * The group name with '+' for each space, as it appears in the path. The JSON name fields show
	 * it with spaces.
	 */
	private static final String GROUP = "Configuration-aware+Current+State+Cache";
	private static final ServerFixture SERVER = new ServerFixture();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("CounterService.scenariosEnabled", "true");
		SERVER.start();
		// Reset after start-up, so counts from start-up are dropped. The cache that start-up
		// filled stays, so the next call is counted as a hit.
		CounterManager.INSTANCE.resetAllCounters();
		get("/jts/service/com.ibm.team.repository.common.internal.IRepositoryRestService/repositoryId", "GET", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		SERVER.stop();
		System.clearProperty("CounterService.scenariosEnabled");
	}

	static String get(String path, String verb, String scenario) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort() + path).openConnection();
		connection.setRequestMethod(verb);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8)));
		// The X-Scenario header tags the request, so its counts also go into that scenario's
		// copies.
		if (scenario != null) {
			connection.setRequestProperty("X-Scenario", scenario);
		}
		// The path is the assertion message, so a failure names the resource that answered
		// wrongly.
		assertEquals(path, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	@Test
	public void theLinksNameEachGroupInOrder() throws Exception {
		String links = get(COUNTERS, "GET", null);
		assertTrue(links, links.contains("{\"href\":\"internalCounters/" + GROUP + "\",\"name\":\"Configuration-aware Current State Cache\"}"));
		// Splitting on the name key leaves text before the first name at index 0. The loop
		// therefore starts at 2, comparing each name with the one before it, and requires them in
		// strictly ascending order.
		String[] names = links.split("\"name\":\"");
		for (int i = 2; i < names.length; i++) {
			assertTrue(links, names[i - 1].compareTo(names[i]) < 0);
		}
	}

	@Test
	public void allGivesEveryGroupWithItsCountersCountedAsText() throws Exception {
		String all = get(COUNTERS + "/all", "GET", null);
		assertTrue(all, all.startsWith("[{"));
		// the services read the repository root at start, so the call found it in the cache
		assertTrue(all, all.matches("(?s).*\\{\"count\":\"[1-9]\\d*\",\"facet\":\"Hits\",\"group\":\"Configuration-aware Current State Cache\",\"name\":\"RepositoryRoot\",\"value\":\"[1-9]\\d*\"\\}.*"));
	}

	@Test
	public void aGroupGivesItsFacetsAndAFacetOnlyItsCounters() throws Exception {
		String group = get(COUNTERS + "/" + GROUP, "GET", null);
		// The Additions facet shows a count of 0 under scenario "*", the default scenario, because
		// the repositoryId call only read from the cache.
		assertTrue(group, group.contains("{\"counters\":[{\"count\":\"0\",\"facet\":\"Additions\",\"group\":\"Configuration-aware Current State Cache\",\"name\":\"RepositoryRoot\",\"value\":\"0\"}],\"name\":\"Additions\",\"scenario\":\"*\"}"));
		assertTrue(group, group.contains("\"facet\":\"Hits\",\"group\":\"Configuration-aware Current State Cache\",\"name\":\"RepositoryRoot\""));
		String hits = get(COUNTERS + "/" + GROUP + "/Hits", "GET", null);
		assertTrue(hits, hits.contains("\"facet\":\"Hits\""));
		// Asking for one facet returns only that facet's counters, so no Additions entry appears.
		assertFalse(hits, hits.contains("Additions"));
	}

	@Test
	public void anUnknownGroupGivesNull() throws Exception {
		// An unknown group answers with the JSON literal null, not an error status.
		assertEquals("null", get(COUNTERS + "/nosuch", "GET", null));
	}

	@Test
	public void aScenarioGivesTheCopiesItsRequestsCounted() throws Exception {
		get("/jts/service/com.ibm.team.repository.common.internal.IRepositoryRestService/repositoryId", "GET", "s1");
		String hits = get(COUNTERS + "/s1/" + GROUP + "/Hits", "GET", null);
		assertTrue(hits, hits.startsWith("{\"counters\":[{\"count\":\"1\",\"facet\":\"Hits\",\"group\":\"Configuration-aware Current State Cache\",\"name\":\"RepositoryRoot\",\"value\":\"1\"}],\"name\":\"Hits\",\"scenario\":\"s1\"}"));
		String defaults = get(COUNTERS + "/*/" + GROUP + "/Hits", "GET", null);
		// The default copy holds at least this call and the setup call. Other tests' calls may add
		// more, so its count is matched as a range from 2 to 9.
		assertTrue(defaults, defaults.matches("(?s).*\"count\":\"[2-9]\",\"facet\":\"Hits\",\"group\":\"Configuration-aware Current State Cache\",\"name\":\"RepositoryRoot\".*"));
		// A deeper path selects counter 0's count field, which comes back as a JSON string.
		assertEquals("\"1\"", get(COUNTERS + "/s1/" + GROUP + "/Hits/counters/0/count", "GET", null));
		// s1 recorded no Misses facet, so that path answers null.
		assertEquals("null", get(COUNTERS + "/s1/" + GROUP + "/Misses", "GET", null));
	}

	@Test
	public void optionsListTheMethods() throws Exception {
		String options = get(COUNTERS, "OPTIONS", null);
		// OPTIONS lists each Java method with its path template and verb.
		assertTrue(options, options.contains("{\"javaMethod\":\"getScenarioCounterFacet\",\"path\":\"/{scenario}/{group}/{facet}/*\",\"verb\":\"GET\"}"));
		// A GET with method=OPTIONS as a query parameter must give the same body as a real OPTIONS
		// request.
		assertEquals(options, get(COUNTERS + "?method=OPTIONS", "GET", null));
	}
}
