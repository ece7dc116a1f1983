/*
 * Exercises the client full-text engine directly: indexing, query syntax, analysis, related and
 * duplicate search, deletion and index lifecycle. Everything runs on one index in a temporary
 * folder, which setUpClass names through INDEX_LOCATION_PROPERTY before the client is first
 * obtained. All tests share that index and the static fgId counter, so each test uses its own type
 * suffix and made-up words to keep results apart. Artifacts go in through index, which creates
 * them with FulltextTestUtils and indexes them, and find queries the client. Lower-level calls go
 * straight to the IndexManagerImpl singleton and IQueryManager.INSTANCE, and deletes pass
 * NO_PERMISSION_CHECK as their context manager.
 */
package com.ibm.team.fulltext.client.tests.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.client.IClientFullText;
import com.ibm.team.fulltext.client.internal.FullTextClientPlugin;
import com.ibm.team.fulltext.client.tests.util.FulltextTestUtils;
import com.ibm.team.fulltext.common.IndexConfig;
import com.ibm.team.fulltext.common.internal.analysis.DelegatingAnalyzer;
import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.internal.query.IQueryManager;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.eclipse.core.runtime.AssertionFailedException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The full-text engine as the client full text runs it, on a local index in a temporary folder.
 */
public class FullTextSearchTest {

	/**
	 * Prefix for artifact types; each test appends its own suffix to get a separate type.
	 */
	private static final String TYPE = "com.ibm.team.fulltext.tests.type"; //$NON-NLS-1$
	private static final String CONTAINER_TYPE = "com.ibm.team.fulltext.tests.container"; //$NON-NLS-1$

	/**
	 * Starts at 100 and is incremented for each artifact created, so ids stay distinct across all
	 * tests in the class.
	 */
	private static int fgId = 100;
	private static IClientFullText fgClient;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Set before getClientFullText is first called, so the client's index lives in a fresh
		// temporary folder.
		System.setProperty(FullTextClientPlugin.INDEX_LOCATION_PROPERTY, Files.createTempDirectory("fulltext").toString()); //$NON-NLS-1$
		fgClient = FullTextClientPlugin.getDefault().getClientFullText();
	}

	private static IInformationArtifact index(String type, String name, String content, String tags, URIReference container) throws Exception {
		IInformationArtifact artifact = FulltextTestUtils.createArtifact(fgId++, type, name, content, null, tags, container);
		FulltextTestUtils.index(fgClient, artifact);
		return artifact;
	}

	private static List<IScoredResult> find(String text, String type) throws Exception {
		// A null type means no scope array; otherwise the query is scoped to that one type, which
		// is also passed as the third argument.
		return fgClient.find(text, type == null ? null : new String[] { type }, type, null, false, null);
	}

	@Test
	public void indexAndFind() throws Exception {
		String type = TYPE + ".find"; //$NON-NLS-1$
		// A camel-case name is expected to be found both by its initials "ffm" and by its split
		// words, with and without a type scope.
		IInformationArtifact camel = index(type, "FeelFullyManager", null, null, null); //$NON-NLS-1$
		// The tag "700,_000" is searched with the same text and must return only this artifact.
		IInformationArtifact tag = index(type, null, null, "700,_000", null); //$NON-NLS-1$
		for (String text : new String[] { "ffm", "Feel Fully Manager" }) { //$NON-NLS-1$ //$NON-NLS-2$
			FulltextTestUtils.assertContains(find(text, null), camel, true);
			FulltextTestUtils.assertContains(find(text, type), camel, true);
		}
		FulltextTestUtils.assertOnlyContainsAll(find("700,_000", type), new IInformationArtifact[] { tag }); //$NON-NLS-1$
		assertTrue(find("nothing", null).isEmpty()); //$NON-NLS-1$
	}

	@Test
	public void phraseAndWildcard() throws Exception {
		String type = TYPE + ".phrase"; //$NON-NLS-1$
		IInformationArtifact word = index(type, null, "the open and freqquuentlyyz closed counts", null, null); //$NON-NLS-1$
		IInformationArtifact phrase = index(type, "alpha beta gamma", null, null, null); //$NON-NLS-1$
		// "?" stands for one character and "*" may lead the term; the misspelled word is unique,
		// so only this artifact can match.
		FulltextTestUtils.assertOnlyContainsAll(find("freq?uuentlyyz", type), new IInformationArtifact[] { word }); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(find("*entlyyz", type), new IInformationArtifact[] { word }); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(find("\"beta gamma\"", type), new IInformationArtifact[] { phrase }); //$NON-NLS-1$
		// Reversing the words of the phrase finds nothing, so word order counts inside quotes.
		assertTrue(find("\"gamma beta\"", type).isEmpty()); //$NON-NLS-1$
		// the first commit's tests, in the same index, search the word in all types
		IndexManagerImpl.getInstance().delete(Arrays.asList(word, phrase), NO_PERMISSION_CHECK, null);
	}

	@Test
	public void containersOwnersAndDate() throws Exception {
		String type = TYPE + ".date"; //$NON-NLS-1$
		IInformationArtifact container = index(CONTAINER_TYPE, "zorblax folder", null, null, null); //$NON-NLS-1$
		IInformationArtifact child = index(type, "zorblax attachment", null, null, container.getId()); //$NON-NLS-1$
		// The third argument is CONTAINER_TYPE, and the hit on the child's word "attachment" comes
		// back as the container's id, because the container's own name lacks that word.
		List<IScoredResult> result = fgClient.find("attachment", null, CONTAINER_TYPE, null, false, null); //$NON-NLS-1$
		assertEquals(1, result.size());
		assertEquals(container.getId(), result.get(0).getResult());

		UUID owner = UUID.generate();
		// Created directly rather than through index so the owner can be set before indexing; the
		// owners filter then returns only this artifact.
		InformationArtifactAdapter owned = (InformationArtifactAdapter) FulltextTestUtils.createArtifact(fgId++, type, "zorblax owned", null, null, null, null); //$NON-NLS-1$
		owned.setOwner(owner);
		// Each pause puts more than a second between indexing times, so the newest-first order
		// checked below cannot tie.
		Thread.sleep(1100);
		FulltextTestUtils.index(fgClient, owned);
		List<IScoredResult> mine = fgClient.find("zorblax", new String[] { type }, null, new UUID[] { owner }, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(mine, new IInformationArtifact[] { owned });

		Thread.sleep(1100);
		// Re-indexing the child makes it the newest; with true as the fifth argument it comes
		// first and owned second, and the container is left out by the type scope.
		FulltextTestUtils.index(fgClient, child);
		List<IScoredResult> newest = fgClient.find("zorblax", new String[] { type }, null, null, true, null); //$NON-NLS-1$
		assertEquals(child.getId(), newest.get(0).getResult());
		assertEquals(owned.getId(), newest.get(1).getResult());
	}

	@Test
	public void languages() throws Exception {
		// The default locale and the singleton's stemmer setting are shared by the whole JVM, so
		// the finally block puts both back for later tests.
		Locale previous = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINESE);
			IInformationArtifact chinese = index(TYPE + ".zh", "我是中国人", null, null, null); //$NON-NLS-1$ //$NON-NLS-2$
			// The contiguous substring "中国人" matches, while the reversed pair "国中" must not.
			FulltextTestUtils.assertContains(find("中国人", null), chinese, true); //$NON-NLS-1$
			FulltextTestUtils.assertContainsNot(find("国中", null), chinese); //$NON-NLS-1$

			Locale.setDefault(Locale.GERMAN);
			// With the stemmer on, the query "katze" matches the indexed "katzen".
			IndexManagerImpl.getInstance().setUseLanguageStemmer(WordSpliter.Stemmer.ON);
			IInformationArtifact german = index(TYPE + ".de", "katzen", null, null, null); //$NON-NLS-1$ //$NON-NLS-2$
			FulltextTestUtils.assertContains(find("katze", null), german, true); //$NON-NLS-1$
		} finally {
			IndexManagerImpl.getInstance().setUseLanguageStemmer(WordSpliter.Stemmer.LEGACY);
			Locale.setDefault(previous);
		}
	}

	/**
	 * The server's extension registry holds the Java tokenizer, which makes method references of
	 * the frames of a stack trace.
	 */
	@Test
	public void stackTrace() throws Exception {
		String line = "at com.acme.Foo.bar(Foo.java:12)"; //$NON-NLS-1$
		ServerFixture server = new ServerFixture();
		// The server is started only for the tokenizing below and is stopped in finally before the
		// assertions run.
		server.start();
		List<String> tokens = new ArrayList<String>();
		try {
			// Each token is recorded as its type, a space, and its term, which is the form the
			// assertions match.
			TokenStream stream = new DelegatingAnalyzer().tokenStream("_content", new StringReader(line)); //$NON-NLS-1$
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			TypeAttribute type = stream.addAttribute(TypeAttribute.class);
			while (stream.incrementToken()) {
				tokens.add(type.type() + ' ' + term);
			}
		} finally {
			server.stop();
		}
		assertTrue(tokens.toString(), tokens.contains("<com.ibm.team.fulltext.jdt.METHOD_REFERENCE> com.acme.Foo.bar")); //$NON-NLS-1$
		assertTrue(tokens.toString(), tokens.contains("<com.ibm.team.fulltext.jdt.IDENTIFIER_PART> bar")); //$NON-NLS-1$
		// Indexing the same line after the server has stopped must still make the frame's method
		// name searchable.
		IInformationArtifact trace = index(TYPE + ".trace", null, line, null, null); //$NON-NLS-1$
		FulltextTestUtils.assertContains(find("bar", null), trace, true); //$NON-NLS-1$
	}

	@Test
	public void duplicateRelatedAndDelete() throws Exception {
		String type = TYPE + ".related"; //$NON-NLS-1$
		IInformationArtifact first = index(type, "crash in quarkle renderer", "the quarkle renderer fails when flimbing", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		IInformationArtifact second = index(type, "quarkle renderer crash", "flimbing makes the quarkle renderer fail", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		IInformationArtifact other = index(type, "unrelated wobble", "wobbly gizmo", null, null); //$NON-NLS-1$ //$NON-NLS-2$

		// The title wording of first is close to the query and other shares no words with it, so
		// first must be among the duplicates and other must not.
		List<IScoredResult> duplicates = IQueryManager.INSTANCE.findDuplicate(null, null, "quarkle renderer crash", null, null, type, new String[] { type }); //$NON-NLS-1$
		FulltextTestUtils.assertContains(duplicates, first, true);
		FulltextTestUtils.assertContainsNot(duplicates, other);
		// Looked up by first's URI; the result must be only second, so first itself is left out.
		List<IScoredResult> related = IQueryManager.INSTANCE.findRelatedByReference(null, first.getId().getURI().toString(), type);
		FulltextTestUtils.assertOnlyContainsAll(related, new IInformationArtifact[] { second });

		// After the delete, a plain search for the shared word returns only second.
		IndexManagerImpl.getInstance().delete(Collections.singletonList(first), NO_PERMISSION_CHECK, null);
		FulltextTestUtils.assertOnlyContainsAll(find("quarkle", type), new IInformationArtifact[] { second }); //$NON-NLS-1$
	}

	/**
	 * Turns read permission off, reports the user as in every context, and has no public or user
	 * contexts; it is passed to the index manager's delete calls.
	 */
	private static final IContextManagerService NO_PERMISSION_CHECK = new IContextManagerService() {
		public boolean isReadPermissionEnabled() {
			return false;
		}

		public boolean isUserInContext(UUID context) {
			return true;
		}

		public UUID[] getPublicContexts() {
			return new UUID[0];
		}

		public UUID[] getAllUserContexts() {
			return new UUID[0];
		}
	};

	/**
	 * Last indexed times are kept over a restart and backed up with each index's snapshot; an index
	 * used and not shut down is taken as possibly corrupt.
	 */
	@Test
	public void restartBackupAndMarker() throws Exception {
		String type = TYPE + ".backup"; //$NON-NLS-1$
		IInformationArtifact artifact = index(type, "snorkel", null, null, null); //$NON-NLS-1$
		IndexManagerImpl manager = IndexManagerImpl.getInstance();
		// Must be positive after indexing; a clean shutdown and startup must keep the same value
		// and leave the index readable.
		long indexed = manager.getLastIndexedTimestamp(type);
		assertTrue(indexed > 0);
		manager.shutdown();
		manager.startup();
		assertFalse(manager.corruptedIndexes());
		assertEquals(indexed, manager.getLastIndexedTimestamp(type));
		FulltextTestUtils.assertContains(fgClient.find("snorkel", null, null, null, false, null), artifact, true); //$NON-NLS-1$

		// Backup name "b1" is used for the size, the zip and clearBackup alike.
		long size = manager.getBackupIndexSize("b1"); //$NON-NLS-1$
		assertTrue(size > 0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Writes the index into the in-memory zip, passing an empty map; clearBackup runs once the
		// zip is closed.
		manager.backup(zip, "b1", new HashMap<String, Long>()); //$NON-NLS-1$
		zip.close();
		manager.clearBackup("b1"); //$NON-NLS-1$
		List<String> entries = new ArrayList<String>();
		Map<?, ?> times = null;
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			entries.add(entry.getName());
			if (entry.getName().equals("lastindextimes")) { //$NON-NLS-1$
				// ObjectInputStream reads the serialized map straight from the zip stream
				// positioned at that entry.
				times = (Map<?, ?>) new ObjectInputStream(in).readObject();
			}
		}
		assertEquals(Long.valueOf(indexed), times.get(type));
		// The index files are stored in the zip under a folder named after the type.
		assertTrue(entries.toString(), entries.stream().anyMatch(name -> name.startsWith(type + "/segments"))); //$NON-NLS-1$

		manager.startup();
		// The marker file sits in the index location of the full-text index name; a second startup
		// without a shutdown leaves it there.
		assertTrue(new File(IndexConfig.getIndexLocation(null, manager.getFullTextIndexName(), false), "jfs-shutdown-sync.lock").exists()); //$NON-NLS-1$
		assertTrue(manager.corruptedIndexes());
	}

	@Test
	public void artifactWithoutIdIsRefused() throws Exception {
		// An artifact with a null id must be refused by index with the AssertionFailedException
		// message below; fail() throws an AssertionError, which the catch does not take.
		InformationArtifactAdapter artifact = new InformationArtifactAdapter(null);
		try {
			fgClient.index(Collections.<IInformationArtifact> singletonList(artifact), null);
			fail();
		} catch (AssertionFailedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("The id of an artifact must not be null")); //$NON-NLS-1$
		}
	}
}
