package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.internal.cache.DistributedTransactionalCacheTests;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * Runs the first commit's distributed transactional cache tests that end quickly, on a started
 * server: caches of several nodes see each other's committed invalidations and replacements, and
 * a transaction keeps its own replaced value over a global invalidation.
 */
@RunWith(AllTests.class)
public class DistributedTransactionalCacheSuiteTest {

	public static Test suite() {
		TestSuite suite = new TestSuite(DistributedTransactionalCacheTests.class.getName());
		// JUnit 3 runs the test method named by this string, so renaming a method in
		// DistributedTransactionalCacheTests fails only at run time.
		suite.addTest(new DistributedTransactionalCacheTests("testInvalidateGlobal")); //$NON-NLS-1$
		suite.addTest(new DistributedTransactionalCacheTests("testInvalidateInTxn")); //$NON-NLS-1$
		suite.addTest(new DistributedTransactionalCacheTests("testReplaceInTxn")); //$NON-NLS-1$
		// Wrapped in ServerSetup, the three tests share one server start instead of one each.
		return new ServerSetup(suite);
	}

	/**
	 * Starts the server once for the suite, and stops it afterwards.
	 */
	public static class ServerSetup extends TestSetup {
		private boolean started;

		public ServerSetup(Test test) {
			super(test);
		}

		@Override
		protected void setUp() throws Exception {
			// tearDown stops the server only when this start returned true.
			started = AbstractRemoteServiceTestCase.startServer();
		}

		@Override
		protected void tearDown() throws Exception {
			if (started) {
				AbstractRemoteServiceTestCase.stopServer();
			}
		}
	}
}
