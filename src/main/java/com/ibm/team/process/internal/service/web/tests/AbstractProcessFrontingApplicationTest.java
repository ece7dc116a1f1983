/*
 * Base for tests of process items owned by fronting applications, the friends listed in the
 * server's friends configuration. setUp wraps the first friend, and also the second when a
 * subclass overrides needSecondFriend to return true, and it fails the test if the list is too
 * short. setupProjectArea runs as the administrator and saves a process definition and a project
 * area owned by the friend's id. It records their URLs in the first or second pair of fields,
 * depending on which friend was given. tearDown deletes each recorded area, then each recorded
 * definition, taking the UUID from the last URL segment.
 */
package com.ibm.team.process.internal.service.web.tests;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.List;

/**
 * The base of the tests of process items that fronting applications (friends of this server)
 * own: each test gets the first friend (and, if it needs one, the second) of the friends file, and
 * makes for a friend a process template and a project area owned by it, whose URLs it records and
 * deletes afterwards.
 */
public abstract class AbstractProcessFrontingApplicationTest extends AbstractRemoteServiceTestCase {

	/**
	 * A fronting application.
	 */
	public static class FriendObject {
		public final IFriend fFriend;

		public FriendObject(IFriend friend) {
			fFriend = friend;
		}
	}

	/**
	 * Gives the tests the services of the server under test.
	 */
	public class TestHostService {
		/**
		 * Delegates to the test case's own getService, so code given this object reaches the same
		 * server services.
		 */
		public Object getServiceToTest(Class<?> serviceInterface) {
			return getService(serviceInterface);
		}
	}

	/**
	 * The URL fields stay null until setupProjectArea fills them, and tearDown skips null ones, so
	 * a test that never creates a second area deletes nothing for it.
	 */
	protected FriendObject fDefaultFriendObject;
	protected FriendObject fSecondFriendObject;
	protected String fProjectAreaUrl;
	protected String fProjectAreaUrl2;
	protected String fDefinitionUrl;
	protected String fDefinitionUrl2;

	public AbstractProcessFrontingApplicationTest(String name) {
		super(name);
	}

	/**
	 * @return whether the test needs a second fronting application
	 */
	protected boolean needSecondFriend() {
		return false;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		List<IFriend> friends = FriendsConfig.getFriendsConfig().getFriends();
		// With needSecondFriend true and only one friend configured, 1 < 2 holds and the test
		// fails with "The test needs 2 fronting applications as friends".
		if (friends.size() < (needSecondFriend() ? 2 : 1)) {
			fail("The test needs " + (needSecondFriend() ? 2 : 1) + " fronting applications as friends"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		fDefaultFriendObject = new FriendObject(friends.get(0));
		// fSecondFriendObject stays null unless a second friend is needed.
		if (needSecondFriend()) {
			fSecondFriendObject = new FriendObject(friends.get(1));
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// Project areas are deleted before definitions; the UUID is the text after the last '/',
		// so ".../project-areas/U" yields U.
		for (String url : new String[] { fProjectAreaUrl, fProjectAreaUrl2 }) {
			if (url != null) {
				delete(IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(url.substring(url.lastIndexOf('/') + 1)), null));
			}
		}
		for (String url : new String[] { fDefinitionUrl, fDefinitionUrl2 }) {
			if (url != null) {
				delete(IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(url.substring(url.lastIndexOf('/') + 1)), null));
			}
		}
		super.tearDown();
	}

	private void delete(final com.ibm.team.repository.common.IItemHandle handle) throws TeamRepositoryException {
		// Each deletion runs through runAsAdmin, as the administrator, regardless of the test's
		// own user.
		TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				return getProcessService().deleteProcessItem((com.ibm.team.process.common.IProcessItemHandle) handle, true);
			}
		});
	}

	protected IProcessService getProcessService() {
		return (IProcessService) getService(IProcessService.class);
	}

	protected IRepositoryItemService getRepoItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	protected TestHostService getTestHostService() {
		return new TestHostService();
	}

	protected String getTestName() {
		return getName();
	}

	/**
	 * Makes, as the administrator, a process template and a project area on it owned by the
	 * friend, and records their URLs.
	 */
	protected void setupProjectArea(final String projectName, final FriendObject friend) throws Exception {
		TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				IProcessDefinition definition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
				definition.setName(projectName);
				definition.setProcessId(projectName + ".process"); //$NON-NLS-1$
				definition.setOwningApplicationKey(friend.fFriend.getId());
				// The saved copy replaces the local definition, so the area points at the stored
				// definition and its item id is the one put into the definition URL.
				definition = (IProcessDefinition) getProcessService().saveProcessItem(definition).getClientItems()[0];
				IProjectArea area = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
				area.setName(projectName);
				area.setOwningApplicationKey(friend.fFriend.getId());
				area.setProcessDefinition(definition);
				// Saving returns the stored area as the first client item, and its handle is what
				// the area URL is computed from.
				IItem[] saved = getProcessService().saveProcessItems(new IProcessItem[] { area }).getClientItems();
				String areaUrl = getProcessService().getURIForProcessArea((IProjectAreaHandle) saved[0]);
				// The definition URL comes from the area URL: every "project-areas" becomes
				// "process-definitions", then the last segment is swapped for the definition's
				// UUID, so ".../project-areas/A" becomes ".../process-definitions/D".
				String definitionUrl = areaUrl.replace("project-areas", "process-definitions"); //$NON-NLS-1$ //$NON-NLS-2$
				definitionUrl = definitionUrl.substring(0, definitionUrl.lastIndexOf('/') + 1) + definition.getItemId().getUuidValue();
				// This compares object identity, so any friend object other than
				// fDefaultFriendObject fills the second pair of URL fields.
				if (friend == fDefaultFriendObject) {
					fProjectAreaUrl = areaUrl;
					fDefinitionUrl = definitionUrl;
				} else {
					fProjectAreaUrl2 = areaUrl;
					fDefinitionUrl2 = definitionUrl;
				}
				return null;
			}
		});
	}

	protected IProjectArea forceGetProjectArea(IProjectAreaHandle handle) throws TeamRepositoryException {
		// Fetches the full item with the COMPLETE profile, whatever state a caller's copy of the
		// area is in.
		return (IProjectArea) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}
}
