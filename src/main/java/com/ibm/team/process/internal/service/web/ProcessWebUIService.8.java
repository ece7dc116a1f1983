package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Services for web UI environments, that allow to work with
 * ProjectAreas, TeamAreas and timelines.
 */
public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {
    
    /**
     * Sets the iterations for each timeline and records all the items that need to be modified
	 * and saved in the list itemsToSave.
     */
    private void configureIterations(List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap, HashMap<String, IProcessItem> retrievedItemMap, 
    		String[] jsonIterationsTimeline) throws TeamRepositoryException {
    	try {
	    	// All entries are parsed up front, so a malformed entry fails the whole call before
	    	// any item is created or changed.
	    	JSONObject[] jsonS = new JSONObject[jsonIterationsTimeline.length];				//Parse each serialized iteration
	    	for (int i=0; i < jsonIterationsTimeline.length; i++) {
	    		jsonS[i] = (JSONObject) JSONObject.parse(new StringReader(jsonIterationsTimeline[i]));
	    	}
	    	
	    	// First pass: every "new..." id gets its item before any references are resolved. An
	    	// iteration can then name a new parent, type or timeline that appears later in the
	    	// array.
	    	for (int i=0; i < jsonS.length; i++) {
	    		JSONObject jsonTimeline = jsonS[i];
	    		String itemId = (String)jsonTimeline.get("itemId"); //$NON-NLS-1$
	    		if (itemId.startsWith("new")) { //$NON-NLS-1$
	    			IProcessItem newItem = IIteration.ITEM_TYPE.createItem();
	    			newItemMap.put(itemId, newItem);
	    		}	    		
	    	}
	    	
	    	Map<String, IIteration> inTimeline = new HashMap<String, IIteration>();				//Iterations placed directly in their timeline
	    	for (int i=0; i < jsonS.length; i++) {
	    		JSONObject jsonTimeline = jsonS[i];
	    		String itemId = (String)jsonTimeline.get("itemId"); //$NON-NLS-1$
	    	
	    		// An item already in itemsToSave is reused, so an item touched twice, for example
	    		// as a parent and then as itself, is changed through one working copy.
	    		IIteration iteration = (IIteration)getProcessItemToBeSaved(itemId, itemsToSave);
	    		if (iteration == null) {
	    			if (newItemMap.containsKey(itemId)) {
	    				iteration = (IIteration)newItemMap.get(itemId);
	    			}
	    			else {
	    				// Existing iterations are fetched at the state id the client sent.
	    				IIterationHandle iterHandle = (IIterationHandle)IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), UUID.valueOf((String)jsonTimeline.get("stateId"))); //$NON-NLS-1$
					    iteration = (IIteration) getRepoItemService().fetchState(iterHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
	    			}
	    			itemsToSave.add(iteration);
	    		}	    		
	    	    
	    	    iteration.setId((String)jsonTimeline.get("id")); //$NON-NLS-1$
				iteration.setName((String)jsonTimeline.get("name")); //$NON-NLS-1$
				iteration.setStartDate(getDate(jsonTimeline, "startDate")); //$NON-NLS-1$
				iteration.setEndDate(getDate(jsonTimeline, "endDate")); //$NON-NLS-1$
				iteration.setHasDeliverable(((Boolean)jsonTimeline.get("hasDeliverable")).booleanValue()); //$NON-NLS-1$
				
				// The archived flag is read before it is overwritten, because it is needed below
				// to detect an unarchive.
				boolean iterationPreviousStateWasArchived = iteration.isArchived();
				Boolean jsonArchived = ((Boolean)jsonTimeline.get("archived")); //$NON-NLS-1$
				((Iteration)iteration).setArchived(jsonArchived);
	    		
				String iterationTypeItemId = (String)jsonTimeline.get("iterationTypeItemId"); //$NON-NLS-1$
				// This fixed id means "no iteration type" and clears the type.
				if (iterationTypeItemId.equals("com.ibm.team.process.internal.iteration.type.none")) { //$NON-NLS-1$
					iteration.setIterationType(null);
				}
				else if (newItemMap.containsKey(iterationTypeItemId)) {
					IIterationTypeHandle iterHandle = (IIterationTypeHandle)newItemMap.get(iterationTypeItemId);
					iteration.setIterationType(iterHandle);
				}
				else {
					IIterationTypeHandle iterHandle = (IIterationTypeHandle) IIterationType.ITEM_TYPE.createItemHandle(UUID.valueOf(iterationTypeItemId), null);
					iteration.setIterationType(iterHandle);
					
					// When an archived iteration is unarchived, its existing type is unarchived as
					// well and saved with it. New types and the "none" type never take this path.
					if (!jsonArchived && iterationPreviousStateWasArchived) {						
						IIterationType iterationType = (IIterationType) getRepoItemService().fetchItem(iterHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
						if (iterationType.isArchived()) {
							((IterationType)iterationType).setArchived(false);
							itemsToSave.add(iterationType);
						}
					}
				}
				
				String timelineItemId = (String)jsonTimeline.get("timelineItemId"); //$NON-NLS-1$
				String timelineStateId = (String)jsonTimeline.get("timelineStateId"); //$NON-NLS-1$
				
				IDevelopmentLine timeline = null;
				// The timeline is resolved in the same order as the iteration: new items first,
				// then items already queued, then a fetch at the given state.
				if (newItemMap.containsKey(timelineItemId)) {
					timeline = (IDevelopmentLine)newItemMap.get(timelineItemId);
				}
				else {
					timeline = (IDevelopmentLine)getProcessItemToBeSaved(timelineItemId, itemsToSave);
					if(timeline == null) {
				    IDevelopmentLineHandle timelineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(timelineItemId), UUID.valueOf(timelineStateId));
				    timeline = (IDevelopmentLine) getRepoItemService().fetchState(timelineHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				    retrievedItemMap.put(itemId, timeline);
				    timeline = (IDevelopmentLine)timeline.getWorkingCopy();
				    itemsToSave.add(timeline);
					}
				}

				iteration.setDevelopmentLine(timeline);
				
				String parentItemId = (String)jsonTimeline.get("parentItemId"); //$NON-NLS-1$
				String parentStateId = (String)jsonTimeline.get("parentStateId"); //$NON-NLS-1$
				// A parent id equal to the timeline id marks a top-level iteration. It is attached
				// to the timeline rather than to a parent iteration.
				if (!timelineItemId.equals(parentItemId)) {
					IIteration parent;
					if (newItemMap.containsKey(parentItemId)) {
						parent = (IIteration)newItemMap.get(parentItemId);
					}
					else {
						parent = (IIteration)getProcessItemToBeSaved(parentItemId, itemsToSave);
						if(parent == null) {
				      IIterationHandle parentHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(parentItemId),UUID.valueOf(parentStateId));
				      parent = (IIteration) getRepoItemService().fetchState(parentHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				      itemsToSave.add(parent);
						}
					}
					iteration.setParent(parent);
					// The link is set on both sides, the parent on the child and the child in the
					// parent's list.
					parent.addChild(iteration);
				}
				else {
					// Top-level iterations are collected here by UUID string.
					inTimeline.put(iteration.getItemId().getUuidValue(), iteration);					
					iteration.setParent(null);
					timeline.addIteration(iteration);
				}
	    	}
    	}
		catch (IOException e) {
        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonIterations"), e); //$NON-NLS-1$ //$NON-NLS-2$
		}			
    }

    private void orderIterations(IProcessRestService.ParmsPostProjectArea projectAreaParms, List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap) throws TeamRepositoryException {
		if (projectAreaParms.jsonIterations != null && projectAreaParms.jsonIterations.length > 0) {			//Set the children of each iteration in the given order
			// Each entry's "iterations" array lists child ids in display order, so the children
			// are first cleared and then re-added one by one to make that order the stored order.
			try {
        		for (int i=0; i < projectAreaParms.jsonIterations.length; i++) {
		    		String text = projectAreaParms.jsonIterations[i];
		    		JSONObject jsonTimeline = (JSONObject) JSONObject.parse(new StringReader(text));
		    		JSONArray jsonArray = (JSONArray)jsonTimeline.get("iterations"); //$NON-NLS-1$
		    		
		    		String iterationItemId = (String)jsonTimeline.get("itemId"); //$NON-NLS-1$
		    		IIteration iteration = (IIteration)newItemMap.get(iterationItemId);
		    		if (iteration == null) {
		    			iteration = (IIteration)getProcessItemToBeSaved(iterationItemId, itemsToSave);
		    		}
		    		// Clearing first means children from the earlier state are dropped unless the
		    		// JSON lists them again.
		    		iteration.setChildren(new IIterationHandle[0]);
		    		Iterator iter = jsonArray.iterator();
		    		while (iter.hasNext()) {
		    			String id = (String)iter.next();				
		    			IIterationHandle childHandle = (IIterationHandle)newItemMap.get(id);
		    			if (childHandle == null) {
		    				// An id absent from newItemMap is taken as a repository UUID, and its
		    				// handle is built with no state id.
		    				childHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(id), null);
		    			}
						iteration.addChild(childHandle);
		    		}
        		}    			
			}
			catch (IOException e) {
	        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonIterations"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

    }
    
    /**
     * Linear search that matches on the UUID string of each item and returns the first match. It
     * returns null when none matches, which callers take to mean the item is not yet queued.
     */
    private IProcessItem getProcessItemToBeSaved(String itemId, List<IProcessItem> items) {
		IProcessItem next;
		Iterator<IProcessItem> iter = items.iterator();
    	while (iter.hasNext()) {
    		next = iter.next();
    		if (next.getItemId().getUuidValue().equals(itemId)) {
    			return next;
    		}
    	}
    	return null;
    }
    
	/**
	 * Returns null for an absent or blank attribute, so a date can be cleared. Otherwise the value
	 * must be RFC 3339. A parse failure is reported with the attribute name.
	 */
	private Timestamp getDate(JSONObject jsonTimeline, String dateAttribute) throws TeamRepositoryException {
		try {
			String date = (String)jsonTimeline.get(dateAttribute);
			if (date != null && date.trim().length() > 0) {
				return DateUtils.parseTimeRFC3339(date);
			}
    	}
		catch (ParseException e) {
        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), dateAttribute), e); //$NON-NLS-1$
		}	
		return null;
	}

	/**
	 * Project areas keep their roles in the compiled process specification. The result is null
	 * when no roles were sent.
	 */
	private String manipulateRoles(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea) throws TeamRepositoryException {
		String specificationXML = null;
		if (projectAreaParms.jsonRoles != null) {
			try {
	    		JSONObject jsonRoles = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonRoles));
	    		specificationXML = setDefinedRoles(jsonRoles, projectArea, "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			}
			catch (IOException e) {
	        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonRoles"), e);    //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return specificationXML;
	}
	
	/**
	 * Team areas keep their roles in the settings customization.
	 */
	private String manipulateRoles(IProcessRestService.ParmsPostTeamArea teamAreaParms, ITeamArea teamArea) throws TeamRepositoryException {
		String customizationXML = null;
		if (teamAreaParms.jsonRoles != null) {
			try {
	    		JSONObject jsonRoles = (JSONObject) JSONObject.parse(new StringReader(teamAreaParms.jsonRoles));
	    		customizationXML = setDefinedRoles(jsonRoles, teamArea, "com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
			}
			catch (IOException e) {
	        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonRoles"), e);    //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return customizationXML;
	}
	
	/*
	 * Replaces the role definitions in the process data stored under contentKey
	 * with the roles given in jsonRoles.
	 * @return the changed XML source, or null if it is empty
	 */
	private String setDefinedRoles(JSONObject jsonRoles, IProcessArea processArea, String contentKey) throws TeamRepositoryException {
		AbstractModel model;
		ProcessModelChange[] changes;
		StringBuffer changedSpec = new StringBuffer();
		
		JSONArray jsonDefinedRoles = (JSONArray)jsonRoles.get("definedRoles"); //$NON-NLS-1$

		// The area kind decides which writeable model and which XML key are used.
		boolean specificationChange = processArea instanceof IProjectArea;

		if (jsonDefinedRoles != null) {
			Map data = processArea.getProcessData();
			IContent xmlContent = (IContent)data.get(contentKey);
    		String xmlSource = createStringFromContent(xmlContent);
   		    changedSpec = new StringBuffer(xmlSource);
   		    model = createModel(specificationChange, changedSpec);
			
			// Every currently defined role is removed first, so the JSON list replaces the
			// definitions rather than merging with them.
			String[] roleIds = getRoleIds(model.getRoleDefinitions());		    		    
    		if (specificationChange) {
    			changes = ((WriteableProcessSpecificationModel)model).removeRoleDefinitions(roleIds);	//Remove roles from model    			
    		}
    		else {
    			changes = ((WriteableTeamCustomizationModel)model).removeRoleDefinitions(roleIds);
    		}
    		// Only the first change is applied, and it replaces the text between its start and end
    		// offsets.
    		if (changes.length > 0 && changes[0] != null) {
				changedSpec.replace(changes[0].getStartOffset(), changes[0].getEndOffset(), changes[0].getXMLSourceChange());	//Replace section pertaining to roles
	    		}
			
    		/*
    		 * Each role is added through a freshly created model, whose change
    		 * is then applied to the XML source.
    		 */
    		JSONObject[] roleDefs = (JSONObject[])jsonDefinedRoles.toArray(new JSONObject[jsonDefinedRoles.size()]);
    		// If the text became empty after removal, it is reloaded from the stored process data
    		// so that the additions have a document to insert into.
    		if (changedSpec.length() == 0) {
    			data = processArea.getProcessData();				
    			xmlContent = (IContent)data.get(contentKey);
        		xmlSource = createStringFromContent(xmlContent);
        		changedSpec = new StringBuffer(xmlSource);
    		}
			for (int i=0; i < roleDefs.length; i++) {
				JSONObject roleDef = roleDefs[i];
				
				// The model is rebuilt from the current text before each addition, because each
				// change's offsets refer to the text as it stands at that moment.
				model = createModel(specificationChange, changedSpec);	//Retrieve model
				
				// A cardinality of exactly 1 becomes true. Any other number becomes false.
				boolean cardinality = (((Long) roleDef.get("cardinality")).longValue() == 1 ? true : false); //$NON-NLS-1$
	    		if (specificationChange) {
	    			changes = ((WriteableProcessSpecificationModel)model).addRoleDefinitions(new String[] { (String) roleDef.get("id")}, //$NON-NLS-1$
	    					new String[] {(String) roleDef.get("label")}, new String[] {(String) roleDef.get("description")}, new boolean[] {cardinality});	//Add new roles to model //$NON-NLS-1$  //$NON-NLS-2$
	    		}
	    		else {
	    			changes = ((WriteableTeamCustomizationModel)model).addRoleDefinitions(new String[] { (String) roleDef.get("id")}, //$NON-NLS-1$
	    					new String[] {(String) roleDef.get("label")}, new String[] {(String) roleDef.get("description")}, new boolean[] {cardinality});	//Add new roles to model //$NON-NLS-1$  //$NON-NLS-2$
	    		}
	    		
	    		if (changes.length > 0 && changes[0] != null) {
					changedSpec.replace(changes[0].getStartOffset(), changes[0].getEndOffset(), changes[0].getXMLSourceChange());	//Replace section pertaining to roles
		    		}
			}
		}
		// An empty result is returned as null, and so is the case where no "definedRoles" array
		// was sent.
		if (changedSpec.length() > 0) return changedSpec.toString();
		else return null;
	}
	
	private String[] getRoleIds(IRole2[] roles) {
		String[] roleIds = new String[roles.length];
		for (int i=0; i < roles.length; i++) {
			roleIds[i] = roles[i].getId();
		}
		return roleIds;
	}
	
	/**
	 * The steps run in this order: add members, remove members, assign roles. A removed member
	 * also loses all role assignments. A "roles" entry then sets the full assignment list for the
	 * given contributor.
	 */
	private void changeMembers(JSONObject jsonMembers, IProcessArea processArea) throws TeamRepositoryException {
		JSONArray addObj = (JSONArray)jsonMembers.get("add"); //$NON-NLS-1$
		JSONArray removeObj = (JSONArray)jsonMembers.get("remove"); //$NON-NLS-1$
		JSONObject roleObj = (JSONObject)jsonMembers.get("roles"); //$NON-NLS-1$
		
		if (addObj != null) {
			String[] addUids = (String[])addObj.toArray(new String[addObj.size()]);
			for (int i=0; i < addUids.length; i++) {
				IContributorHandle contribItem = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(addUids[i]), null);
				processArea.addMember(contribItem);
			}
		}
		if (removeObj != null) {
			String[] removeUids = (String[])removeObj.toArray(new String[removeObj.size()]);
			for (int i=0; i < removeUids.length; i++) {
				IContributorHandle contribItem = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(removeUids[i]), null);
				processArea.removeMember(contribItem);
				processArea.setRoleAssignments(contribItem, new IRole[0]);
			}
		}
		if (roleObj != null) {
			List<IRole> allRoles = getDefinedAndInheritedRoles( processArea);
			Iterator iter = roleObj.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				IContributorHandle contribItem = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf((String) key), null);
				JSONArray jsonRoles = (JSONArray) roleObj.get(key);
				List selectedRoleArray = new ArrayList();
				// Role ids that match no defined or inherited role are skipped without error. The
				// list keeps the JSON order.
				for (ListIterator iterator = jsonRoles.listIterator(); iterator.hasNext(); ) {
                    String curRole = (String)iterator.next();
                    for (Iterator iterator1 = allRoles.iterator(); iterator1.hasNext();) {
                        IRole role = (IRole)iterator1.next();
                        if(curRole.equals(role.getId())) {
                            selectedRoleArray.add(role);
                            break;
                        }
                    }
				}
				IRole roleArray[] = (IRole[])selectedRoleArray.toArray(new IRole[selectedRoleArray.size()]);
				processArea.setRoleAssignments(contribItem, roleArray);
			}
		}
	}
	
	/**
	 * Returns the list of roles defined for a process area together
	 * with the roles it inherits.
	 */	
	private List<IRole> getDefinedAndInheritedRoles(
            IProcessArea processArea)
            throws TeamRepositoryException
    {
        // Defined roles come first. For areas other than team areas, server roles whose id is
        // already defined are left out, so each id appears once.
        List allRoles = new ArrayList();
        allRoles.addAll(Arrays.asList(getDefinedRoles(processArea)));
        if(!(processArea instanceof ITeamArea))
        {
            IServerProcess serverProcess = getProcessServerService().getServerProcess(processArea);
            IRole roles[] = serverProcess.getRoles(processArea);
            List inheritedOnlyRoles = new ArrayList();
            IRole serverRoles[] = roles;
            int i = serverRoles.length;
            for(int j = 0; j < i; j++)
            {
                IRole role = serverRoles[j];
                boolean found = false;
                Iterator I = allRoles.iterator();
                for(; I.hasNext() && !found;)
                {
                    IRole currentRole = (IRole)I.next();
                    found = role.getId().equals(currentRole.getId());
                }

                if(!found)
                    inheritedOnlyRoles.add(role);
            }

            allRoles.addAll(inheritedOnlyRoles);
            return allRoles;
        } else
        {
            // For team areas, inherited roles are appended without checking ids.
            allRoles.addAll(Arrays.asList(getInheritedRoles((ITeamArea)processArea)));
            return allRoles;
        }
    }

    private IRole[] getDefinedRoles(IProcessArea processArea)
            throws TeamRepositoryException
    {
        Map data = processArea.getProcessData();
        boolean isProjectArea = processArea instanceof IProjectArea;
        // The XML key matches the one that setDefinedRoles uses for the same kind of area.
        IContent xmlContentKey = (IContent)data.get(isProjectArea ? "com.ibm.team.internal.process.40.compiled.xml" : "com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        String xmlSource = createStringFromContent(xmlContentKey);
        AbstractModel model = isProjectArea ? createProcessSpecificationModel(xmlSource) : createTeamCustomizationModel(xmlSource);
        return (IRole[])model.getRoleDefinitions();
    }
    
    /**
     * An empty string gives a one-element array holding "". Otherwise the string is split on the
     * ":~_:~" separator. For example, "a:~_:~b" gives ["a", "b"].
     */
    private String[] processPathArg(String paths) {
    	if (paths.length() == 0) {
    		return new String[]{paths};
    	}
    	else return paths.split(":~_:~"); //$NON-NLS-1$
    }

    public ExtensionDTO[] getPermissionExtensions(IProcessRestService.ParmsGetExtensions permissionContext) throws TeamRepositoryException{
    	return getProcessExtensions(permissionContext, ProcessExtensionDataReader.ConfigurationType.PERMISSIONS);
    }
    
    @Override
    public ExtensionDTO[] getOperationBehaviorExtensions(IProcessRestService.ParmsGetExtensions behaviorContext) throws TeamRepositoryException{
    	return getProcessExtensions(behaviorContext, ProcessExtensionDataReader.ConfigurationType.OPERATION_BEHAVIOR);
    }
}
