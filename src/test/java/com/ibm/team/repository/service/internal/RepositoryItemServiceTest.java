/*
 * Runs the embedded server through ServerFixture around each test and uses the item service and
 * the primitive transaction service from the registry. The contributor id set in the context is
 * later checked as the saver of a record. The tests cover current and earlier states, stale saves,
 * deletes, and a failing transaction with a nested new one. They also cover lookup in
 * deferred-insert mode, which is switched off again in a finally block so no later test runs with
 * it.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Items saved, fetched and deleted through the item service, in the transactions of the
 * transaction service, on the server's database. The service context names the contributor who
 * saves and deletes.
 */
public class RepositoryItemServiceTest {

	/**
	 * The key that RepositoryServiceProperties uses to switch deferred-insert mode.
	 */
	private static final String DEFERRED_INSERTS_MODE = "com.ibm.team.repository.service.internal.deferredItemInsertsMode";

	private final ServerFixture server = new ServerFixture();
	private final UUID contributorId = UUID.generate();
	private TeamServiceContext previousContext;

	@Before
	public void startServer() throws Exception {
		server.start();
		TeamServiceContext context = new TeamServiceContext(null, null);
		// modifiedBy on a saved item must carry this id.
		context.setContributorUUID(contributorId);
		previousContext = TeamServiceContext.setCurrent(context);
	}

	@After
	public void stopServer() throws Exception {
		TeamServiceContext.setCurrent(previousContext);
		server.stop();
	}

	private static IRepositoryItemService items() {
		// The service is looked up again on every call, so each test gets the one registered by
		// its own server.
		return ServerFixture.service(IRepositoryItemService.class);
	}

	private static IInternalPrimitiveTransactionService transactions() {
		return ServerFixture.service(IInternalPrimitiveTransactionService.class);
	}

	@SuppressWarnings("unchecked")
	private static ContributorRecord withIdentity(ContributorRecord record) {
		ContributorIdentity id = (ContributorIdentity) EcoreUtil.create(RepositoryPackage.eINSTANCE.getContributorIdentity());
		id.eSet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id(), UUID.generate());
		// Adds one identity with a fresh id and returns the same record, so calls can be chained.
		record.getIdentities().add(id);
		return record;
	}

	private static ContributorRecord newRecord() {
		return withIdentity((ContributorRecord) ItemUtil.itemTypeFor(RepositoryPackage.eINSTANCE.getContributorRecord()).createItem());
	}

	/**
	 * Unlike the mediator's fetch, the service's fetch throws ItemNotFoundException for a missing
	 * item instead of returning null.
	 */
	private static void assertNotFound(IItemHandle handle) throws TeamRepositoryException {
		try {
			items().fetchItem(handle, IRepositoryItemService.COMPLETE);
			fail("an item that does not exist was fetched");
		} catch (ItemNotFoundException e) {
			// not found
		}
	}

	@Test
	public void savedItemIsFetchedCompleteWithItsSaverAndItsEarlierStateStays() throws Exception {
		ContributorRecord first = (ContributorRecord) items().saveItem(newRecord());
		// The working copy keeps first's identity and gains one more, which gives the two
		// identities checked below.
		ContributorRecord second = (ContributorRecord) items().saveItem(withIdentity((ContributorRecord) first.getWorkingCopy()));

		IItem current = items().fetchItem(first.getItemHandle(), IRepositoryItemService.COMPLETE);
		assertTrue(EcoreUtil.equals((EObject) second, (EObject) current));
		assertEquals(2, ((ContributorRecord) current).getIdentities().size());
		assertEquals(contributorId, ((ContributorRecord) current).getModifiedBy().getItemId());
		// Fetching by first's state handle still returns the state from before the second save.
		assertTrue(EcoreUtil.equals((EObject) first, (EObject) items().fetchState(first.getStateHandle(), IRepositoryItemService.COMPLETE)));
	}

	@Test
	public void staleSaveIsRefusedAndDeletedOrMissingItemsAreNotFound() throws Exception {
		ContributorRecord first = (ContributorRecord) items().saveItem(newRecord());
		items().saveItem(first.getWorkingCopy());
		try {
			// This working copy starts from first's state, which the save above has already
			// replaced.
			items().saveItem(first.getWorkingCopy());
			fail("a save from a state that is no longer current was accepted");
		} catch (StaleDataException e) {
			// refused
		}

		items().deleteItem(first.getItemHandle());
		assertNotFound(first.getItemHandle());
		// A handle to an item that was never saved is also not found.
		assertNotFound(IContributorRecord.ITEM_TYPE.createItemHandle(UUID.generate(), null));
	}

	@Test
	public void failedTransactionDropsItsSavesButNotThoseOfANewTransactionRunInIt() throws Exception {
		// The array lets the anonymous runnables hand their saved items back to the test.
		final IItem[] saved = new IItem[2];
		try {
			transactions().runInTransaction(false, new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					saved[0] = items().saveItem(newRecord());
					// Inside the outer transaction, its own uncommitted save is already visible.
					assertNotNull(items().fetchItem(saved[0].getItemHandle(), IRepositoryItemService.COMPLETE));
					// The inner save runs in a transaction of its own. The test expects it to stay
					// after the outer work fails.
					saved[1] = transactions().runInNewTransaction(false, new ITransactionRunnable<IItem>() {
						public IItem run() throws TeamRepositoryException {
							return items().saveItem(newRecord());
						}
					});
					throw new TeamRepositoryException("the work fails");
				}
			});
			fail("the failure of the work was not reported");
		} catch (TeamRepositoryException e) {
			assertEquals("the work fails", e.getMessage());
		}
		// The outer save is rolled back along with the failed work, while the inner save is still
		// found with its state id.
		assertNotFound(saved[0].getItemHandle());
		assertEquals(saved[1].getStateId(), items().fetchItem(saved[1].getItemHandle(), IRepositoryItemService.COMPLETE).getStateId());
	}

	/**
	 * Migration turns on deferred-insert mode through the repository properties; a state whose
	 * row went under its deferred-insert key (a '-' for the first character) is then still found.
	 */
	@Test
	public void deferredInsertModeSetInTheRepositoryPropertiesFindsStatesUnderDeferredKeys() throws Exception {
		final IItemHandle state = items().saveItem(newRecord()).getStateHandle();
		transactions().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				String key = state.getStateId().getUuidValue();
				try (PreparedStatement ps = mediator.getTxConnection().prepareStatement("UPDATE REPOSITORY.ITEM_STATES SET KEY_UUID = ? WHERE KEY_UUID = ?")) {
					// The row's key becomes the state id with its first character replaced by '-'.
					// Exactly one row must change.
					ps.setString(1, '-' + key.substring(1));
					ps.setString(2, key);
					assertEquals(1, ps.executeUpdate());
				} catch (SQLException e) {
					throw new TeamRepositoryException(e.getMessage(), e);
				}
				// The cached state is dropped so the fetch below must read the table, where only
				// the changed key now exists.
				mediator.invalidateCachedItem(state);
				return null;
			}
		});

		RepositoryServiceProperties.INSTANCE.setProperty(DEFERRED_INSERTS_MODE, true);
		try {
			// With the mode on, fetching by the original state handle must still find the row
			// under its changed key.
			assertEquals(state.getStateId(), items().fetchState(state, IRepositoryItemService.COMPLETE).getStateId());
		} finally {
			// The mode is turned off again even if the assertion fails.
			RepositoryServiceProperties.INSTANCE.setProperty(DEFERRED_INSERTS_MODE, false);
		}
	}
}
