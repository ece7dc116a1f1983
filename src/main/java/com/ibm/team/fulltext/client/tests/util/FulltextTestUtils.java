/*
 * Test helpers that build artifacts whose id is a URI made of their number, index them one at a
 * time through a client full text, and check a search result by counting the entries whose result
 * equals an artifact's id.
 */
package com.ibm.team.fulltext.client.tests.util;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.client.IClientFullText;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

/**
 * Makes test artifacts, indexes them, and checks search results for them.
 */
public final class FulltextTestUtils {

	private FulltextTestUtils() {
	}

	public static IInformationArtifact createArtifact(int id, String type, String name, String content, String meta, String tags, URIReference container) {
		// Same as the full form, with no language set.
		return createArtifact(id, type, name, content, meta, tags, container, null);
	}

	/**
	 * @return an artifact whose URI is the id
	 */
	public static IInformationArtifact createArtifact(int id, String type, String name, String content, String meta, String tags, URIReference container, String language) {
		// The id 42 becomes the relative URI "42"; the name fills both name slots of the
		// reference.
		InformationArtifactAdapter artifact = new InformationArtifactAdapter(new URIReference(name, name, type, URI.create(Integer.toString(id))));
		artifact.setName(name);
		artifact.setContent(content);
		artifact.setMeta(meta);
		artifact.setTags(tags);
		artifact.setContainerId(container);
		artifact.setLanguage(language);
		return artifact;
	}

	public static void index(IClientFullText client, IInformationArtifact artifact) throws Exception {
		// Indexes a one-element list with no progress monitor.
		client.index(Collections.singletonList(artifact), null);
	}

	/**
	 * @param once whether the artifact must be found exactly once
	 */
	public static void assertContains(List<IScoredResult> result, IInformationArtifact artifact, boolean once) {
		int count = count(result, artifact);
		Assert.assertTrue(artifact.getId() + " not found in " + result, count > 0); //$NON-NLS-1$
		// With once false, any count above zero passes.
		Assert.assertTrue(artifact.getId() + " found more than once", !once || count == 1); //$NON-NLS-1$
	}

	public static void assertContainsNot(List<IScoredResult> result, IInformationArtifact artifact) {
		Assert.assertEquals(artifact.getId() + " found", 0, count(result, artifact)); //$NON-NLS-1$
	}

	/**
	 * Asserts that the result holds the artifacts, each once, and nothing else.
	 */
	public static void assertOnlyContainsAll(List<IScoredResult> result, IInformationArtifact[] artifacts) {
		for (IInformationArtifact artifact : artifacts) {
			assertContains(result, artifact, true);
		}
		// Each artifact found exactly once plus an equal size leaves room for nothing else: two
		// artifacts and three results fail here, and so does an artifact listed twice in the
		// array, as its one result is set against two entries.
		Assert.assertEquals("Results " + result, artifacts.length, result.size()); //$NON-NLS-1$
	}

	/**
	 * Counts rather than just finds, so a result holding an artifact twice can be told apart from
	 * a single hit.
	 */
	private static int count(List<IScoredResult> result, IInformationArtifact artifact) {
		int count = 0;
		for (IScoredResult scoredResult : result) {
			if (scoredResult.getResult().equals(artifact.getId())) {
				count++;
			}
		}
		return count;
	}
}
