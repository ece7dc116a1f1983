package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.migration.tests.ItemStateQueueTest;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * Runs the first commit's item state queue test on a started server: 13 states, 5 of them sharing
 * one modified time, come out of a queue with a batch size of 10 all once, the last created last.
 */
@RunWith(AllTests.class)
public class ItemStateQueueSuiteTest {

	/**
	 * AllTests asks this public static method for the JUnit 3 suite, so the state queue test runs
	 * under the JUnit 4 runner.
	 */
	public static Test suite() {
		return new TestSuite(ItemStateQueueTest.class);
	}
}
