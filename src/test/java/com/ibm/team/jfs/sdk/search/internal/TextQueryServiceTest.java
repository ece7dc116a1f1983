/*
 * Starts one server for the class and creates two TEXT-indexed storage areas, "text" and
 * "archive". It posts budget.xlsx and forecast.xls to text and ledger.xls to archive, plus a
 * broken.xls that is no spreadsheet and a zero-padded huge.xls. After waiting for the index
 * agents, tests search through ITextQueryService as administrator or as GUEST and compare the
 * sorted result names. They cover matching on cells, restrictions by content type, area, front
 * side URL and owning context, history queries after an update, refused queries, and how
 * acceptResult classifies result URIs.
 */
package com.ibm.team.jfs.sdk.search.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.search.ITextQuery;
import com.ibm.team.jfs.sdk.search.ITextQueryService;
import com.ibm.team.jfs.sdk.search.ITextResult;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.internal.StorageArea;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text index and its search from Java, on the started server: spreadsheets saved in storage
 * areas indexed TEXT are found by their cells and their properties.
 */
public class TextQueryServiceTest {

	private static final ServerFixture server = new ServerFixture();
	private static final String XLS = "application/vnd.ms-excel";
	private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	/**
	 * Lets a search body throw checked exceptions; asAdmin wraps them for runAsAdmin.
	 */
	private interface Search {
		void run(ITextQueryService service) throws Exception;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server.start();
		for (String area : new String[] { "text", "archive" }) {
			assertEquals(201, call("PUT", "storage/" + area, StorageArea.toRDFXml("http://localhost/" + area, IStorageArea.Indexer.TEXT,
					IStorageArea.HistoryMode.SINGLE, null).getBytes(StandardCharsets.UTF_8), "Content-Type", "application/rdf+xml").getResponseCode());
		}
		save("text", "budget.xlsx", XLSX, sheet(new XSSFWorkbook(), "quarterly budget"));
		save("text", "forecast.xls", XLS, sheet(new HSSFWorkbook(), "yearly forecast"));
		save("archive", "ledger.xls", XLS, sheet(new HSSFWorkbook(), "ledger budget"));
		save("text", "broken.xls", XLS, "no spreadsheet at all".getBytes(StandardCharsets.UTF_8));
		// huge.xls is a valid sheet padded with zero bytes to 30000000 bytes; the later test
		// expects neither its name nor its cell "enormous" to be found.
		byte[] huge = sheet(new HSSFWorkbook(), "enormous");
		save("text", "huge.xls", XLS, Arrays.copyOf(huge, 30000000));
		waitForIndexing();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Writes one cell in row 0 of a sheet named "one" and closes the workbook; both POI formats go
	 * through the same Workbook interface.
	 */
	static byte[] sheet(Workbook workbook, String text) throws Exception {
		workbook.createSheet("one").createRow(0).createCell(0).setCellValue(text);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		workbook.close();
		return bytes.toByteArray();
	}

	/**
	 * Each request carries ADMIN credentials and a body; headers come as name, value pairs, so an
	 * odd count runs past the array. Fixed-length mode sends the body unbuffered, and calling
	 * getResponseCode completes the exchange so callers can read the status and headers.
	 */
	static HttpURLConnection call(String method, String path, byte[] body, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort() + "/jts/" + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(body.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		connection.getResponseCode();
		return connection;
	}

	/**
	 * Returns the ETag, so a later PUT can send it in If-Match.
	 */
	static String save(String area, String name, String contentType, byte[] content) throws Exception {
		HttpURLConnection saved = call("POST", "storage/" + area, content, "Slug", name, "Content-Type", contentType);
		assertEquals(201, saved.getResponseCode());
		return saved.getHeaderField("ETag");
	}

	/**
	 * Polls up to 600 times at 50 ms, about 30 seconds, until both agents have no pending tasks,
	 * and returns silently when time runs out.
	 */
	static void waitForIndexing() throws InterruptedException {
		LiveIndexAgent agent = ServerFixture.service(IHttpIndexingService.class).getLiveIndexAgent(1, "any");
		for (int i = 0; i < 600 && (agent.pendingTasksCount() > 0 || agent.getHistoryAgent().pendingTasksCount() > 0); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Unchecked exceptions and assertion errors pass through unchanged; any other exception is
	 * wrapped in IllegalStateException.
	 */
	static void asAdmin(Search search) throws Exception {
		TeamServiceContext.runAsAdmin(() -> {
			try {
				search.run(ServerFixture.service(ITextQueryService.class));
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return null;
		});
	}

	static List<ITextResult> execute(ITextQueryService service, ITextQuery query) throws Exception {
		List<ITextResult> results = new ArrayList<ITextResult>();
		service.execute(query, result -> results.add(result));
		return results;
	}

	/**
	 * Sorting makes the comparison independent of the score order of the results.
	 */
	static List<String> names(List<ITextResult> results) {
		List<String> names = new ArrayList<String>();
		for (ITextResult result : results) {
			names.add(result.getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void spreadsheetsAreFoundByTheirCells() throws Exception {
		asAdmin(service -> {
			// "budget" is in the cells of budget.xlsx and of ledger.xls in archive, so the search
			// spans both areas.
			List<ITextResult> results = execute(service, service.newQuery("budget"));
			assertEquals(Arrays.asList("budget.xlsx", "ledger.xls"), names(results));
			// The test does not fix the result order, so budget.xlsx is picked by name.
			ITextResult budget = results.get(0).getName().equals("budget.xlsx") ? results.get(0) : results.get(1);
			assertEquals(ITextResult.Kind.RESOURCE, budget.getKind());
			assertEquals("text", budget.getStorageAreaName());
			assertEquals("http://localhost/text", budget.getFrontSideUri());
			assertTrue(budget.getScore() > 0);
			assertNull(budget.getConfigError());
			assertEquals(Arrays.asList("forecast.xls"), names(execute(service, service.newQuery("forecast"))));
		});
	}

	@Test
	public void restrictionsNarrowTheResults() throws Exception {
		asAdmin(service -> {
			ITextQuery byType = service.newQuery("budget OR forecast");
			// Cleaned as the index keeps the format: case and "/", "-", "." do not matter.
			byType.setContentTypes(Arrays.asList("Application/VND.MS-Excel"));
			// The restriction keeps the two .xls matches and drops budget.xlsx, whose content type
			// differs.
			assertEquals(Arrays.asList("forecast.xls", "ledger.xls"), names(execute(service, byType)));
			ITextQuery byArea = service.newQuery("budget OR forecast");
			// Restricting to the area "archive" leaves only ledger.xls.
			byArea.setStorageAreaRestrictions(Arrays.asList("archive"));
			assertEquals(Arrays.asList("ledger.xls"), names(execute(service, byArea)));
			ITextQuery byFrontside = service.newQuery("budget");
			// Restricting to the front side URL of "text" drops ledger.xls, which lives in
			// archive.
			byFrontside.setFrontSideURLRestrictions(Arrays.asList("http://localhost/text"));
			assertEquals(Arrays.asList("budget.xlsx"), names(execute(service, byFrontside)));
			// The resources are public, outside the administrator's own context.
			ITextQuery byContext = service.newQuery("budget");
			byContext.setOwningContexts(Arrays.asList("/users/ADMIN"));
			assertEquals(Collections.emptyList(), names(execute(service, byContext)));
		});
	}

	@Test
	public void aUserSearchesThePublicContextsAndNoContextOfOthers() throws Exception {
		// Builds a GUEST context by hand; GUEST's contributor id is looked up as administrator,
		// and the previous context is restored in finally so later code runs as before.
		TeamServiceContext guest = new TeamServiceContext(null, null);
		guest.setUserid("GUEST");
		TeamServiceContext.runAsAdmin(() -> {
			guest.setContributorUUID(ServerFixture.service(IContributorService.class).fetchContributorByUserId("GUEST").getItemId());
			return null;
		});
		TeamServiceContext previous = TeamServiceContext.setCurrent(guest);
		try {
			ITextQueryService service = ServerFixture.service(ITextQueryService.class);
			// GUEST finds the public forecast.xls, but naming ADMIN's context is refused with
			// ForbiddenException rather than given an empty result.
			assertEquals(Arrays.asList("forecast.xls"), names(execute(service, service.newQuery("forecast"))));
			ITextQuery query = service.newQuery("forecast");
			query.setOwningContexts(Arrays.asList("/users/ADMIN"));
			try {
				execute(service, query);
				fail();
			} catch (ForbiddenException expected) {
			}
		} finally {
			TeamServiceContext.setCurrent(previous);
		}
	}

	@Test
	public void aHistoryQueryFindsAnOlderRevision() throws Exception {
		// The update sends the ETag from the first save in If-Match; afterwards the current index
		// holds only "finalword", while newHistoryQuery still finds the earlier revision's
		// "draftword".
		String etag = save("archive", "notes.xls", XLS, sheet(new HSSFWorkbook(), "draftword"));
		HttpURLConnection updated = call("PUT", "storage/archive/notes.xls", sheet(new HSSFWorkbook(), "finalword"), "If-Match", etag,
				"Content-Type", XLS);
		assertEquals(200, updated.getResponseCode());
		waitForIndexing();
		asAdmin(service -> {
			assertEquals(Collections.emptyList(), names(execute(service, service.newQuery("draftword"))));
			assertEquals(Arrays.asList("notes.xls"), names(execute(service, service.newQuery("finalword"))));
			assertEquals(Arrays.asList("notes.xls"), names(execute(service, service.newHistoryQuery("draftword"))));
		});
	}

	@Test
	public void unreadableContentIsFoundByItsPropertiesAndHugeContentNotAtAll() throws Exception {
		asAdmin(service -> {
			// A name is one term, its extension among it.
			List<ITextResult> broken = execute(service, service.newQuery("broken.xls"));
			// broken.xls is found by its name although its content cannot be read as a
			// spreadsheet, and the result carries a config error.
			assertEquals(Arrays.asList("broken.xls"), names(broken));
			assertNotNull(broken.get(0).getConfigError());
			// huge.xls is found neither by its name nor by its cell.
			assertEquals(Collections.emptyList(), names(execute(service, service.newQuery("huge.xls OR enormous"))));
		});
	}

	@Test
	public void mistakesAreRefused() throws Exception {
		asAdmin(service -> {
			try {
				// A "_scope:" term in the query text is refused with IllegalArgumentException, as
				// is a null query.
				execute(service, service.newQuery("budget OR _scope:x"));
				fail();
			} catch (IllegalArgumentException expected) {
			}
			try {
				service.execute(null, result -> true);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		});
	}

	@Test
	public void resultKindsFollowTheResourceUri() throws Exception {
		TextQueryService service = (TextQueryService) ServerFixture.service(ITextQueryService.class);
		List<ITextResult> results = new ArrayList<ITextResult>();
		// acceptResult gets URIs relative to the server: "storage/area" becomes a storage area
		// named area, "storage/area/name?x=1" a resource named name in area with both errors kept,
		// and "baselines/b1" a baseline b1. It returns true for all four URIs, but "other/x" adds
		// no result, so there are three.
		assertTrue(service.acceptResult(results::add, "storage/area", null, 1, null, null));
		assertTrue(service.acceptResult(results::add, "storage/area/name?x=1", null, 1, "config", "syntax"));
		assertTrue(service.acceptResult(results::add, "baselines/b1", null, 1, null, null));
		assertTrue(service.acceptResult(results::add, "other/x", null, 1, null, null));
		assertEquals(3, results.size());
		assertEquals(ITextResult.Kind.STORAGE_AREA, results.get(0).getKind());
		assertEquals("area", results.get(0).getName());
		assertEquals(ITextResult.Kind.RESOURCE, results.get(1).getKind());
		assertEquals("area", results.get(1).getStorageAreaName());
		assertEquals("name", results.get(1).getName());
		assertEquals("config", results.get(1).getConfigError());
		assertEquals("syntax", results.get(1).getSyntaxError());
		assertEquals(ITextResult.Kind.BASELINE, results.get(2).getKind());
		assertEquals("b1", results.get(2).getName());
	}
}
