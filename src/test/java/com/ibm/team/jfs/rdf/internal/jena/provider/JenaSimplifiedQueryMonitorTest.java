/*
 * Drives JenaSimplifiedQueryMonitor directly, with its own CounterService and a log that records
 * every message in a list. Each test takes an index monitor under its own id and name and starts
 * an operation for one query and context. It then either attaches a QueryExecution and polls until
 * the operation is cancelled, or sets an execution time, stops the operation and reads the log.
 * The monitor is stopped after each test.
 */
package com.ibm.team.jfs.rdf.internal.jena.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.counters.CounterService;
import com.ibm.team.repository.service.internal.counters.IntegralRangeCounterImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.After;
import org.junit.Test;

/**
 * The query monitor: it aborts the queries of an index while aborts are enabled and a query past
 * its own timeout, and logs the time a query took.
 */
public class JenaSimplifiedQueryMonitorTest {

	private final List<String> messages = new ArrayList<String>();
	/**
	 * Overriding log captures messages instead of printing them; SimpleLog passes on only messages
	 * at enabled levels, which is why the debug test raises the level first.
	 */
	private final SimpleLog log = new SimpleLog("monitor") {
		private static final long serialVersionUID = 1L;

		@Override
		protected void log(int type, Object message, Throwable t) {
			messages.add(String.valueOf(message));
		}
	};
	private final CounterService counters = new CounterService();
	private final JenaSimplifiedQueryMonitor monitor = new JenaSimplifiedQueryMonitor(counters, log, -1, -1);
	private final Query query = QueryFactory.create("SELECT * WHERE {?s ?p ?o}");

	@After
	public void stop() {
		monitor.stop();
	}

	/**
	 * Polls up to 300 times at 10 ms, about 3 seconds, and returns without failing; the assertions
	 * after it report a miss.
	 */
	private static void waitFor(IQueryOperation operation) throws InterruptedException {
		for (int i = 0; i < 300 && !operation.isCancelled(); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void enabledAbortsStopTheRunningQueries() throws Exception {
		IJenaIndexQueryMonitor index = monitor.getIndexMonitor(7, "aborts");
		QueryContext context = new QueryContext(null, "/jts", -1, null, null, null, "ADMIN", null, null);
		IQueryOperation operation = index.startQueryOperation(UUID.generate(), query, context, null);
		boolean[] told = new boolean[1];
		QueryExecution execution = QueryExecutionFactory.create(query, ModelFactory.createDefaultModel());
		// The callback given with the execution sets told[0] when the abort reaches it; this is
		// checked after the counter.
		operation.setQueryExecution(execution, () -> told[0] = true);
		// Enabling aborts on the index cancels the operation already running under it.
		index.enableAborts();
		waitFor(operation);
		assertTrue(operation.isActiveAborted());
		// The counter is keyed by the name given to getIndexMonitor, "aborts" here.
		IntegralRangeCounterImpl abortTimes = (IntegralRangeCounterImpl) counters.getCounter("Jena RDF Query Statistics 2", "aborts", "Query Abort Time (ms)");
		for (int i = 0; i < 300 && abortTimes.getCount() == 0; i++) {
			// the monitor counts the abort once it is done
			Thread.sleep(10);
		}
		assertEquals(1, abortTimes.getCount());
		assertTrue(told[0]);
		try {
			// Attaching an execution to a cancelled operation must throw.
			operation.setQueryExecution(execution, null);
			fail();
		} catch (RuntimeException e) {
			// a cancelled operation does not start
		}
	}

	@Test
	public void aQueryPastItsTimeoutIsAbortedAndLogged() throws Exception {
		IJenaIndexQueryMonitor index = monitor.getIndexMonitor(8, "timeouts");
		UUID id = UUID.generate();
		// A timeout of 1L in the context makes the operation time out by its user timeout, not the
		// hard one, and the first logged message names the query id.
		IQueryOperation operation = index.startQueryOperation(id, query, new QueryContext(null, "/jts", -1, null, null, null, "ADMIN", 1L, null), null);
		operation.setQueryExecution(QueryExecutionFactory.create(query, ModelFactory.createDefaultModel()), null);
		waitFor(operation);
		assertTrue(operation.isUserTimedOut());
		assertFalse(operation.isHardTimedOut());
		assertTrue(messages.toString(), messages.get(0).contains(id.getUuidValue()));
	}

	@Test
	public void theDebugMessageTellsTheTimeTheQueryTook() {
		log.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
		IJenaIndexQueryMonitor index = monitor.getIndexMonitor(9, "debug");
		UUID id = UUID.generate();
		IQueryOperation operation = index.startQueryOperation(id, query, new QueryContext(null, "/jts", -1, null, null, null, "ADMIN", null, null), null);
		// 1234 ms of execution time is logged as "1.234 seconds".
		operation.setActualExecutionTime(1234);
		index.stopQueryOperation(id, 3);
		assertTrue(messages.toString(), messages.get(0).contains("finished in 1.234 seconds"));
	}
}
