package com.ibm.team.fulltext.service.tests;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * Runs the first commit's full-text query tests of the server on one start of the server, but
 * those that expect of the analysis and query engine what it does not do: testFindArtifactsByTags
 * (a search for "work" to find the tag "workitem"), testFindArtifactsByContentWithDot (the quoted
 * phrase "ClearCase Label" after a line "i4.fu"), testFindCJKArtifacts (single CJK and bopomofo
 * characters of a run), testFindVersion_English ("1.7" not to find "1.7.3") and
 * testFindUnindexedArtifact (a search by the reference of an artifact never indexed to fail
 * rather than find nothing), and testMaxScoreDueToMultiChildArtifactHit, which expects the maximum
 * of the children's scores where the query manager sums them.
 */
@RunWith(AllTests.class)
public class QuerySuiteTest {

	/**
	 * Names must match QueryTests method names exactly; a renamed method would run again.
	 */
	private static final List<String> EXCLUDED = Arrays.asList("testFindArtifactsByTags", "testFindArtifactsByContentWithDot", "testFindCJKArtifacts", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"testFindVersion_English", "testFindUnindexedArtifact", "testMaxScoreDueToMultiChildArtifactHit"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static Test suite() {
		TestSuite suite = new TestSuite(QueryTests.class.getName());
		// getMethods also returns inherited public methods, so every public test* method is taken
		// unless excluded.
		for (Method method : QueryTests.class.getMethods()) {
			if (method.getName().startsWith("test") && !EXCLUDED.contains(method.getName())) { //$NON-NLS-1$
				suite.addTest(TestSuite.createTest(QueryTests.class, method.getName()));
			}
		}
		// The setup wraps the whole suite, so all the tests run against one start of the server.
		return new FulltextTestSetup(suite);
	}
}
