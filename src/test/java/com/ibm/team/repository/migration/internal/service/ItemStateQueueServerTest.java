/*
 * Runs against a server started for each test, saves party details with chosen modified times and
 * state ids, and drains item state queues over that one type inside a transaction. A queue is
 * built from a type list, a start time, an optional state id to resume after, and a flag that
 * leaves the last day out. Each drain peeks with the transaction's mediator and pops until peek
 * answers null. The tests check the ordering, resuming and resetting after a given state, the
 * last-day cut, which entry is an item's current state, and an empty queue.
 */
package com.ibm.team.repository.migration.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.tests.PartyDetails;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item states of the tests' party details, saved on the server's database, paged out by the
 * queue in modified order and state id within one modified time.
 */
public class ItemStateQueueServerTest {

	/**
	 * The property name is the queue class's full name with ".batchSize" appended.
	 */
	private static final String BATCH_SIZE_PROPERTY = ItemStateQueue.class.getName() + ".batchSize"; //$NON-NLS-1$
	/**
	 * The item type is looked up by the name of the tests' party details class within its
	 * namespace.
	 */
	private static final IItemType PARTY_DETAILS = IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getPartyDetails().getName(), TestsPackage.eNS_URI);
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Value of the batch-size property before this class ran, or null if it was unset, so the
	 * property can be restored afterwards.
	 */
	private static String previousBatchSize;

	/**
	 * Each test instance has its own fixture, started before and stopped after every test.
	 */
	private final ServerFixture server = new ServerFixture();

	/**
	 * The queue reads its batch size once, when its class loads: it is set before the first queue.
	 */
	@BeforeClass
	public static void setBatchSize() {
		// System.setProperty returns the previous value, which is kept for the restore.
		previousBatchSize = System.setProperty(BATCH_SIZE_PROPERTY, "10"); //$NON-NLS-1$
	}

	@AfterClass
	public static void restoreBatchSize() {
		// A property that was unset before is removed again, rather than being left at "10".
		if (previousBatchSize == null) {
			System.clearProperty(BATCH_SIZE_PROPERTY);
		} else {
			System.setProperty(BATCH_SIZE_PROPERTY, previousBatchSize);
		}
	}

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static List<Integer> partyDetailsType() {
		// The queue takes database ids of item types; a one-element list limits it to party
		// details.
		return Collections.singletonList(ItemTypesToDBIDs.INSTANCE.getDBID(PARTY_DETAILS));
	}

	/**
	 * Saves new party details, written at once with the given modified time and state id.
	 */
	private static UUID save(long modified, UUID stateId) throws TeamRepositoryException {
		// The unlocked service keeps the requested modified time and state id. With a null state
		// id the returned id is whichever one the save produced.
		PartyDetails item = (PartyDetails) PARTY_DETAILS.createItem();
		item.setContextId(IContext.PUBLIC);
		item.setRequestedModified(new Timestamp(modified));
		item.setRequestedStateId(stateId);
		return ServerFixture.service(IUnlockedRepositoryItemService.class).saveItem(item).getStateId();
	}

	/**
	 * Pops every state the queue still gives, in one transaction.
	 */
	private static List<ItemStateQueueEntry> drain(final ItemStateQueue queue) throws TeamRepositoryException {
		// peek takes the transaction's mediator and pop takes none, so every pop is preceded by a
		// peek in the same transaction; a null peek ends the loop, and SQL errors are rethrown as
		// repository exceptions.
		return ServerFixture.service(IInternalPrimitiveTransactionService.class).runInTransaction(true, new IRepositoryRunnable<List<ItemStateQueueEntry>>() {
			public List<ItemStateQueueEntry> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				List<ItemStateQueueEntry> popped = new ArrayList<ItemStateQueueEntry>();
				try {
					while (queue.peek((IRdbRepositoryDataMediator) txMediator) != null) {
						popped.add(queue.pop());
					}
				} catch (SQLException e) {
					throw new TeamRepositoryException(e);
				}
				return popped;
			}
		});
	}

	private static List<UUID> stateIds(List<ItemStateQueueEntry> entries) {
		List<UUID> ids = new ArrayList<UUID>();
		for (ItemStateQueueEntry entry : entries) {
			// Entries are compared by the state id of their handle alone.
			ids.add(entry.handle.getStateId());
		}
		return ids;
	}

	/**
	 * A queue made from a popped state, and one reset to a state of the last modified time, give
	 * only the states after it: later times, and larger state ids within its time.
	 */
	@Test
	public void queueResumedAfterAPoppedStateGivesOnlyTheStatesAfterIt() throws Exception {
		// The saved states sit one to four seconds after a base ten days back, well before now.
		long base = System.currentTimeMillis() - 10 * DAY;
		// Dropping the first two characters of a fresh UUID value gives a shared tail; prefixing
		// "_b", "_A" or "_C" then makes three state ids that differ only in their second
		// character.
		String end = UUID.generate().getUuidValue().substring(2);
		String lastEnd = UUID.generate().getUuidValue().substring(2);
		UUID first = save(base + 1000, null);
		UUID b = save(base + 2000, UUID.valueOf("_b" + end)); //$NON-NLS-1$
		UUID a = save(base + 2000, UUID.valueOf("_A" + end)); //$NON-NLS-1$
		UUID c = save(base + 2000, UUID.valueOf("_C" + end)); //$NON-NLS-1$
		UUID later = save(base + 3000, null);
		UUID lastB = save(base + 4000, UUID.valueOf("_b" + lastEnd)); //$NON-NLS-1$
		UUID lastA = save(base + 4000, UUID.valueOf("_A" + lastEnd)); //$NON-NLS-1$

		List<ItemStateQueueEntry> all = drain(new ItemStateQueue(partyDetailsType(), new Date(base), null, false));
		// Within base+2000 the order is a, c, b: 'A' (65) and 'C' (67) sort before 'b' (98), so
		// state ids compare case-sensitively by character code. The same holds for lastA before
		// lastB at base+4000.
		assertEquals(Arrays.asList(first, a, c, b, later, lastA, lastB), stateIds(all));

		// all.get(2) is c, so a queue resumed from c's time and state id skips a and c and starts
		// at b.
		ItemStateQueueEntry popped = all.get(2);
		assertEquals(Arrays.asList(b, later, lastA, lastB), stateIds(drain(new ItemStateQueue(partyDetailsType(), popped.modified, popped.handle.getStateId(), false))));

		// A drained queue reset to lastA's time (base+4000) and state id gives only lastB, the one
		// larger state id at that time.
		ItemStateQueue queue = new ItemStateQueue(partyDetailsType(), new Date(base), null, false);
		drain(queue);
		queue.reset(all.get(5).modified, lastA);
		assertEquals(Arrays.asList(lastB), stateIds(drain(queue)));
	}

	@Test
	public void queueLeavingADayOutGivesNoStateOfTheLastDay() throws Exception {
		// old is two days back and recent half a day back: with the flag true only old comes out,
		// with it false both do.
		long now = System.currentTimeMillis();
		UUID old = save(now - 2 * DAY, null);
		UUID recent = save(now - DAY / 2, null);

		assertEquals(Arrays.asList(old), stateIds(drain(new ItemStateQueue(partyDetailsType(), new Date(now - 3 * DAY), null, true))));
		assertEquals(Arrays.asList(old, recent), stateIds(drain(new ItemStateQueue(partyDetailsType(), new Date(now - 3 * DAY), null, false))));
	}

	@Test
	public void entryOfAnAuditableItemIsCurrentForItsCurrentStateOnly() throws Exception {
		// Saving the item and then its working copy gives two states of one item, and only the
		// second is current.
		IRepositoryItemService items = ServerFixture.service(IRepositoryItemService.class);
		PartyDetails item = (PartyDetails) PARTY_DETAILS.createItem();
		item.setContextId(IContext.PUBLIC);
		IItem earlier = items.saveItem(item);
		IItem current = items.saveItem(earlier.getWorkingCopy());

		// Starting at time 0 takes in every saved state.
		List<ItemStateQueueEntry> entries = drain(new ItemStateQueue(partyDetailsType(), new Date(0), null, false));
		assertEquals(2, entries.size());
		for (ItemStateQueueEntry entry : entries) {
			// isCurrentItemState is true for exactly the entry whose state id is the current one,
			// and false for the other.
			assertEquals(entry.handle.getStateId().equals(current.getStateId()), entry.isCurrentItemState);
		}
		assertTrue(stateIds(entries).contains(earlier.getStateId()));
		assertFalse(earlier.getStateId().equals(current.getStateId()));
	}

	/**
	 * The first peek of a queue over a type with no states answers null.
	 */
	@Test
	public void queueOverATypeWithNoStatesIsEmpty() throws Exception {
		// A start time of 0 excludes nothing, so the empty result comes from there being no states
		// of the type at all.
		assertTrue(drain(new ItemStateQueue(partyDetailsType(), new Date(0), null, false)).isEmpty());
	}
}
