package com.ibm.team.fulltext.service.tests.util;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;

import java.util.List;

/**
 * Makes test artifacts for the server's full-text tests, each with an id no other has, and checks
 * search results for them, as the client's test utilities do.
 */
public final class FulltextTestUtils {

	/**
	 * Ids are handed out above 1000, so the first artifact made gets 1001.
	 */
	private static int fgIdCounter = 1000;

	private FulltextTestUtils() {
	}

	/**
	 * @return the id the last artifact made got
	 */
	public static synchronized int getIdCounter() {
		// Only createArtifact without an id advances the counter; an explicit id is used as given
		// and does not move it.
		return fgIdCounter;
	}

	/**
	 * @return a new id
	 */
	public static synchronized int incIdCounter() {
		// Synchronized so that concurrent tests never get the same id.
		return ++fgIdCounter;
	}

	public static IInformationArtifact createArtifact(String type, String name, String content, String meta, String tags, URIReference container) {
		return createArtifact(incIdCounter(), type, name, content, meta, tags, container);
	}

	public static IInformationArtifact createArtifact(int id, String type, String name, String content, String meta, String tags, URIReference container) {
		// Delegates to the client's test utilities, so both test suites make and check artifacts
		// the same way.
		return com.ibm.team.fulltext.client.tests.util.FulltextTestUtils.createArtifact(id, type, name, content, meta, tags, container);
	}

	public static void assertContains(List<IScoredResult> result, IInformationArtifact artifact, boolean once) {
		com.ibm.team.fulltext.client.tests.util.FulltextTestUtils.assertContains(result, artifact, once);
	}

	public static void assertContainsNot(List<IScoredResult> result, IInformationArtifact artifact) {
		com.ibm.team.fulltext.client.tests.util.FulltextTestUtils.assertContainsNot(result, artifact);
	}

	public static void assertOnlyContainsAll(List<IScoredResult> result, IInformationArtifact[] artifacts) {
		com.ibm.team.fulltext.client.tests.util.FulltextTestUtils.assertOnlyContainsAll(result, artifacts);
	}
}
