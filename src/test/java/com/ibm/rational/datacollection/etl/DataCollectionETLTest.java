package com.ibm.rational.datacollection.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.ServerFixture.Answer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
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
				"CREATE TABLE RIODS.LABEL (LABEL_ID INT, ID INT, FULLNAME VARCHAR(40), KINDNAME VARCHAR(10), SHORTNAME VARCHAR(3), P VARCHAR(5), RUN VARCHAR(30))", //$NON-NLS-1$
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
		sql(warehouse, "DELETE FROM RIODS.PERSON", "DELETE FROM RIODS.LABEL", "DELETE FROM RIODS.PROJECT", "DELETE FROM RIODS.TASK", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"DELETE FROM DCS_ETL_INFO"); //$NON-NLS-1$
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

	static Answer request(String method, String path, String body) throws Exception {
		HttpURLConnection connection = ServerFixture.open("http://localhost:" + ServerFixture.httpPort() + SERVICE + path, "Authorization", //$NON-NLS-1$ //$NON-NLS-2$
				ServerFixture.basic("ADMIN", "ADMIN")); //$NON-NLS-1$ //$NON-NLS-2$
		if (body != null) {
			connection.setRequestProperty("Content-Type", "text/turtle"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ServerFixture.send(connection, method, body);
	}

	static String body(Answer answer, int status) throws Exception {
		assertEquals(status, answer.status);
		return answer.body;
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
				done &= job != null && Long.parseLong(job.group(2)) >= start && Long.parseLong(job.group(3)) > 0
						&& !"Running".equals(job.group(1)); //$NON-NLS-1$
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

	/**
	 * The project dimension and the task fact whose PROJECT_ID looks up the project by code (and
	 * name, where the lookup names PNAME).
	 */
	static String lookupMapping(String group, String lookup) {
		return HEAD + ":" + group + " dcs:dimensionTableMap :Proj ; dcs:factTableMap :Task .\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ table("Proj", "DimensionTableMap", "PROJECT", "PROJECT_ID", "; dcs:deliveryKey [ rr:column \"CODE\" ]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						"SELECT CODE FROM APP.PROJ", column("CODE", "")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ table("Task", "FactTableMap", "TASK", "TASK_ID", "; dcs:deliveryKey [ rr:column \"TNO\" ]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						"SELECT TNO, PCODE, PNAME FROM APP.TASK", column("TNO", "") + " ; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								+ "rr:predicateObjectMap [ rr:predicateMap [ rr:column \"PCODE\" ; dcs:name \"PCODE\" ; rr:constant \"0\" ]" //$NON-NLS-1$
								+ (lookup.contains("PNAME") ? " , [ rr:column \"PNAME\" ; dcs:name \"PNAME\" ] ; " : " ; ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								+ "rr:objectMap [ rr:column \"PROJECT_ID\" ; rr:parentTriplesMap :Proj ; " //$NON-NLS-1$
								+ "rr:joinCondition [ rr:child \"PROJECT_ID\" ; rr:parent \"PROJECT_ID\" ] ; " + lookup + " ] ]") //$NON-NLS-1$ //$NON-NLS-2$
				+ ":TaskRes dcs:executionOrder \"1\" .\n"; //$NON-NLS-1$
	}

	@Test
	public void existingFactUpdatesItsPartitionRow() throws Exception {
		sql(source, "INSERT INTO APP.TASK (TNO, PCODE, PNAME) VALUES (1, 'A', 'n')"); //$NON-NLS-1$
		map(HEAD + ":ODS_LOOKUP dcs:factTableMap :Task .\n" //$NON-NLS-1$
				+ table("Task", "FactTableMap", "TASK", "TASK_ID", "; dcs:deliveryKey [ rr:column \"TNO\" ] ; dcs:partitionTable :Part", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						"SELECT TNO, PCODE, PNAME FROM APP.TASK", column("TNO", "")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ":Part a dcs:FactTableMap ; rr:logicalTable [ dcs:tableInfo [ dcs:schemaName \"ODS\" ; dcs:tableName \"PROJECT\" ; " //$NON-NLS-1$
				+ "dcs:surrogateKey [ dcs:column \"PROJECT_ID\" ] ] ; dcs:deliveryKey [ rr:column \"CODE\" ] ; dcs:deliveryType \"INSERT_OR_UPDATE\" ] ;\n" //$NON-NLS-1$
				+ "  rr:predicateObjectMap [ rr:predicateMap [ rr:column \"PCODE\" ; dcs:name \"PCODE\" ] ; rr:objectMap [ rr:column \"CODE\" ] ] , " //$NON-NLS-1$
				+ "[ rr:predicateMap [ rr:column \"PNAME\" ; dcs:name \"PNAME\" ] ; rr:objectMap [ rr:column \"NAME\" ] ] .\n"); //$NON-NLS-1$
		run("?mapGroup=ODS_LOOKUP", "ODS_LOOKUP"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,A,n", rows(warehouse, "SELECT PROJECT_ID, CODE, NAME FROM RIODS.PROJECT")); //$NON-NLS-1$ //$NON-NLS-2$
		// TNO 1 is in the fact now, so this run updates it and its partition row
		sql(source, "UPDATE APP.TASK SET PNAME = 'm'"); //$NON-NLS-1$
		run("?mapGroup=ODS_LOOKUP", "ODS_LOOKUP"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,A,m", rows(warehouse, "SELECT PROJECT_ID, CODE, NAME FROM RIODS.PROJECT")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void factLookupInsertsPlaceHolderOrRejects() throws Exception {
		sql(source, "INSERT INTO APP.PROJ VALUES ('A')", "INSERT INTO APP.TASK (TNO, PCODE) VALUES (1, 'A'), (2, 'X')"); //$NON-NLS-1$ //$NON-NLS-2$
		map(lookupMapping("ODS_LOOKUP", "dcs:lookupKey \"CODE\" ; dcs:lookupNotMatch \"INSERT\"")); //$NON-NLS-1$ //$NON-NLS-2$
		String jobs = run("?mapGroup=ODS_LOOKUP", "ODS_LOOKUP"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(jobs, "Success", job(jobs, "ODS_LOOKUP").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,A;2,X", rows(warehouse, "SELECT PROJECT_ID, CODE FROM RIODS.PROJECT ORDER BY PROJECT_ID")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,1;2,2", rows(warehouse, "SELECT TNO, PROJECT_ID FROM RIODS.TASK ORDER BY TNO")); //$NON-NLS-1$ //$NON-NLS-2$

		clear();
		sql(source, "INSERT INTO APP.PROJ VALUES ('A')", "INSERT INTO APP.TASK (TNO, PCODE) VALUES (1, 'A'), (2, 'X')"); //$NON-NLS-1$ //$NON-NLS-2$
		map(lookupMapping("ODS_LOOKUP", "dcs:lookupKey \"CODE\" ; dcs:lookupNotMatch \"REJECT\"")); //$NON-NLS-1$ //$NON-NLS-2$
		jobs = run("?mapGroup=ODS_LOOKUP", "ODS_LOOKUP"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,A", rows(warehouse, "SELECT PROJECT_ID, CODE FROM RIODS.PROJECT")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,1", rows(warehouse, "SELECT TNO, PROJECT_ID FROM RIODS.TASK")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void lookupConditionsAndDefault() throws Exception {
		sql(source, "INSERT INTO APP.PROJ VALUES ('A')", "INSERT INTO APP.TASK (TNO, PCODE, PNAME) VALUES (1, 'A', 'n'), (2, 'X', 'A'), (3, 'X', 'Y')"); //$NON-NLS-1$ //$NON-NLS-2$
		sql(warehouse, "INSERT INTO RIODS.PROJECT VALUES (7, 'B', 'b')"); //$NON-NLS-1$
		// OR: the first key that matches, by code then by code from the name; no match takes the default
		map(lookupMapping("ODS_LOOKUP", "dcs:lookupCondition \"OR\" ; " //$NON-NLS-1$ //$NON-NLS-2$
				+ "dcs:predicateColumnLookup [ dcs:predicateName \"PCODE\" ; rr:column \"CODE\" ; dcs:lookupNotMatch \"DEFAULT\" ] , " //$NON-NLS-1$
				+ "[ dcs:predicateName \"PNAME\" ; rr:column \"CODE\" ; dcs:lookupNotMatch \"DEFAULT\" ]")); //$NON-NLS-1$
		run("?mapGroup=ODS_LOOKUP", "ODS_LOOKUP"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,8;2,8;3,0", rows(warehouse, "SELECT TNO, PROJECT_ID FROM RIODS.TASK ORDER BY TNO")); //$NON-NLS-1$ //$NON-NLS-2$

		// AND: code and name together
		clear();
		sql(source, "INSERT INTO APP.TASK (TNO, PCODE, PNAME) VALUES (1, 'B', 'b'), (2, 'B', 'c')"); //$NON-NLS-1$
		sql(warehouse, "INSERT INTO RIODS.PROJECT VALUES (7, 'B', 'b')"); //$NON-NLS-1$
		map(lookupMapping("ODS_LOOKUP", "dcs:lookupNotMatch \"DEFAULT\" ; " //$NON-NLS-1$ //$NON-NLS-2$
				+ "dcs:predicateColumnLookup [ dcs:predicateName \"PCODE\" ; rr:column \"CODE\" ] , [ dcs:predicateName \"PNAME\" ; rr:column \"NAME\" ]")); //$NON-NLS-1$
		run("?mapGroup=ODS_LOOKUP", "ODS_LOOKUP"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,7;2,0", rows(warehouse, "SELECT TNO, PROJECT_ID FROM RIODS.TASK ORDER BY TNO")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Map group group filling RIODS.PERSON (delivery key key) by the query. */
	static String person(String group, String key, String query) {
		return HEAD + ":" + group + " dcs:odsTableMap :PersonMap .\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ table("PersonMap", "ODSTableMap", "PERSON", "PERSON_ID", "; dcs:deliveryKey [ rr:column \"" + key + "\" ]", query, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						"rr:subjectMap [ rr:column \"ID\" ; dcs:name \"ID\" ] ; " + column("NAME", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void localTransformsOnLoad() throws Exception {
		sql(source, "INSERT INTO APP.PERSON (ID, NAME, KIND) VALUES (1, 'Annabel', 'o'), (2, 'Bo', 'x')"); //$NON-NLS-1$
		String predicates = "rr:predicateMap [ rr:column \"NAME\" ; dcs:name \"NAME\" ] , [ rr:column \"KIND\" ; dcs:name \"KIND\" ] ; "; //$NON-NLS-1$
		map(HEAD + ":ODS dcs:odsTableMap :Label .\n" //$NON-NLS-1$
				+ table("Label", "ODSTableMap", "LABEL", "LABEL_ID", "; dcs:deliveryKey [ rr:column \"ID\" ]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						"SELECT ID, NAME, KIND FROM APP.PERSON", "rr:subjectMap [ rr:column \"ID\" ; dcs:name \"ID\" ] ; " //$NON-NLS-1$ //$NON-NLS-2$
								+ "rr:predicateObjectMap [ " + predicates //$NON-NLS-1$
								+ "rr:objectMap [ rr:column \"FULLNAME\" ; dcs:localTransform \"concat(?NAME, '-', ?KIND)\" ] ] , [ " + predicates //$NON-NLS-1$
								+ "rr:objectMap [ rr:column \"KINDNAME\" ; dcs:localTransform \"case(?KIND) begin 'o': 'Open'; default: 'Other'; end\" ] ] , [ " //$NON-NLS-1$
								+ predicates + "rr:objectMap [ rr:column \"SHORTNAME\" ; dcs:localTransform \"truncate(?NAME, 3)\" ] ] , [ " //$NON-NLS-1$
								+ predicates + "rr:objectMap [ rr:column \"P\" ; dcs:localTransform \"getparameter({$p})\" ] ] , [ " //$NON-NLS-1$
								+ predicates + "rr:objectMap [ rr:column \"RUN\" ; dcs:localTransform \"currentResourceGroupStartTime\" ] ]")); //$NON-NLS-1$
		String jobs = run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(jobs, "Success", job(jobs, "ODS").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,Annabel-o,Open,Ann,pv;2,Bo-x,Other,Bo,pv", //$NON-NLS-1$
				rows(warehouse, "SELECT ID, FULLNAME, KINDNAME, SHORTNAME, P FROM RIODS.LABEL ORDER BY ID")); //$NON-NLS-1$
		String runs = rows(warehouse, "SELECT DISTINCT RUN FROM RIODS.LABEL"); //$NON-NLS-1$
		assertTrue(runs, runs.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}")); //$NON-NLS-1$
	}

	@Test
	public void getDateIdOfNullDateIsNullAndTheRowLoads() throws Exception {
		sql(source, "INSERT INTO APP.PERSON (ID, MODIFIED) VALUES (1, NULL), (2, '2024-01-02 10:00:00')"); //$NON-NLS-1$
		map(HEAD + ":ODS dcs:odsTableMap :Label .\n" //$NON-NLS-1$
				+ table("Label", "ODSTableMap", "LABEL", "LABEL_ID", "; dcs:deliveryKey [ rr:column \"ID\" ]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						"SELECT ID, MODIFIED FROM APP.PERSON", "rr:subjectMap [ rr:column \"ID\" ; dcs:name \"ID\" ] ; " //$NON-NLS-1$ //$NON-NLS-2$
								+ "rr:predicateObjectMap [ rr:predicateMap [ rr:column \"MODIFIED\" ; dcs:name \"MODIFIED\" ] ; " //$NON-NLS-1$
								+ "rr:objectMap [ rr:column \"RUN\" ; dcs:localTransform \"getdateid(?MODIFIED)\" ] ]")); //$NON-NLS-1$
		String jobs = run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(jobs, "Success", job(jobs, "ODS").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,null;2,20240102", rows(warehouse, "SELECT ID, RUN FROM RIODS.LABEL ORDER BY ID")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void pureSQLGroupRunsItsStatementsAsOneBatch() throws Exception {
		sql(warehouse, "INSERT INTO RIODS.PERSON (PERSON_ID, ID, NAME) VALUES (12, 12, 'c')"); //$NON-NLS-1$
		map(HEAD + ":ODS_SQL dcs:pureSQL :S1 , :S2 ; dcs:parameter [ dcs:name \"who\" ; dcs:value \"sq\" ] .\n" //$NON-NLS-1$
				+ ":S1 rr:sqlQuery [ dcs:default \"INSERT INTO RIODS.PERSON (PERSON_ID, ID, NAME) VALUES (10, 10, '{$who}'), (11, 11, 'b')\" ] .\n" //$NON-NLS-1$
				+ ":S2 rr:sqlQuery [ dcs:default \"UPDATE RIODS.PERSON SET NAME = NAME || '!' WHERE ID = 12\" ] .\n"); //$NON-NLS-1$
		String jobs = run("?mapGroup=ODS_SQL", "ODS_SQL"); //$NON-NLS-1$ //$NON-NLS-2$
		Matcher sql = job(jobs, "ODS_SQL"); //$NON-NLS-1$
		assertEquals(jobs, "Success", sql.group(1)); //$NON-NLS-1$
		assertEquals("3", sql.group(6)); //$NON-NLS-1$
		assertEquals("10,sq;11,b;12,c!", rows(warehouse, "SELECT ID, NAME FROM RIODS.PERSON ORDER BY ID")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void failedPureSQLBatchChangesNothing() throws Exception {
		sql(warehouse, "INSERT INTO RIODS.PERSON (PERSON_ID, ID, NAME) VALUES (12, 12, 'c')"); //$NON-NLS-1$
		// NAME is VARCHAR(5): whichever statement runs first succeeds, and the other then fails
		String update = " rr:sqlQuery [ dcs:default \"UPDATE RIODS.PERSON SET NAME = NAME || 'xxx' WHERE ID = 12\" ] .\n"; //$NON-NLS-1$
		map(HEAD + ":ODS_SQL dcs:pureSQL :S1 , :S2 .\n:S1" + update + ":S2" + update); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String jobs = run("?mapGroup=ODS_SQL", "ODS_SQL"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(jobs, "Failed", job(jobs, "ODS_SQL").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("12,c", rows(warehouse, "SELECT ID, NAME FROM RIODS.PERSON")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A REST resource group on the server at the port, whose resource is at the path. */
	static String rest(int port, String path) {
		return HEAD + ":WEB a dcs:BaseResourceGroup .\n" //$NON-NLS-1$
				+ ":WEB_REST a dcs:ResourceGroup ; dcs:baseResourceGroup :WEB ; dcs:baseURL \"http://localhost:" + port //$NON-NLS-1$
				+ "\" ; dcs:resourceGroupType \"REST\" .\n:ODS_REST dcs:odsTableMap :RestMap .\n" //$NON-NLS-1$
				+ ":RestMap a dcs:ODSTableMap ; rr:logicalTable [ dcs:tableInfo [ dcs:schemaName \"ODS\" ; dcs:tableName \"PERSON\" ; " //$NON-NLS-1$
				+ "dcs:surrogateKey [ dcs:column \"PERSON_ID\" ] ] ; dcs:deliveryKey [ rr:column \"ID\" ] ] ; dcs:resourceInfo :RestRes ;\n" //$NON-NLS-1$
				+ "  rr:predicateObjectMap [ rr:predicateMap [ dcs:xPath \"id\" ; dcs:name \"ID\" ] ; rr:objectMap [ rr:column \"ID\" ] ] , " //$NON-NLS-1$
				+ "[ rr:predicateMap [ dcs:xPath \"name\" ; dcs:name \"NAME\" ] ; rr:objectMap [ rr:column \"NAME\" ] ] .\n" //$NON-NLS-1$
				+ ":RestRes dcs:baseResourceGroup :WEB ; dcs:relativeURL \"" + path + "\" ; dcs:baseXPath \"/items/item\" .\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	static HttpServer pages(final CountDownLatch slow) throws Exception {
		final HttpServer pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0); //$NON-NLS-1$
		final String next = "http://localhost:" + pages.getAddress().getPort() + "/p2"; //$NON-NLS-1$ //$NON-NLS-2$
		pages.createContext("/", exchange -> { //$NON-NLS-1$
			String path = exchange.getRequestURI().getPath();
			String page = "<items><item href=\"http://localhost/2\"><id>2</id><name>Bob</name></item></items>"; //$NON-NLS-1$
			if ("/p1".equals(path)) { //$NON-NLS-1$
				page = "<items href=\"" + next + "\"><item><id>1</id><name>Ann</name></item></items>"; //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("/slow".equals(path)) { //$NON-NLS-1$
				try {
					slow.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		pages.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		pages.start();
		return pages;
	}

	@Test
	public void restGroupLoadsRowsAcrossPages() throws Exception {
		HttpServer pages = pages(new CountDownLatch(0));
		try {
			map(rest(pages.getAddress().getPort(), "/p1")); //$NON-NLS-1$
			String jobs = run("?mapGroup=ODS_REST", "ODS_REST"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(jobs, "Success", job(jobs, "ODS_REST").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("1,1,Ann;2,2,Bob", rows(warehouse, "SELECT PERSON_ID, ID, NAME FROM RIODS.PERSON ORDER BY ID")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			pages.stop(0);
		}
	}

	@Test
	public void odsRunsBeforeDataMartAndDependentsWait() throws Exception {
		sql(source, "INSERT INTO APP.PERSON (ID, NAME) VALUES (1, 'Ann')", "INSERT INTO APP.PROJ VALUES ('A')"); //$NON-NLS-1$ //$NON-NLS-2$
		map(person("ODS", "ID", "SELECT ID, NAME FROM APP.PERSON") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ lookupMapping("ODS_LOOKUP", "dcs:lookupKey \"CODE\"").substring(HEAD.length()) //$NON-NLS-1$ //$NON-NLS-2$
				+ ":ODS_LOOKUP dcs:dependency :ODS .\n:DATAMART dcs:pureSQL :D1 .\n" //$NON-NLS-1$
				+ ":D1 rr:sqlQuery [ dcs:default \"UPDATE RIODS.PERSON SET NAME = 'dm'\" ] .\n"); //$NON-NLS-1$
		String jobs = run("?mapGroup=DATAMART&mapGroup=ODS_LOOKUP&mapGroup=ODS", "DATAMART", "ODS_LOOKUP", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Matcher ods = job(jobs, "ODS"); //$NON-NLS-1$
		Matcher lookup = job(jobs, "ODS_LOOKUP"); //$NON-NLS-1$
		Matcher dataMart = job(jobs, "DATAMART"); //$NON-NLS-1$
		assertEquals(jobs, "Success", dataMart.group(1)); //$NON-NLS-1$
		assertTrue(jobs, Long.parseLong(ods.group(3)) <= Long.parseLong(lookup.group(2)));
		assertTrue(jobs, Long.parseLong(lookup.group(3)) <= Long.parseLong(dataMart.group(2)));
		assertEquals("1,dm", rows(warehouse, "SELECT ID, NAME FROM RIODS.PERSON")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test(timeout = 30000)
	public void dependentOfAGroupWithoutUsableResourceGroupsRuns() throws Exception {
		// :SRC_DB has no version, so ODS keeps no resource group and ends at once
		map(person("ODS", "ID", "SELECT ID, NAME FROM APP.PERSON") + ":ODS dcs:version \"9\" .\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ ":ODS_SQL dcs:pureSQL :Q ; dcs:dependency :ODS .\n:Q rr:sqlQuery [ dcs:default \"DELETE FROM RIODS.LABEL\" ] .\n"); //$NON-NLS-1$
		String jobs = run("?mapGroup=ODS&mapGroup=ODS_SQL", "ODS", "ODS_SQL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNotNull(jobs, job(jobs, "ODS_SQL")); //$NON-NLS-1$
		assertEquals(jobs, "Success", job(jobs, "ODS_SQL").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void deleteCancelsRunningGroups() throws Exception {
		CountDownLatch slow = new CountDownLatch(1);
		HttpServer pages = pages(slow);
		try {
			map(rest(pages.getAddress().getPort(), "/slow")); //$NON-NLS-1$
			long start = System.currentTimeMillis();
			body(request("POST", "jobs?mapGroup=ODS_REST", null), 202); //$NON-NLS-1$ //$NON-NLS-2$
			Matcher job = null;
			for (int i = 0; i < 100 && (job == null || Long.parseLong(job.group(2)) < start); i++) {
				Thread.sleep(100);
				job = job(body(request("GET", "jobs", null), 200), "ODS_REST"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			assertEquals("Running", job.group(1)); //$NON-NLS-1$
			body(request("DELETE", "jobs", null), 202); //$NON-NLS-1$ //$NON-NLS-2$
			slow.countDown();
			String jobs = waitFor(start, "ODS_REST"); //$NON-NLS-1$
			assertEquals(jobs, "Cancelled", job(jobs, "ODS_REST").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(jobs, "Cancelled", job(jobs, "WEB_REST").group(1)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			slow.countDown();
			pages.stop(0);
		}
	}

	static String schedule() throws Exception {
		for (int i = 0; i < 100; i++) {
			String jobs = body(request("GET", "jobs", null), 200); //$NON-NLS-1$ //$NON-NLS-2$
			Matcher failure = Pattern.compile("\\{\"name\":\"schedule\",\"status\":\"Failed\",\"message\":\"([^\"]*)\"\\}").matcher(jobs); //$NON-NLS-1$
			if (failure.find()) {
				return failure.group(1);
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void scheduleMistakesAreShown() throws Exception {
		map(example());
		body(request("POST", "jobs", null), 202); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("No map group was named.", schedule()); //$NON-NLS-1$
		body(request("POST", "jobs?mapGroup=ODS_SQL", null), 202); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("The map group ODS_SQL is not in the mapping in use.", schedule()); //$NON-NLS-1$
	}

	@Test
	public void nullDeliveryKeyFindsItsRow() throws Exception {
		sql(source, "INSERT INTO APP.PERSON (ID) VALUES (1)"); //$NON-NLS-1$
		map(person("ODS", "NAME", "SELECT ID, NAME FROM APP.PERSON")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		sql(source, "UPDATE APP.PERSON SET ID = 5"); //$NON-NLS-1$
		run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1,5,null", rows(warehouse, "SELECT PERSON_ID, ID, NAME FROM RIODS.PERSON")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void deltaLoadReadsChangesAndFullLoadAll() throws Exception {
		sql(source, "INSERT INTO APP.PERSON (ID, NAME, MODIFIED) VALUES (1, 'Ann', '2020-01-01 00:00:00'), (2, 'Bob', '2020-01-01 00:00:00')"); //$NON-NLS-1$
		map(person("ODS", "ID", "SELECT ID, NAME FROM APP.PERSON WHERE CHAR(MODIFIED) > '{$MODIFIED_SINCE}'")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Ann;Bob", rows(warehouse, "SELECT NAME FROM RIODS.PERSON ORDER BY ID")); //$NON-NLS-1$ //$NON-NLS-2$
		sql(source, "UPDATE APP.PERSON SET NAME = 'Al' WHERE ID = 1", "UPDATE APP.PERSON SET NAME = 'Rob', MODIFIED = '2999-01-01 00:00:00' WHERE ID = 2"); //$NON-NLS-1$ //$NON-NLS-2$
		run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Ann;Rob", rows(warehouse, "SELECT NAME FROM RIODS.PERSON ORDER BY ID")); //$NON-NLS-1$ //$NON-NLS-2$
		sql(warehouse, "UPDATE DCS_ETL_INFO SET LOAD_TYPE = 'F' WHERE RESOURCE_NAME = 'PersonMapRes'"); //$NON-NLS-1$
		run("?mapGroup=ODS", "ODS"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Al;Rob", rows(warehouse, "SELECT NAME FROM RIODS.PERSON ORDER BY ID")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("D", rows(warehouse, "SELECT LOAD_TYPE FROM DCS_ETL_INFO WHERE RESOURCE_NAME = 'PersonMapRes'")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
