/*
 * Tests IFullTextService on a server fixture started once for the class. Each test runs as an
 * impersonated ADMIN: runAsAdmin installs that context and restoreContext puts back the one it
 * replaced, which also undoes a test's switch to another user. Artifacts come from artifact, with
 * ids from the static fgId counter and per-test type names. They are indexed synchronously by
 * index and searched by find with an optional single-type scope. Search, indexing, counters,
 * backup and progress are all checked against the same running server, so its index and counters
 * build up from test to test.
 */
package com.ibm.team.fulltext.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.client.tests.util.FulltextTestUtils;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchOptions;
import com.ibm.team.fulltext.common.service.IFullTextService.SearchType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.AssertionFailedException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The full-text service of a running server, called in the JVM as ADMIN unless a test says else.
 */
public class FullTextServiceTest {

	/**
	 * Prefix for artifact types; each test appends a suffix so results from other tests cannot mix
	 * in.
	 */
	private static final String TYPE = "com.ibm.team.fulltext.service.internal.tests"; //$NON-NLS-1$

	private static final ServerFixture SERVER = new ServerFixture();

	/**
	 * Incremented for each artifact created, so ids stay distinct within the class.
	 */
	private static int fgId = 5000;

	/**
	 * Holds the context that setCurrent returned when runAsAdmin replaced it.
	 */
	private TeamServiceContext fPrevious;

	@BeforeClass
	public static void startServer() throws Exception {
		SERVER.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SERVER.stop();
	}

	@Before
	public void runAsAdmin() {
		// Fills the user id, contributor and contributor record UUIDs with ADMIN's and marks the
		// context as impersonating.
		TeamServiceContext context = new TeamServiceContext(null, null);
		context.setUserid("ADMIN"); //$NON-NLS-1$
		context.setContributorUUID(Contributor.ADMIN_UUID);
		context.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
		context.setImpersonatingUser(true);
		fPrevious = TeamServiceContext.setCurrent(context);
	}

	@After
	public void restoreContext() {
		TeamServiceContext.setCurrent(fPrevious);
	}

	private static IFullTextService service() {
		return ServerFixture.service(IFullTextService.class);
	}

	private static IInformationArtifact artifact(String type, String name, String content, URIReference container) {
		return FulltextTestUtils.createArtifact(fgId++, type, name, content, null, null, container);
	}

	private static void index(IInformationArtifact artifact) throws TeamRepositoryException {
		// false indexes at once; asynchronousIndexingWaitsForTheCommit shows that true defers the
		// artifact until the surrounding transaction commits.
		service().index(Collections.singletonList(artifact), false);
	}

	private static List<IScoredResult> find(String text, String type) throws TeamRepositoryException {
		return Arrays.asList(service().find(text, type == null ? null : new String[] { type }, null, null));
	}

	@Test
	public void indexAndSearchEachWay() throws Exception {
		// manager and copy have the same name and content, so copy is a duplicate of manager;
		// child's container is manager's id.
		String t1 = TYPE + ".T1", t2 = TYPE + ".T2"; //$NON-NLS-1$ //$NON-NLS-2$
		IInformationArtifact manager = artifact(t1, "FeelFullyManager", "quibbling widgets", null); //$NON-NLS-1$ //$NON-NLS-2$
		IInformationArtifact copy = artifact(t1, "FeelFullyManager", "quibbling widgets", null); //$NON-NLS-1$ //$NON-NLS-2$
		IInformationArtifact child = artifact(t2, "gadget", "quibbling", manager.getId()); //$NON-NLS-1$ //$NON-NLS-2$
		service().index(Arrays.asList(manager, copy, child), false);
		FulltextTestUtils.assertContains(find("ffm", t1), manager, true); //$NON-NLS-1$

		SearchOptions options = new SearchOptions();
		options.searchType = SearchType.FIND;
		options.content = "ffm"; //$NON-NLS-1$
		options.searchScope = new String[] { t1 };
		// Each dedicated method is compared with search(options) for the matching SearchType, and
		// the options fields are filled step by step as each type needs them.
		assertSame(service().find("ffm", new String[] { t1 }, null, null), service().search(options)); //$NON-NLS-1$
		options.searchType = SearchType.FIND_DUPLICATE;
		options.name = "FeelFullyManager"; //$NON-NLS-1$
		options.content = "quibbling widgets"; //$NON-NLS-1$
		options.type = t1;
		assertSame(service().findDuplicate("FeelFullyManager", "quibbling widgets", t1, new String[] { t1 }, null), service().search(options)); //$NON-NLS-1$ //$NON-NLS-2$
		options.searchType = SearchType.FIND_DUPLICATE_BY_REFERENCE;
		// The reference id is manager's URI string; the duplicates by reference must include copy.
		options.id = manager.getId().getURI().toString();
		IScoredResult[] duplicates = service().search(options);
		assertSame(service().findDuplicateByReference(options.id, options.name, options.content, t1, new String[] { t1 }, null), duplicates);
		FulltextTestUtils.assertContains(Arrays.asList(duplicates), copy, true);
		options.searchType = SearchType.FIND_RELATED;
		assertSame(service().findRelated("FeelFullyManager", "quibbling widgets"), service().search(options)); //$NON-NLS-1$ //$NON-NLS-2$
		options.searchType = SearchType.FIND_RELATED_BY_REFERENCE;
		assertSame(service().findRelatedByReference(options.id, t1), service().search(options));
		options.searchType = SearchType.FIND_BY_CONTAINER_REFERENCE;
		// The scope is cleared so only the container reference limits the search, which returns
		// exactly child.
		options.searchScope = null;
		options.containerReferences = new URIReference[] { manager.getId() };
		FulltextTestUtils.assertOnlyContainsAll(Arrays.asList(service().search(options)), new IInformationArtifact[] { child });
		// no container: an empty result, not a failure
		options.containerReferences = new URIReference[0];
		assertEquals(0, service().search(options).length);
	}

	/**
	 * The results must be equal and in the same order, element by element; this is not a check of
	 * identity.
	 */
	private static void assertSame(IScoredResult[] expected, IScoredResult[] actual) {
		assertEquals(Arrays.asList(expected), Arrays.asList(actual));
	}

	@Test
	public void asynchronousIndexingWaitsForTheCommit() throws Exception {
		final String type = TYPE + ".async"; //$NON-NLS-1$
		final IInformationArtifact artifact = artifact(type, "zorblax", null, null); //$NON-NLS-1$
		ServerFixture.service(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				// Asynchronous indexing inside the transaction must not be visible to find before
				// the commit.
				service().index(Collections.singletonList(artifact), true);
				assertEquals(0, find("zorblax", type).size()); //$NON-NLS-1$
				return null;
			}
		});
		// Polls up to 100 times at 100 ms, about ten seconds, for the artifact to appear after the
		// commit.
		for (int i = 0; i < 100 && find("zorblax", type).isEmpty(); i++) { //$NON-NLS-1$
			Thread.sleep(100);
		}
		FulltextTestUtils.assertContains(find("zorblax", type), artifact, true); //$NON-NLS-1$
	}

	@Test
	public void readPermissionHidesOtherContributorsArtifacts() throws Exception {
		String type = TYPE + ".permission"; //$NON-NLS-1$
		InformationArtifactAdapter own = (InformationArtifactAdapter) artifact(type, "plinth", null, null); //$NON-NLS-1$
		// own belongs to ADMIN's context; open has no context and stays visible to anyone.
		own.setContext(Contributor.ADMIN_UUID);
		IInformationArtifact open = artifact(type, "plinth", null, null); //$NON-NLS-1$
		service().index(Arrays.<IInformationArtifact> asList(own, open), false);

		TeamServiceContext guest = new TeamServiceContext(null, null);
		guest.setUserid("GUEST"); //$NON-NLS-1$
		// A random contributor UUID gives a user outside ADMIN's context; restoreContext switches
		// back after the test.
		guest.setContributorUUID(UUID.generate());
		TeamServiceContext.setCurrent(guest);
		FulltextTestUtils.assertOnlyContainsAll(find("plinth", type), new IInformationArtifact[] { open }); //$NON-NLS-1$
		try {
			index(own);
			fail("indexed an artifact of another contributor's context"); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// expected
		}
	}

	@Test
	public void searchAndIndexingAreCounted() throws Exception {
		String type = TYPE + ".counted"; //$NON-NLS-1$
		index(artifact(type, "frobnicate", null, null)); //$NON-NLS-1$
		find("frobnicate", type); //$NON-NLS-1$
		// Counters are kept per type name, with one facet for search time and one for indexing
		// time; each is called once here.
		assertEquals(1, count(type, "Search time (ms)")); //$NON-NLS-1$
		assertEquals(1, count(type, "Indexing time (ms)")); //$NON-NLS-1$
	}

	private static long count(String name, String facet) {
		ICounter counter = ServerFixture.service(ICounterService.class).getCounter("Full Text Indexing and Search", name, facet); //$NON-NLS-1$
		StringWriter data = new StringWriter();
		counter.writeCounterDataOn(new PrintWriter(data));
		String text = data.toString();
		// Parses the digits between "count=" and the first comma; for example "count=1,..." gives
		// 1.
		return Long.parseLong(text.substring("count=".length(), text.indexOf(','))); //$NON-NLS-1$
	}

	@Test
	public void indexFolderSizeAndBackup() throws Exception {
		String type = TYPE + ".backup"; //$NON-NLS-1$
		index(artifact(type, "quokka", null, null)); //$NON-NLS-1$
		String root = ServerFixture.service(IRepositoryItemService.class).getRepositoryRoot().getItemId().getUuidValue();
		// The full index name equals the repository root item's UUID value, and each type gets a
		// folder under fulltext/<root>/<type> in the data directory.
		assertEquals(root, service().getFullIndexName());
		File folder = new File(new File(new File(RepositoryServiceProperties.getDataDirectory(), "fulltext"), root), type); //$NON-NLS-1$
		assertTrue(folder.isDirectory());
		assertTrue(service().getIndexDiskSpace() > 0);

		assertTrue(service().getBackupIndexSize("b1") > 0); //$NON-NLS-1$
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		service().backup(zip, "b1", new HashMap<String, Long>()); //$NON-NLS-1$
		zip.close();
		assertTrue(bytes.size() > 0);
		service().clearBackup("b1"); //$NON-NLS-1$
	}

	@Test
	public void progressNamesIndexAndPrimaryMode() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The PrintStream flushes on each write and encodes UTF-8, so reading the bytes back as
		// UTF-8 gives the whole output.
		service().renderProgress(new PrintStream(bytes, true, "UTF-8")); //$NON-NLS-1$
		String progress = bytes.toString("UTF-8"); //$NON-NLS-1$
		assertTrue(progress, progress.contains("<jazz:fullTextIndexer>")); //$NON-NLS-1$
		assertTrue(progress, progress.contains("<jazz:indexName>" + service().getFullIndexName() + "</jazz:indexName>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(progress, progress.contains("server_mode/primary")); //$NON-NLS-1$
	}

	@Test
	public void indexSurvivesRestart() throws Exception {
		String type = TYPE + ".restart"; //$NON-NLS-1$
		IInformationArtifact artifact = artifact(type, "wombatish", null, null); //$NON-NLS-1$
		index(artifact);
		// After the restart an unscoped search must still find the artifact.
		SERVER.restart();
		FulltextTestUtils.assertContains(find("wombatish", null), artifact, true); //$NON-NLS-1$
	}

	@Test(expected = AssertionFailedException.class)
	public void nullTextIsRefused() throws Exception {
		// A null search text must be refused with AssertionFailedException.
		service().find(null, null, null, null);
	}
}
