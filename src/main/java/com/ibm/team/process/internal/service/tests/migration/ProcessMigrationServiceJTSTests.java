/*
 * Server tests for the process migration service: each test sets up a project area, process
 * definition and access group for one or two friend applications and checks which of them
 * finalizeApplicationMigration or finalizeHybridApplicationMigrationOnJTS keeps, changes or
 * removes. customSetupProjectArea runs the inherited project setup, resolves the project area and
 * definition from the inherited URL fields and adds an access group, filling the field set that
 * matches the friend object passed. The fields are shared by setup, assertions and tearDown: a
 * test nulls the fields of items it expects migration to have removed, so tearDown skips deleting
 * them.
 */
package com.ibm.team.process.internal.service.tests.migration;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.internal.common.service.IProcessMigrationService;
import com.ibm.team.process.internal.common.tests.IProcessTestHelperService;
import com.ibm.team.process.internal.service.web.tests.AbstractProcessFrontingApplicationTest;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import org.eclipse.core.runtime.Path;

@Secure
public class ProcessMigrationServiceJTSTests extends AbstractProcessFrontingApplicationTest {

	public ProcessMigrationServiceJTSTests(String name) {
		super(name);
	}

	/**
	 * Items with suffix 1 belong to the default friend and those with suffix 2 to the second
	 * friend; customSetupProjectArea sets them and tests refresh them after migration.
	 */
	private IAccessGroup fAccessGroup1;
	private IAccessGroup fAccessGroup2;
	
	private IProjectArea fProjectArea1;
	private IProjectArea fProjectArea2;
	
	private IProcessDefinition fProcessDefinition1;
	private IProcessDefinition fProcessDefinition2;
	
	public void testFinalizeApplicationMigration() throws Exception {
		// One set of items per friend, so the effect on the default friend's items can be compared
		// with the effect on another application's items.
		customSetupProjectArea(getName() + "_project1", fDefaultFriendObject); //$NON-NLS-1$
		customSetupProjectArea(getName() + "_project2", fSecondFriendObject); //$NON-NLS-1$
		
		IProcessMigrationService processMigrationService = (IProcessMigrationService) getService(IProcessMigrationService.class);
		// Finalizing for the default friend must give its items the sentinel owning key and remove
		// the second friend's items, as the checks below require.
		processMigrationService.finalizeApplicationMigration(fDefaultFriendObject.fFriend.getId());
		
		//the project area has already been upgraded and its owningApplicationKey has been updated to sentinel id.
		fProjectArea1 = forceGetProjectArea(fProjectArea1);
		assertEquals("the owningApplicationKey of this project should be updated to sentinel id after migration", //$NON-NLS-1$
				"JTS-Sentinel-Id", fProjectArea1.getOwningApplicationKey()); //$NON-NLS-1$
		
		//the process definition has been upgraded automatically. 
		fProcessDefinition1 = (IProcessDefinition) getRepoItemService().fetchItem(fProcessDefinition1, null);
		assertEquals("the owningApplicationKey of this process definition should be updated to sentinel id after migration", //$NON-NLS-1$
				"JTS-Sentinel-Id", fProcessDefinition1.getOwningApplicationKey()); //$NON-NLS-1$
		
		//the access group has already been upgraded and its owningApplicationKey has been updated to sentinel id.
		fAccessGroup1 = (IAccessGroup) getRepoItemService().fetchItem(fAccessGroup1, null);
		assertEquals("the owningApplicationKey of this access group should be updated to sentinel id after migration", //$NON-NLS-1$
				"JTS-Sentinel-Id", fAccessGroup1.getOwningApplicationKey()); //$NON-NLS-1$
		
		//after migration, they should be removed. they should not exsit in repository.
		try {
			// fetchItem must throw because the item was removed; reaching fail means it still
			// exists.
			getRepoItemService().fetchItem(fProjectArea2, null);
			fail("this project area should not exsit after migration"); //$NON-NLS-1$
		} catch (Exception e) {
			// Clears the inherited URL field of the project area once its removal is confirmed.
			fProjectAreaUrl2 = null;
		}
		
		try {
			getRepoItemService().fetchItem(fProcessDefinition2, null);
			fail("this process definition should not exsit after migration"); //$NON-NLS-1$
		} catch (Exception e) {
			fDefinitionUrl2 = null;	
		}
		
		try {
			getRepoItemService().fetchItem(fAccessGroup2, null);
			fail("this access group should not exsit after migration"); //$NON-NLS-1$
		} catch (Exception e) {
			// Nulling the field keeps tearDown from deleting an access group that no longer
			// exists.
			fAccessGroup2 = null;	
		}

	}
	
	/**
	 * Tests that, the real owning application of the IRepositoryItem has already been updated to JTS-Sentinel-Id after migration run, 
	 * for example:
	 * the IProjectArea.getOwningApplicationKey() is JTS-Sentinel-Id,
	 * the IProcessDefinition.getOwningApplicationKey() is JTS-Sentinel-Id,
	 * and the IAccessGroup.getOwningApplicationKey() is JTS-Sentinel-Id
	 * Then we should be able to fetchItem() on them.
	 * 
	 * @throws Exception
	 */
	public void testFinalApplicationMigrationReRun1() throws Exception {
		
		// Only the default friend's items are created here; each is given the sentinel owning key
		// before migration runs, so the test checks that a second finalize leaves already migrated
		// items in place.
		customSetupProjectArea(getName() + "_project1", fDefaultFriendObject); //$NON-NLS-1$
		
		fProjectArea1 = (IProjectArea)fProjectArea1.getWorkingCopy();
		fProjectArea1.setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
		// Each item is saved through the unlocked item service, and the returned saved state
		// replaces the field so later fetches use it.
		IUnlockedRepositoryItemService unlockedRepositoryItemService = (IUnlockedRepositoryItemService) getTestHostService().getServiceToTest(IUnlockedRepositoryItemService.class); 
		fProjectArea1 = (IProjectArea) unlockedRepositoryItemService.saveItem(fProjectArea1);
		assertEquals("JTS-Sentinel-Id", fProjectArea1.getOwningApplicationKey()); //$NON-NLS-1$
		
		fProcessDefinition1 = (IProcessDefinition)fProcessDefinition1.getWorkingCopy();
		fProcessDefinition1.setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
		unlockedRepositoryItemService = (IUnlockedRepositoryItemService) getTestHostService().getServiceToTest(IUnlockedRepositoryItemService.class); 
		fProcessDefinition1 = (IProcessDefinition) unlockedRepositoryItemService.saveItem(fProcessDefinition1);
		assertEquals("JTS-Sentinel-Id", fProcessDefinition1.getOwningApplicationKey()); //$NON-NLS-1$
		
		// As in createAccessGroup, the owning key is set through the AccessGroup implementation
		// type.
		fAccessGroup1 = (IAccessGroup)fAccessGroup1.getWorkingCopy();
		((AccessGroup)fAccessGroup1).setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
		unlockedRepositoryItemService = (IUnlockedRepositoryItemService) getTestHostService().getServiceToTest(IUnlockedRepositoryItemService.class); 
		fAccessGroup1 = (IAccessGroup) unlockedRepositoryItemService.saveItem(fAccessGroup1);
		assertEquals("JTS-Sentinel-Id", fAccessGroup1.getOwningApplicationKey()); //$NON-NLS-1$
		
		//finalizeApplicationMigration() again
		IProcessMigrationService processMigrationService = (IProcessMigrationService) getService(IProcessMigrationService.class);
		// Finalize for the same friend again; all three items must still be fetchable and keep the
		// sentinel key afterwards.
		processMigrationService.finalizeApplicationMigration(fDefaultFriendObject.fFriend.getId());

		// A COMPLETE fetch must return the item, so a removed item fails the test here.
		fProjectArea1 = (IProjectArea)getRepoItemService().fetchItem(fProjectArea1, IRepositoryItemService.COMPLETE);
		assertNotNull(fProjectArea1);
		assertEquals("JTS-Sentinel-Id", fProjectArea1.getOwningApplicationKey()); //$NON-NLS-1$
		
		fProcessDefinition1 = (IProcessDefinition)getRepoItemService().fetchItem(fProcessDefinition1, IRepositoryItemService.COMPLETE);
		assertNotNull(fProcessDefinition1);
		assertEquals("JTS-Sentinel-Id", fProcessDefinition1.getOwningApplicationKey()); //$NON-NLS-1$

		fAccessGroup1 = (IAccessGroup)getRepoItemService().fetchItem(fAccessGroup1, IRepositoryItemService.COMPLETE);
		assertNotNull(fAccessGroup1);
		assertEquals("JTS-Sentinel-Id", fAccessGroup1.getOwningApplicationKey()); //$NON-NLS-1$

		
	}

	/**
	 * Creates items for both friends and checks that the hybrid migration for the default friend
	 * removes only that friend's items and keeps the second friend's.
	 */
	public void testFinalizeHybridApplicationMigrationOnJTS() throws Exception {
		customSetupProjectArea(getName() + "_project1", fDefaultFriendObject); //$NON-NLS-1$
		customSetupProjectArea(getName() + "_project2", fSecondFriendObject); //$NON-NLS-1$	
		
		IProcessMigrationService processMigrationService = (IProcessMigrationService) getService(IProcessMigrationService.class);
		// Besides the friend id, the hybrid migration takes a new server URL.
		processMigrationService.finalizeHybridApplicationMigrationOnJTS(fDefaultFriendObject.fFriend.getId(), "https://localhost:9443/new"); //$NON-NLS-1$

		try {
			getRepoItemService().fetchItem(fProjectArea1, null);
			fail("this project area should not exsit after migration"); //$NON-NLS-1$
		} catch (Exception e) {
			// The project area is gone, so its inherited URL field is cleared.
			fProjectAreaUrl = null;
		}
		
		try {
			getRepoItemService().fetchItem(fProcessDefinition1, null);
			fail("this process definition should not exsit after migration"); //$NON-NLS-1$
		} catch (Exception e) {
			fDefinitionUrl = null;	
		}
		
		try {
			getRepoItemService().fetchItem(fAccessGroup1, null);
			fail("this access group should not exsit after migration"); //$NON-NLS-1$
		} catch (Exception e) {
			fAccessGroup1 = null;	
		}
		
		// Each of the second friend's items must still be fetchable after the hybrid migration.
		fProjectArea2 = (IProjectArea)getRepoItemService().fetchItem(fProjectArea2, null);
		assertNotNull("the project area that belongs to application2 should not be removed after migration", fProjectArea2); //$NON-NLS-1$
		
		fProcessDefinition2 = (IProcessDefinition)getRepoItemService().fetchItem(fProcessDefinition2, null);
		assertNotNull("the process definition that belongs to application2 should not be removed after migration", fProcessDefinition2); //$NON-NLS-1$
		
		fAccessGroup2 = (IAccessGroup)getRepoItemService().fetchItem(fAccessGroup2, null);
		assertNotNull("the access group that belongs to application2 should not be removed after migration", fAccessGroup2); //$NON-NLS-1$

	}
	
	@Override
	protected boolean needSecondFriend() {
		// Returns true so the base test is asked for a second friend; fSecondFriendObject is used
		// by setup and by two of the tests.
		return true;
	}
	
	/* we need all 3 artifacts
	 *  IProjectArea
	 *  IProcessDefinition
	 *  IAccessGroup
	 */
	protected void customSetupProjectArea(String projectName, FriendObject friendObject) throws Exception {
		// The base setup leaves the new project area and definition as URLs; the last path segment
		// of each is parsed as the item UUID to build a handle.
		super.setupProjectArea(projectName, friendObject);
		// Friend objects are compared by identity; any other friend object gets only the base
		// setup.
		if (friendObject == fDefaultFriendObject) {
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(new Path(fProjectAreaUrl).lastSegment()), null);
			fProjectArea1 = forceGetProjectArea(projectAreaHandle);
			
			IProcessDefinitionHandle definitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(new Path(fDefinitionUrl).lastSegment()), null);
			fProcessDefinition1 = (IProcessDefinition) getRepoItemService().fetchItem(definitionHandle, null);
			
			// The access group is owned by the friend's application id and grants read access to
			// members of the new project area.
			fAccessGroup1 = createAccessGroup(friendObject.fFriend.getId(), "_accessGroup1", projectAreaHandle); //$NON-NLS-1$
			assertNotNull(fAccessGroup1);
		}
		else if (friendObject == fSecondFriendObject) {
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(new Path(fProjectAreaUrl2).lastSegment()), null);
			fProjectArea2 = forceGetProjectArea(projectAreaHandle);
			
			IProcessDefinitionHandle definitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(new Path(fDefinitionUrl2).lastSegment()), null);
			fProcessDefinition2 = (IProcessDefinition) getRepoItemService().fetchItem(definitionHandle, null);
			
			fAccessGroup2 = createAccessGroup(friendObject.fFriend.getId(), "_accessGroup2", projectAreaHandle); //$NON-NLS-1$
			assertNotNull(fAccessGroup2);
		}
	}

	/**
	 * Creates and saves an access group owned by applicationId, named after the test plus the
	 * given suffix, whose read access covers members of the given project area; returns the saved
	 * instance.
	 */
	private IAccessGroup createAccessGroup(String applicationId, String accessGroupName, IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
		IAccessGroup newAccessGroup = (IAccessGroup) IAccessGroup.ITEM_TYPE.createItem();
		((AccessGroup) newAccessGroup).setOwningApplicationKey(applicationId);
		newAccessGroup.setName(getTestName() + accessGroupName);
		newAccessGroup.add(projectAreaHandle, IAccessGroup.ReadAccessContextType.MEMBERS);
		IAccessGroupService accessGroupService = (IAccessGroupService) getService(IAccessGroupService.class);
		newAccessGroup = accessGroupService.save(newAccessGroup);
		return newAccessGroup;
	}

	@Override
	protected void tearDown() throws Exception {
		// Only groups still referenced are deleted, and the base tearDown runs last, after them.
		if (fAccessGroup1 != null)
			((IProcessTestHelperService) getService(IProcessTestHelperService.class)).deleteAccessGroup(fAccessGroup1);
		if (fAccessGroup2 != null)
			((IProcessTestHelperService) getService(IProcessTestHelperService.class)).deleteAccessGroup(fAccessGroup2);
		super.tearDown();
	}
}
