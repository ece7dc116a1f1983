/*
 * Maintains read-access contexts for process areas. After a save, updateUserContexts adds the
 * members and administrators of each saved process area to the area's members context, when it has
 * one, and to the context named by its project area's item id. enableTeamAreaContext and
 * disableTeamAreaContext register and unregister a client on a team area. A sub-hierarchy context
 * id is generated when the area has none and cleared once no client remains. Each change is saved
 * through the process service.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

import java.util.List;

/**
 * Keeps the read contexts of process areas up to date: their members and administrators are in
 * the area's members context and in its project area's context, and a team area's sub-hierarchy
 * context is on while some client uses it.
 */
public class ProcessAreaContextUpdater {

	private final ProcessService fProcessService;
	private final IRepositoryItemService fItemService;
	private final IInternalContextManagerService fInternalContextService;

	public ProcessAreaContextUpdater(ProcessService processService, IRepositoryItemService itemService, IContextManagerService contextService,
			IInternalContextManagerService internalContextService) {
		fProcessService = processService;
		fItemService = itemService;
		fInternalContextService = internalContextService;
	}

	public ProcessAreaContextUpdater(ProcessService processService, IRepositoryItemService itemService) {
		// The internal context manager comes from the process service; when that lookup yields
		// null, updateUserContexts does nothing.
		this(processService, itemService, null, processService.getService(IInternalContextManagerService.class));
	}

	/**
	 * Adds the members and administrators of each saved process area to its contexts.
	 */
	public void updateUserContexts(IItem[] savedItems, List previousItems) throws TeamRepositoryException {
		if (fInternalContextService == null) {
			return;
		}
		for (IItem item : savedItems) {
			if (item instanceof IProcessArea) {
				IProcessArea area = (IProcessArea) item;
				UUID membersContext = area.getContextId(IAccessGroup.ReadAccessContextType.MEMBERS);
				addAll(area.getMembers(), membersContext, area);
				addAll(area.getAdministrators(), membersContext, area);
			}
		}
	}

	private void addAll(IContributorHandle[] contributors, UUID membersContext, IProcessArea area) throws TeamRepositoryException {
		for (IContributorHandle contributor : contributors) {
			// An area without a members context still has its users added to the project area's
			// context.
			if (membersContext != null) {
				fInternalContextService.addUserToContext(contributor, membersContext);
			}
			// The project area's item id is used as a context id, so each user of a team area is
			// added to the project area's context too.
			if (area.getProjectArea() != null) {
				fInternalContextService.addUserToContext(contributor, area.getProjectArea().getItemId());
			}
		}
	}

	public ITeamArea enableTeamAreaContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		// The item is fetched in full and then copied, because only a working copy can be changed
		// and saved.
		TeamArea teamArea = (TeamArea) ((TeamArea) fItemService.fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE)).getWorkingCopy();
		// An existing sub-hierarchy context id is kept, so enabling the context for a second
		// client reuses it.
		if (teamArea.getContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY) == null) {
			teamArea.setContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY, UUID.generate());
		}
		teamArea.addReadAccessContextClient(client);
		// The first client item of the save response is the saved team area.
		return (ITeamArea) fProcessService.saveProcessItem(teamArea).getClientItems()[0];
	}

	public ITeamArea disableTeamAreaContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		TeamArea teamArea = (TeamArea) ((TeamArea) fItemService.fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE)).getWorkingCopy();
		teamArea.removeReadAccessContextClient(client);
		// The context id is cleared only when no client is left. For example, with clients a and b
		// registered, disabling a keeps the id, and disabling b then clears it.
		if (!teamArea.hasReadAccessContextClients()) {
			teamArea.setContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY, null);
		}
		return (ITeamArea) fProcessService.saveProcessItem(teamArea).getClientItems()[0];
	}
}
