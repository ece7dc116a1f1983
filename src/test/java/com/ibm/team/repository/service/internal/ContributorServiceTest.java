/*
 * Checks IContributorService against a server started before each test and stopped after it. The
 * tests check the ADMIN and GUEST contributors the server made on its first start, lookups by user
 * id and by identity, and the refusal of a second contributor with a user id already in use. The
 * last test saves enough users to push a contributor record past a first page of 512 and then
 * finds that record.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.query.BaseContributorRecordQueryModel.ContributorRecordQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Contributors saved and found by their user ids; the first start made ADMIN and GUEST.
 */
public class ContributorServiceTest {

	private final ServerFixture server = new ServerFixture();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Each call looks the service up through ServerFixture.
	 */
	private static IContributorService contributors() {
		return ServerFixture.service(IContributorService.class);
	}

	/**
	 * A bare contributor whose name is its user id; it has no email address and no registry user.
	 */
	private static IContributor newContributor(String userId) {
		IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
		contributor.setUserId(userId);
		contributor.setName(userId);
		return contributor;
	}

	@Test
	public void theFirstStartMadeTheAdministratorAndTheGuest() throws Exception {
		// The ADMIN contributor and its record carry fixed, known UUIDs.
		assertEquals(Contributor.ADMIN_UUID, contributors().fetchContributorByUserId("ADMIN").getItemId());
		assertEquals(ContributorRecord.ADMIN_UUID, contributors().fetchContributorRecordByUserId("ADMIN").getItemId());
		assertNotNull(contributors().fetchContributorRecordByUserId("GUEST"));
		// An unknown user id gives null rather than an exception.
		assertNull(contributors().fetchContributorByUserId("nobody"));
	}

	@Test
	public void aSavedContributorIsFoundByItsUserIdWhichNoOtherMayTake() throws Exception {
		IContributor bob = contributors().saveContributor(newContributor("bob"));
		// Saving also gives the contributor a details item.
		assertNotNull(bob.getDetails());
		IContributorHandle found = contributors().fetchContributorByUserId("bob");
		assertEquals(bob.getItemId(), found.getItemId());
		assertNotNull(contributors().fetchContributorRecordByUserId("bob"));

		try {
			// A second contributor with a user id already in use is refused with
			// StaleDataException.
			contributors().saveContributor(newContributor("bob"));
			fail("saved a second bob");
		} catch (StaleDataException e) {
			// expected
		}
	}

	/**
	 * Past the first page of 512 records: with ADMIN and GUEST, 513 users have records, and the
	 * user whose record the repository lists last is found by user id and by identity.
	 */
	@Test
	public void theRecordOfAUserPastTheFirstPageIsFound() throws Exception {
		// 511 new users plus ADMIN and GUEST make 513 records, one more than a page of 512.
		for (int i = 0; i < 511; i++) {
			contributors().saveContributor(newContributor("u" + i));
		}
		IRepositoryItemService items = ServerFixture.service(IRepositoryItemService.class);
		IItemHandle[] records = ServerFixture.service(IServerQueryService.class).queryItems(IItemQuery.FACTORY.newInstance(ContributorRecordQueryModel.ROOT)).toHandleArray();
		assertEquals(513, records.length);
		// records[512] is the 513th record, the first one past the page of 512.
		IContributorRecord last = (IContributorRecord) items.fetchItem(records[512], IRepositoryItemService.COMPLETE);
		// The identity's id is the contributor's item id, which is how the user id is found.
		IContributorIdentity identity = (IContributorIdentity) last.getIdentities().get(0);
		IContributor user = (IContributor) items.fetchItem(IContributor.ITEM_TYPE.createItemHandle(identity.getId(), null), null);
		// The user id is the assertion message, so a failure names the user.
		assertNotNull(user.getUserId(), contributors().fetchContributorRecordByUserId(user.getUserId()));
		assertNotNull(user.getUserId(), contributors().fetchContributorRecordByIdentity(identity));
	}
}
