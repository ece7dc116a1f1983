package com.ibm.rational.datacollection.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ETL jobs of the data collection service, run through
 * /service/com.ibm.rational.datacollection.service.IDataCollectionService/jobs of the running
 * server, from the Derby database memory:src into the warehouse memory:dccwh.
 */
public class DataCollectionETLTest {

	private static final String SERVICE = "/jts/service/com.ibm.rational.datacollection.service.IDataCollectionService/"; //$NON-NLS-1$
	private static final String HEAD = "@prefix : <http://example.org/m#> . @prefix dcs: <http://galbenia.net/ns/dcs#> .\n" //$NON-NLS-1$
			+ "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix dcterms: <http://purl.org/dc/terms/> .\n" //$NON-NLS-1$
			+ ":SRC a dcs:BaseResourceGroup .\n" //$NON-NLS-1$
			+ ":SRC_DB a dcs:ResourceGroup ; dcs:baseResourceGroup :SRC ; dcs:baseURL \"memory:src\" ; dcs:resourceGroupType \"DB\" ;\n" //$NON-NLS-1$
			+ "  dcs:databaseType \"DERBY\" ; dcs:parameter [ dcs:name \"p\" ; dcs:value \"pv\" ] .\n"; //$NON-NLS-1$

	private static final ServerFixture server = new ServerFixture();
	private static Connection source;
	private static Connection warehouse;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("dcc.jdbc.location", "memory:dccwh;create=true"); //$NON-NLS-1$ //$NON-NLS-2$
		server.start();
		source = DriverManager.getConnection("jdbc:derby:memory:src;create=true"); //$NON-NLS-1$
		warehouse = DriverManager.getConnection("jdbc:derby:memory:dccwh;create=true"); //$NON-NLS-1$
		sql(source, "CREATE TABLE APP.PERSON (ID INT, NAME VARCHAR(20), KIND VARCHAR(5), MODIFIED TIMESTAMP)", //$NON-NLS-1$
				"CREATE TABLE APP.PROJ (CODE VARCHAR(10))", "CREATE TABLE APP.TASK (TNO INT, PCODE VARCHAR(10), PNAME VARCHAR(10))"); //$NON-NLS-1$ //$NON-NLS-2$
		sql(warehouse, "CREATE TABLE RIODS.PERSON (PERSON_ID INT, ID INT, NAME VARCHAR(5), MODIFIED_DATE TIMESTAMP)", //$NON-NLS-1$
				"CREATE TABLE RIODS.LABEL (LABEL_ID INT, ID INT, FULLNAME VARCHAR(40), KINDNAME VARCHAR(10), P VARCHAR(5), RUN VARCHAR(30))", //$NON-NLS-1$
				"CREATE TABLE RIODS.PROJECT (PROJECT_ID INT, CODE VARCHAR(10), NAME VARCHAR(10))", //$NON-NLS-1$
				"CREATE TABLE RIODS.TASK (TASK_ID INT, TNO INT, PROJECT_ID INT)"); //$NON-NLS-1$
	}

	@AfterClass
	public static void stop() throws Exception {
		source.close();
		warehouse.close();
		server.stop();
		System.clearProperty("dcc.jdbc.location"); //$NON-NLS-1$
	}

	@Before
	public void clear() throws Exception {
		sql(source, "DELETE FROM APP.PERSON", "DELETE FROM APP.PROJ", "DELETE FROM APP.TASK"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sql(warehouse, "DELETE FROM RIODS.PERSON", "DELETE FROM RIODS.LABEL", "DELETE FROM RIODS.PROJECT", "DELETE FROM RIODS.TASK"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		MapGroupStorage.getIndexMap().clear();
	}

	static void sql(Connection con, String... statements) throws Exception {
		try (Statement stmt = con.createStatement()) {
			for (String statement : statements) {
				try {
					stmt.executeUpdate(statement);
				} catch (java.sql.SQLException e) {
					if (!statement.startsWith("DELETE FROM DCS")) { //$NON-NLS-1$
						throw e;
					}
				}
			}
		}
	}

	static String rows(Connection con, String query) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				rows.append(rows.length() > 0 ? ";" : ""); //$NON-NLS-1$ //$NON-NLS-2$
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					rows.append(i > 1 ? "," : "").append(rs.getString(i)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return rows.toString();
	}

	static HttpURLConnection request(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort() + SERVICE + path) //$NON-NLS-1$
				.openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
				+ Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/turtle"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	static String body(HttpURLConnection connection, int status) throws Exception {
		assertEquals(status, connection.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (in != null) {
				in.transferTo(body);
			}
		}
		return body.toString(StandardCharsets.UTF_8);
	}

	static void map(String turtle) throws Exception {
		body(request("POST", "mappings", turtle), 200); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A table map with one resource of :SRC. */
	static String table(String map, String type, String table, String sk, String logical, String sql, String columns) {
		return ":" + map + " a dcs:" + type + " ; rr:logicalTable [ dcs:tableInfo [ dcs:schemaName \"ODS\" ; dcs:tableName \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ table + "\" ; dcs:surrogateKey [ dcs:column \"" + sk + "\" ] ] ; dcs:deliveryType \"INSERT_OR_UPDATE\" " + logical //$NON-NLS-1$ //$NON-NLS-2$
				+ " ] ;\n  dcs:resourceInfo :" + map + "Res ; " + columns + " .\n:" + map //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "Res dcs:baseResourceGroup :SRC ; rr:logicalTable [ rr:sqlQuery [ dcs:default \"" + sql + "\" ] ] .\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A column from the source column of the same name, with extras on its object map. */
	static String column(String column, String extra) {
		return "rr:predicateObjectMap [ rr:predicateMap [ rr:column \"" + column + "\" ; dcs:name \"" + column //$NON-NLS-1$ //$NON-NLS-2$
				+ "\" ] ; rr:objectMap [ rr:column \"" + column + "\" " + extra + " ] ]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs the map groups and waits for the named ones to end; the GET of the jobs after.
	 */
	static String run(String query, String... groups) throws Exception {
		long start = System.currentTimeMillis();
		body(request("POST", "jobs" + query, null), 202); //$NON-NLS-1$ //$NON-NLS-2$
		return waitFor(start, groups);
	}

	static String waitFor(long start, String... groups) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			String jobs = body(request("GET", "jobs", null), 200); //$NON-NLS-1$ //$NON-NLS-2$
			boolean done = true;
			for (String group : groups) {
				Matcher job = job(jobs, group);
				done &= job != null && Long.parseLong(job.group(2)) >= start && Long.parseLong(job.group(3)) > 0;
			}
			if (done || System.currentTimeMillis() > end) {
				return jobs;
			}
			Thread.sleep(100);
		}
	}

	/** The job of the group: status, start, end, retrieved, inserted, updated, failed. */
	static Matcher job(String jobs, String group) {
		Matcher matcher = Pattern.compile("\\{\"name\":\"" + group + "\",\"status\":\"?(\\w+)\"?,\"startTime\":(\\d+),\"endTime\":(\\d+)," //$NON-NLS-1$ //$NON-NLS-2$
				+ "\"retrievedResources\":(\\d+),\"insertedRows\":(\\d+),\"updatedRows\":(\\d+),\"failedResources\":(\\d+)").matcher(jobs); //$NON-NLS-1$
		return matcher.find() ? matcher : null;
	}

	static String example() throws Exception {
		try (InputStream in = DataCollectionETLTest.class.getResourceAsStream("/com/ibm/rational/datacollection/mapping.ttl")) { //$NON-NLS-1$
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("memory:sourceDB", "memory:src"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void odsGroupLoadsThenUpdatesByDeliveryKey() throws Exception {
		sql(source, "INSERT INTO APP.PERSON (ID, NAME, MODIFIED) VALUES (1, 'Ann', '2024-01-01 10:00:00'), (2, 'Bob', '2024-01-02 10:00:00')"); //$NON-NLS-1$
		map(example());
		String jobs = run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(jobs, jobs.startsWith("{\"DCCArray\":[")); //$NON-NLS-1$
		Matcher ods = job(jobs, "ODS"); //$NON-NLS-1$
		assertEquals(jobs, "Success", ods.group(1)); //$NON-NLS-1$
		assertTrue(jobs, jobs.contains("\"resourceGroups\":[{\"name\":\"SRC_DB\",\"status\":\"Success\"")); //$NON-NLS-1$
		Matcher rg = job(jobs, "SRC_DB"); //$NON-NLS-1$
		assertEquals("2", rg.group(4)); //$NON-NLS-1$
		assertEquals("2", rg.group(5)); //$NON-NLS-1$
		assertEquals("1,1,Ann,2024-01-01 10:00:00.0;2,2,Bob,2024-01-02 10:00:00.0", //$NON-NLS-1$
				rows(warehouse, "SELECT PERSON_ID, ID, NAME, MODIFIED_DATE FROM RIODS.PERSON ORDER BY ID")); //$NON-NLS-1$
		String info = rows(warehouse, "SELECT MODIFIED_SINCE, LOAD_TYPE FROM DCS_ETL_INFO WHERE RESOURCE_NAME LIKE 'ODS%'"); //$NON-NLS-1$
		assertTrue(info, info.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},D")); //$NON-NLS-1$

		sql(source, "UPDATE APP.PERSON SET NAME = 'Rob' WHERE ID = 2"); //$NON-NLS-1$
		jobs = run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(jobs, "Success", job(jobs, "ODS").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,Ann;2,Rob", rows(warehouse, "SELECT PERSON_ID, NAME FROM RIODS.PERSON ORDER BY ID")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
