/*
 * Two status sources over one distributed operation service stand for two nodes. The node that
 * registers a transaction gets back that same status object, while the other node gets a remote
 * status that follows the shared outcome. The tests check when the remote status sees the end of
 * the transaction, and what it answers for a transaction that was never shared.
 */
package com.ibm.team.repository.service.internal.rdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.internal.tests.distributed.TestableDistributedOperationService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TransactionStatus;

import org.junit.Test;

/**
 * How one node sees the transactions of another through the shared statuses.
 */
public class DistributedTransactionStatusSourceTest {

	@Test
	public void otherNodeSeesTheOutcomeOnceTheTransactionEnds() throws Exception {
		IDistributedOperationService service = TestableDistributedOperationService.createInstance();
		DistributedTransactionStatusSource node1 = new DistributedTransactionStatusSource(service);
		DistributedTransactionStatusSource node2 = new DistributedTransactionStatusSource(service);
		TransactionStatus txn = new TransactionStatus();
		node1.registerDistributedStatus(txn);

		assertSame(txn, node1.getStatus(txn.getId()));
		ITransactionStatus remote = node2.getStatus(txn.getId());
		assertTrue(remote.isRemote());
		assertFalse(remote.isDone());
		txn.txnDone(false);
		// isDone(false) answers from what the remote status last read, so it still says not done.
		// isDone(true) reads the shared state again and sees the rollback, after which get() gives
		// FALSE.
		assertFalse("not refreshed", remote.isDone(false));
		assertTrue(remote.isDone(true));
		assertEquals(Boolean.FALSE, remote.get());
		assertSame("the same remote status while it is used", remote, node2.getStatus(txn.getId()));
	}

	@Test
	public void statusNoLongerSharedHasAnUnknownOutcome() throws Exception {
		IDistributedOperationService service = TestableDistributedOperationService.createInstance();
		// No node registered this id, so the remote status counts as done with a null outcome.
		ITransactionStatus remote = new DistributedTransactionStatusSource(service).getStatus(new TransactionStatus().getId());
		assertTrue(remote.isDone());
		assertNull(remote.get());
	}
}
