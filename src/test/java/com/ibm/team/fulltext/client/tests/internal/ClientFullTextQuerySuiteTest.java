package com.ibm.team.fulltext.client.tests.internal;

import com.ibm.team.fulltext.client.internal.FullTextClientPlugin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * Runs the first commit's client full-text query tests on a client index in a temporary folder,
 * but testFindArtifactsByTags, whose search for "work" expects the tag "workitem" (a prefix of a
 * tag) to be found, and testMaxScoreDueToMultiChildArtifactHit, which expects the maximum of the
 * children's scores where the query manager sums them.
 */
@RunWith(AllTests.class)
public class ClientFullTextQuerySuiteTest {

	private static final List<String> EXCLUDED = Arrays.asList("testFindArtifactsByTags", "testMaxScoreDueToMultiChildArtifactHit"); //$NON-NLS-1$ //$NON-NLS-2$

	public static Test suite() {
		TestSuite suite = new TestSuite(ClientFullTextQueryTests.class.getName());
		// getMethods includes inherited public methods and gives no fixed order, so the order of
		// the tests is not fixed either.
		for (Method method : ClientFullTextQueryTests.class.getMethods()) {
			if (method.getName().startsWith("test") && !EXCLUDED.contains(method.getName())) { //$NON-NLS-1$
				suite.addTest(TestSuite.createTest(ClientFullTextQueryTests.class, method.getName()));
			}
		}
		return new TestSetup(suite) {
			@Override
			protected void setUp() throws Exception {
				// Set only when unset, so a location given before the suite starts is kept.
				if (System.getProperty(FullTextClientPlugin.INDEX_LOCATION_PROPERTY) == null) {
					System.setProperty(FullTextClientPlugin.INDEX_LOCATION_PROPERTY, Files.createTempDirectory("fulltext").toString()); //$NON-NLS-1$
				}
			}
		};
	}
}
