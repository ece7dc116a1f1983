/*
 * Exercises an integer transactional cache built on the single-server distributed operation
 * service, with fake transaction statuses that mark each transaction's end. A source map counts
 * its reads, which shows when the cache computes a value. The tests cover computing a value once,
 * an invalidation that only its own transaction sees until commit, a rolled-back replacement that
 * no other transaction ever sees, and the refusal of changes in a transaction that is already
 * done. Each cache gets a name of its own.
 */
package com.ibm.team.repository.service.internal.rdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.service.internal.distributed.DistributedOperationService;
import com.ibm.team.repository.service.tests.internal.cache.FakeTransactionStatus;
import com.ibm.team.repository.service.tests.internal.cache.IntegerTransactionalCache;

import java.util.HashMap;

import org.junit.Test;

/**
 * The transactional cache on the server's own (single-server) distributed operation service.
 */
public class TransactionalCacheTest {

	/** A source that counts how often the cache reads it. */
	@SuppressWarnings("serial")
	static class CountingSource extends HashMap<Integer, Integer> {
		/**
		 * Counts every get the cache makes on the source, misses included, so it equals how often
		 * a value was computed.
		 */
		int reads = 0;

		@Override
		public Integer get(Object key) {
			reads++;
			return super.get(key);
		}
	}

	@Test
	public void computesOnceDropsOnInvalidationAndKeepsTransactionsApart() throws Exception {
		CountingSource source = new CountingSource();
		source.put(1, 1);
		IntegerTransactionalCache cache = new IntegerTransactionalCache(new DistributedOperationService(), "computesOnce");

		FakeTransactionStatus reader = new FakeTransactionStatus();
		assertEquals(Integer.valueOf(1), cache.getComplete(1, source, reader));
		assertEquals(Integer.valueOf(1), cache.getComplete(1, source, reader));
		reader.txnDone(true);
		assertEquals("the value is computed once", 1, source.reads);

		FakeTransactionStatus writer = new FakeTransactionStatus();
		cache.invalidateInTxn(1, writer);
		source.put(1, 2);
		FakeTransactionStatus other = new FakeTransactionStatus();
		// The writer's invalidation makes its own read miss and compute 2 from the source, while
		// the other transaction still gets the cached 1 without a read, so reads goes from 1 to 2.
		assertEquals("the writer computes the value again", Integer.valueOf(2), cache.getComplete(1, source, writer));
		assertEquals("another transaction keeps the cached value", Integer.valueOf(1), cache.getComplete(1, source, other));
		assertEquals(2, source.reads);
		other.txnDone(true);
		writer.txnDone(true);

		FakeTransactionStatus after = new FakeTransactionStatus();
		// Once the writer has committed, a new transaction gets 2 and no longer the 1 cached
		// before the invalidation.
		assertEquals("the committed invalidation drops the value", Integer.valueOf(2), cache.getComplete(1, source, after));
		after.txnDone(true);
	}

	@Test
	public void rolledBackReplacementIsNeverSeenByOthers() throws Exception {
		CountingSource source = new CountingSource();
		source.put(1, 1);
		IntegerTransactionalCache cache = new IntegerTransactionalCache(new DistributedOperationService(), "rolledBack");

		FakeTransactionStatus writer = new FakeTransactionStatus();
		cache.replaceInTxn(1, 7, writer);
		FakeTransactionStatus other = new FakeTransactionStatus();
		assertEquals(Integer.valueOf(7), cache.getIfPresent(1, writer).get());
		// Only the writer sees its 7; the other transaction computes 1 from the source.
		assertEquals(Integer.valueOf(1), cache.getComplete(1, source, other));
		writer.txnDone(false);
		other.txnDone(true);

		// A read with no transaction after the rollback still gets 1, so the 7 never reached the
		// shared cache.
		assertEquals(Integer.valueOf(1), cache.getComplete(1, source, null));
	}

	@Test
	public void changesNeedAnActiveTransaction() throws Exception {
		IntegerTransactionalCache cache = new IntegerTransactionalCache(new DistributedOperationService(), "needsTxn");
		FakeTransactionStatus done = new FakeTransactionStatus();
		done.txnDone(true);
		try {
			cache.replaceInTxn(1, 1, done);
			fail("a done transaction replaced a value");
		} catch (IllegalArgumentException e) {
			// A transaction that is already done is refused with an IllegalArgumentException whose
			// message starts with the text checked here.
			assertTrue(e.getMessage(), e.getMessage().startsWith("The transaction is done"));
		}
	}
}
