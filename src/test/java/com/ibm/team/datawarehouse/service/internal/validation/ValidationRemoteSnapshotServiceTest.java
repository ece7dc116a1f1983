/*
 * Runs the warehouse's scheduled snapshots on a server fixture with a Derby warehouse database to
 * check the link validation snapshot. The class setup points the mapping.file property at a
 * temporary file, enables the snapshot, starts the server and creates the three ODS tables that
 * RULE names. Each test writes its rule into that file and then calls runSnapshots. Logging is
 * captured by an appender that is attached to the root logger around each test, and messages
 * filters those events by logger class. The outcome is read from runSnapshots' boolean and from
 * the SUCCESS value that recordedSuccess reads from RICONFIG.MODIFIED_SINCE.
 */
package com.ibm.team.datawarehouse.service.internal.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.internal.InternalDataWarehouseService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.internal.LinksPackage;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.emf.ecore.EObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The link validation snapshot, run as the daily schedule runs the snapshots, over links saved in
 * the repository and ODS tables in the warehouse database.
 */
public class ValidationRemoteSnapshotServiceTest {

	/**
	 * Started once for the class and stopped once, so saved links and ODS rows from one test are
	 * still there for the next.
	 */
	private static final ServerFixture SERVER = new ServerFixture();
	/**
	 * The right side lists eleven fields: each of the three tables created in start, followed by
	 * its columns in order; aRuleOfTenFieldsIsLogged shows that dropping the last field makes the
	 * rule invalid.
	 */
	private static final String RULE = "test.link = SRC, SRC_KEY, REF, URL, TGT, TGT_KEY, REF, URL, LNK, SRC_KEY, TGT_KEY";

	private static File mapping;
	/**
	 * Derby connection to warehouseDB under the server's data directory; it is used to create and
	 * fill the ODS tables and to read the recorded success.
	 */
	private static Connection warehouse;

	/**
	 * An instance field, and JUnit makes a new instance for each test, so each test starts with an
	 * empty list; the appender below only adds to it.
	 */
	private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			events.add(event);
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		// Both properties are set before SERVER.start, so they are in place when the server
		// starts.
		mapping = File.createTempFile("validation", ".map");
		System.setProperty("mapping.file", mapping.getAbsolutePath());
		System.setProperty("VALIDATION_REMOTE_SNAPSHOT.enabled", "true");
		SERVER.start();
		// The ";create=true" attribute makes Derby create the database if it does not exist yet.
		warehouse = DriverManager.getConnection("jdbc:derby:" + new File(RepositoryServiceProperties.getDataDirectory(), "warehouseDB").getAbsolutePath() + ";create=true");
		try (Statement statement = warehouse.createStatement()) {
			statement.executeUpdate("CREATE TABLE RIODS.SRC (SRC_KEY INT, REF VARCHAR(40), URL VARCHAR(200))");
			statement.executeUpdate("CREATE TABLE RIODS.TGT (TGT_KEY INT, REF VARCHAR(40), URL VARCHAR(200))");
			statement.executeUpdate("CREATE TABLE RIODS.LNK (SRC_KEY INT, TGT_KEY INT)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Teardown runs in reverse order of setup; the properties are cleared so later test
		// classes in the same JVM do not inherit them.
		warehouse.close();
		SERVER.stop();
		System.clearProperty("mapping.file");
		System.clearProperty("VALIDATION_REMOTE_SNAPSHOT.enabled");
		mapping.delete();
	}

	@Before
	public void listen() {
		// Attached to the root logger so that events from every logger reach it; messages then
		// picks out one logger by name.
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void stopListening() {
		// Each test instance adds its own appender, so removing it here stops appenders from
		// piling up on the root logger.
		Logger.getRootLogger().removeAppender(appender);
	}

	private static boolean runSnapshots() throws Exception {
		// The cast is needed because runSnapshots is called on the implementation class; the tests
		// expect true for a clean run and false once a validation fails.
		return ((InternalDataWarehouseService) ServerFixture.service(IInternalDataWarehouseService.class)).runSnapshots();
	}

	/**
	 * Keeps only events whose logger name equals the class name; String.valueOf turns a null
	 * message into "null" rather than failing.
	 */
	private List<String> messages(Class<?> logger) {
		List<String> messages = new ArrayList<String>();
		for (LoggingEvent event : events) {
			if (event.getLoggerName().equals(logger.getName())) {
				messages.add(String.valueOf(event.getMessage()));
			}
		}
		return messages;
	}

	/**
	 * Saves a link named test.link from an item to a URI.
	 */
	private static void saveLink(UUID source, String target) throws Exception {
		// Builds the link item reflectively through the EMF package: the source reference is an
		// item handle for the given UUID with no state id, and the target reference holds only the
		// URI.
		LinksPackage links = LinksPackage.eINSTANCE;
		EObject link = (EObject) ILink.ITEM_TYPE.createItem();
		link.eSet(links.getAuditableLink_Name(), "test.link");
		EObject sourceRef = links.getEFactoryInstance().create(links.getReference());
		sourceRef.eSet(links.getReference_ReferencedItem(), IContributor.ITEM_TYPE.createItemHandle(source, null));
		link.eSet(links.getAuditableLink_SourceRef(), sourceRef);
		EObject targetRef = links.getEFactoryInstance().create(links.getReference());
		targetRef.eSet(links.getReference_Uri(), target);
		link.eSet(links.getAuditableLink_TargetRef(), targetRef);
		ServerFixture.service(IRepositoryItemService.class).saveItem((IItem) link);
	}

	private static String md5(String text) throws Exception {
		// Gives lowercase hex of the MD5 of the UTF-8 bytes; signum 1 keeps the BigInteger
		// positive, and %032x pads to 32 digits, because a digest starting with byte 0x00 would
		// otherwise print only 30.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	private static int recordedSuccess() throws Exception {
		try (Statement statement = warehouse.createStatement();
				ResultSet rs = statement.executeQuery("SELECT SUCCESS FROM RICONFIG.MODIFIED_SINCE WHERE RESOURCE_GROUP_ID = '_UhSf0Vh4EeOGh4tRo_PP7g'")) {
			// Fails the test if no row was recorded for the group; only the first row is read.
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	/**
	 * A link whose ends and link row are in the ODS passes and the run is recorded; a second link
	 * whose target is missing fails the run, and one failure notification is given.
	 */
	@Test
	public void linksAreValidatedAgainstTheOds() throws Exception {
		// Rewritten on each run because aRuleOfTenFieldsIsLogged overwrites the shared mapping
		// file.
		Files.write(mapping.toPath(), RULE.getBytes(StandardCharsets.UTF_8));
		UUID source = UUID.generate();
		saveLink(source, "https://example.org/req/1");
		try (Statement statement = warehouse.createStatement()) {
			// The source row's REF is the link source's UUID value, the target row's REF is the
			// MD5 of the target URI, and the LNK row joins keys 1 and 7; together these let the
			// first link pass.
			statement.executeUpdate("INSERT INTO RIODS.SRC VALUES (1, '" + source.getUuidValue() + "', NULL)");
			statement.executeUpdate("INSERT INTO RIODS.TGT VALUES (7, '" + md5("https://example.org/req/1") + "', NULL)");
			statement.executeUpdate("INSERT INTO RIODS.LNK VALUES (1, 7)");
		}
		assertTrue(runSnapshots());
		// Matches the whole result text, including the trailing newline; on failure it prints
		// every captured message.
		assertTrue(messages(ValidationRemoteSnapshotService.class).toString(), messages(ValidationRemoteSnapshotService.class).contains("Results:\ntest.link: 1 passes, 0 fails\n"));
		assertEquals(1, recordedSuccess());

		// Same source but a new URI, for which no target row with its hash exists; the first link
		// still passes, which gives "1 passes, 1 fails".
		saveLink(source, "https://example.org/req/2");
		// Cleared so that the first run's messages are not counted again below.
		events.clear();
		assertFalse(runSnapshots());
		assertTrue(messages(ValidationRemoteSnapshotService.class).contains("Results:\ntest.link: 1 passes, 1 fails\n"));
		// Exactly one event from the warehouse service's logger, the failure notification.
		assertEquals(1, messages(InternalDataWarehouseService.class).size());
		assertEquals(0, recordedSuccess());
	}

	/**
	 * A rule of 10 fields is logged and does not fail the run.
	 */
	@Test
	public void aRuleOfTenFieldsIsLogged() throws Exception {
		// The same fields as RULE without the final TGT_KEY, ten in all.
		Files.write(mapping.toPath(), "other.link = SRC, SRC_KEY, REF, URL, TGT, TGT_KEY, REF, URL, LNK, SRC_KEY".getBytes(StandardCharsets.UTF_8));
		assertTrue(runSnapshots());
		assertTrue(messages(ValidationRemoteSnapshotService.class).contains("Invalid mapping: SRC, SRC_KEY, REF, URL, TGT, TGT_KEY, REF, URL, LNK, SRC_KEY"));
	}

	/**
	 * Without a mapping file the rules shipped in the server's bundle are read: none.
	 */
	@Test
	public void withoutAMappingFileTheShippedRulesAreRead() throws Exception {
		// The finally block restores the property, since the mapping file is shared by the whole
		// class.
		System.clearProperty("mapping.file");
		try {
			assertTrue(runSnapshots());
		} finally {
			System.setProperty("mapping.file", mapping.getAbsolutePath());
		}
	}
}
