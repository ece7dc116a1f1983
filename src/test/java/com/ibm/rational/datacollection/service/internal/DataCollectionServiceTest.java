/*
 * Starts a server through ServerFixture and calls the data collection mappings service over HTTP
 * as ADMIN with basic auth. It checks that a POSTed Turtle mapping is stored in MapGroupStorage
 * and listed, and that a later POST replaces it. It also checks that a file named by the
 * dcc.mapping.file property is loaded at start, and that bad mappings, methods and paths get error
 * statuses. Storage is cleared before each test, and the property and server are reset after each
 * one.
 */
package com.ibm.rational.datacollection.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.ServerFixture.Answer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Data collection mappings handed to the running server at
 * /service/com.ibm.rational.datacollection.service.IDataCollectionService/mappings.
 */
public class DataCollectionServiceTest {

	/**
	 * Prefixes that make the short inline Turtle in the replace test parse without the full
	 * example file.
	 */
	private static final String PREFIXES = "@prefix : <http://example.org/m#> . @prefix dcs: <http://galbenia.net/ns/dcs#> . " //$NON-NLS-1$
			+ "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix dcterms: <http://purl.org/dc/terms/> . "; //$NON-NLS-1$

	/**
	 * JUnit makes a new instance per test, so each test gets its own fixture, which stopServer
	 * stops.
	 */
	private final ServerFixture server = new ServerFixture();

	@Before
	public void clearStorage() {
		// MapGroupStorage is static and outlives a test, so groups stored by an earlier test would
		// otherwise appear in later listings.
		MapGroupStorage.getMapGroupMap().clear();
	}

	@After
	public void stopServer() throws Exception {
		// Clearing the property stops a later server start from loading the temporary file, which
		// is deleted by then.
		System.clearProperty("dcc.mapping.file"); //$NON-NLS-1$
		server.stop();
	}

	private static String example() throws Exception {
		// The example mapping is read from the classpath as UTF-8. try-with-resources closes the
		// stream.
		try (InputStream in = DataCollectionServiceTest.class.getResourceAsStream("/com/ibm/rational/datacollection/mapping.ttl")) { //$NON-NLS-1$
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Answer request(String method, String path, String turtle) throws Exception {
		// The service path sits under /jts/service, and every request carries the ADMIN basic
		// Authorization header.
		HttpURLConnection connection = ServerFixture.open("http://localhost:" + ServerFixture.httpPort() //$NON-NLS-1$
				+ "/jts/service/com.ibm.rational.datacollection.service.IDataCollectionService/" + path, "Authorization", ServerFixture.basic("ADMIN", "ADMIN")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Only requests with a body declare text/turtle. GET passes null and sends no content
		// type.
		if (turtle != null) {
			connection.setRequestProperty("Content-Type", "text/turtle"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ServerFixture.send(connection, method, turtle);
	}

	/**
	 * Asserts the status first, so a wrong code fails before the body is compared.
	 */
	private static String body(Answer answer, int status) throws Exception {
		assertEquals(status, answer.status);
		return answer.body;
	}

	@Test
	public void postedMappingIsLoadedListedAndReplaced() throws Exception {
		server.start();
		// POST answers with the names of the stored map groups as JSON, and GET then lists the
		// same names.
		assertEquals("{\"DCCArray\":[\"ODS\"]}", body(request("POST", "mappings", example()), 200)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("{\"DCCArray\":[\"ODS\"]}", body(request("GET", "mappings", null), 200)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		MapGroup ods = MapGroupStorage.getMapGroup("ODS"); //$NON-NLS-1$
		assertEquals("SRC", ods.getBaseResourceGroups().get(0).getName()); //$NON-NLS-1$
		assertEquals("SELECT ID, NAME, MODIFIED FROM APP.PERSON", ods.getContainedResources().get(0).getStatement()); //$NON-NLS-1$
		TableMapping person = ods.getContainedTableMappings().get(0);
		assertEquals("RIODS.PERSON", person.getQualifiedName()); //$NON-NLS-1$
		for (ColumnMapping column : person.getColumnMappings()) {
			// Only ID is a delivery key. The column name is the assertion message, so a failure
			// shows which column broke.
			assertEquals(column.getName(), "ID".equals(column.getName()), column.isDeliveryKey()); //$NON-NLS-1$
			if ("NAME".equals(column.getName())) { //$NON-NLS-1$
				Transformation truncate = column.getTransformation();
				assertEquals("truncate", truncate.getStatement()); //$NON-NLS-1$
				assertEquals("NAME", ((Predicate) truncate.getReferObjs().get(0)).getName()); //$NON-NLS-1$
				assertEquals("5", truncate.getReferObjs().get(1)); //$NON-NLS-1$
			}
		}

		String other = PREFIXES + ":OTHER dcs:pureSQL :Purge . :Purge rr:sqlQuery [ dcs:default \"DELETE FROM RIODS.PERSON\" ] ."; //$NON-NLS-1$
		// The listing now shows only OTHER, so a POST replaces the stored groups rather than
		// adding to them.
		assertEquals("{\"DCCArray\":[\"OTHER\"]}", body(request("POST", "mappings", other), 200)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("{\"DCCArray\":[\"OTHER\"]}", body(request("GET", "mappings", null), 200)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void mappingFileIsLoadedAtStart() throws Exception {
		File file = File.createTempFile("mapping", ".ttl"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// The file is written and the property set before start, since the mapping is read
			// when the server starts.
			java.nio.file.Files.writeString(file.toPath(), example());
			System.setProperty("dcc.mapping.file", file.getAbsolutePath()); //$NON-NLS-1$
			server.start();
			assertEquals("{\"DCCArray\":[\"ODS\"]}", body(request("GET", "mappings", null), 200)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			file.delete();
		}
	}

	@Test
	public void mistakesAnswerTheirErrors() throws Exception {
		server.start();
		// The replace matches the example's exact text, including the newline and four spaces. If
		// that layout changes, nothing is removed and the expected 400 fails.
		String noBase = example().replace("dcs:baseResourceGroup :SRC ;\n    dcs:baseURL", "dcs:baseURL"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(body(request("POST", "mappings", noBase), 400).startsWith("The resource group has no base resource group")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String noSchema = example().replace("dcs:schemaName \"ODS\" ;", ""); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(body(request("POST", "mappings", noSchema), 400).startsWith("The table map has no schema name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Adds an authConf whose password the service cannot decode, which is answered with 400.
		String badPassword = example().replace("dcs:databaseType \"DERBY\" .", //$NON-NLS-1$
				"dcs:databaseType \"DERBY\" ; dcs:authConf [ dcs:user \"APP\" ; dcs:password \"secret\" ] ."); //$NON-NLS-1$
		assertTrue(body(request("POST", "mappings", badPassword), 400).startsWith("The password of a resource group could not be decoded")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The service answers PUT with 405 and an unknown path with 404.
		body(request("PUT", "mappings", example()), 405); //$NON-NLS-1$ //$NON-NLS-2$
		body(request("GET", "nothing", null), 404); //$NON-NLS-1$ //$NON-NLS-2$
		// Storage was emptied before this test, and none of the rejected requests stored the ODS
		// group.
		assertFalse(MapGroupStorage.getMapGroupMap().containsKey("ODS")); //$NON-NLS-1$
	}
}
