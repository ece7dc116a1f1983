package com.ibm.team.repository.service.internal.scheduler;

import com.ibm.team.repository.service.internal.rdb.DistributedTransactionalCacheSuiteTest;
import com.ibm.team.repository.service.tests.api.IAsyncTaskTest;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * Runs the first commit's asynchronous task tests on a started server: tasks all run, failing
 * ones do not stop the others, the pool size is bounded and followed by the threads, running
 * tasks can be removed, tasks run in the service context they were added in, and post-transaction
 * tasks run only after a commit.
 */
@RunWith(AllTests.class)
public class AsyncTaskSuiteTest {

	/**
	 * Wraps the JUnit 3 IAsyncTaskTest suite in
	 * DistributedTransactionalCacheSuiteTest.ServerSetup, so it runs under the server setup that
	 * suite uses.
	 */
	public static Test suite() {
		return new DistributedTransactionalCacheSuiteTest.ServerSetup(new TestSuite(IAsyncTaskTest.class));
	}
}
