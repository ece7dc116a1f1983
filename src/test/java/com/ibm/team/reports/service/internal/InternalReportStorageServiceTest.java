/*
 * Tests the internal report storage service and the stored form of report query descriptor
 * parameters against a server that each test starts. Content is put under type "t", key "k" and a
 * sub-key, replaced by a later put, fetched back, listed, and deleted by a timestamp cutoff. A
 * descriptor parameter is saved with the mapping property set and then read back after restarts.
 * Setup installs a team service context with a fresh contributor id, and teardown restores the
 * earlier context, clears the property and stops the server.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.reports.common.internal.ReportQueryDescriptor;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The reports' content storage, and the URL mapping of the report query descriptors' parameters.
 */
public class InternalReportStorageServiceTest {

	/**
	 * The system property that maps JPIs to URLs; stopServer clears it, so a test that fails
	 * midway does not leave it set for the next test.
	 */
	private static final String MAPPINGS = "jpiMappings";

	private final ServerFixture server = new ServerFixture();

	private TeamServiceContext previous;

	@Before
	public void startServer() throws Exception {
		server.start();
		// deletes are recorded with the contributor who makes them
		TeamServiceContext context = new TeamServiceContext(null, null);
		context.setContributorUUID(UUID.generate());
		// setCurrent returns the context it replaces; that context is kept so stopServer can put
		// it back.
		previous = TeamServiceContext.setCurrent(context);
	}

	@After
	public void stopServer() throws Exception {
		TeamServiceContext.setCurrent(previous);
		System.clearProperty(MAPPINGS);
		server.stop();
	}

	/**
	 * Asserts that fetchContent reports content as found, then decodes the bytes it wrote as
	 * UTF-8; it always reads under type "t" and key "k".
	 */
	private static String fetch(IInternalReportStorageService storage, String subKey) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(storage.fetchContent("t", "k", subKey, out));
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void put(IInternalReportStorageService storage, String subKey, String content) throws Exception {
		storage.putContent("t", "k", subKey, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void contentIsReplacedFoundAndDeleted() throws Exception {
		IInternalReportStorageService storage = ServerFixture.service(IInternalReportStorageService.class);
		put(storage, "a", "abc");
		put(storage, "a", "xyz");
		assertEquals("xyz", fetch(storage, "a"));
		assertArrayEquals(new String[] { "a" }, storage.fetchSubKeys("t", "k"));
		assertFalse(storage.fetchContent("t", "k", "b", new ByteArrayOutputStream()));

		// A cutoff one minute in the past must keep content stored just now, while one a minute
		// ahead removes it; with null key and sub-key, that later delete leaves no key at all
		// under type "t".
		storage.deleteContent("t", null, null, new Timestamp(System.currentTimeMillis() - 60000));
		assertEquals("xyz", fetch(storage, "a"));
		storage.deleteContent("t", null, null, new Timestamp(System.currentTimeMillis() + 60000));
		assertEquals(0, storage.fetchKeys("t").length);
	}

	@Test
	public void descriptorParametersAreStoredAsJPIs() throws Exception {
		// The mapping has the form "jpi=url"; the server is restarted after the property is set,
		// and again after it is cleared, so each read runs on a server started with that setting.
		System.setProperty(MAPPINGS, "https://jpi.example.org/jts=https://localhost:9443/jts");
		server.restart();
		IRepositoryItemService items = ServerFixture.service(IRepositoryItemService.class);
		String given = "'https://localhost:9443/jts/x','abc'";
		ReportQueryDescriptor descriptor = (ReportQueryDescriptor) ReportQueryDescriptor.ITEM_TYPE.createItem();
		((Item) descriptor).setContextId(IContext.PUBLIC);
		descriptor.getParameters().put("p", given);
		items.saveItem(descriptor);
		assertEquals(given, ((ReportQueryDescriptor) items.fetchItem(descriptor.getItemHandle(), null)).getParameters().get("p"));

		// without mappings the stored form is read as it is
		System.clearProperty(MAPPINGS);
		server.restart();
		assertEquals("'https://jpi.example.org/jts/x','abc'", ((ReportQueryDescriptor) items.fetchItem(descriptor.getItemHandle(), null)).getParameters().get("p"));
	}
}
