package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {
    private static final Log fgLog = LogFactory.getLog(ProcessWebUIService.class);
    
	/**
	 * Returns permission or operation-behavior extensions for a process area. parms.context
	 * chooses project area (1), team area (2) or both combined (3). Any other value throws
	 * IllegalArgumentException, and so does a null or empty processAreaItemId.
	 */
	private ExtensionDTO[] getProcessExtensions(IProcessRestService.ParmsGetExtensions parms, ProcessExtensionDataReader.ConfigurationType type) throws TeamRepositoryException {
		if ((parms.processAreaItemId == null) || (parms.processAreaItemId.length() == 0))
			throw new IllegalArgumentException(
					NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "processAreaItemId")); //$NON-NLS-1$ //$NON-NLS-2$
		
		switch (parms.context) {
			case 1:
				IProcessArea processArea = getProcessArea(parms);

				// make sure we have a project area and not a team area
				if (processArea instanceof IProjectArea) {
					IProcessExtensionData data = getProcessService().getProcessExtensions(parms.owningApplicationKey, parms.processAreaItemId);
					ProcessExtensionDataReader reader = new ProcessExtensionDataReader(data, processArea, this);
					
					if (type == ProcessExtensionDataReader.ConfigurationType.PERMISSIONS)
						return reader.getProjectPermissions();
					
					if (type == ProcessExtensionDataReader.ConfigurationType.OPERATION_BEHAVIOR) {
						return reader.getProjectOperationBehavior();
					}
				} else {
					// A team area id passed with context 1 gives an empty result instead of an
					// error.
					return new ExtensionDTO[0];
				}
				// other configuration types fall through to the team area handling
			case 2:
				processArea = getProcessArea(parms);
				// Extension data is always read from the owning project area's item id, even when
				// processAreaItemId names a team area. The reader then resolves it against the
				// given area.
				IProcessExtensionData data = getProcessService().getProcessExtensions(parms.owningApplicationKey, processArea.getProjectArea().getItemId().getUuidValue());
				ProcessExtensionDataReader reader = new ProcessExtensionDataReader(data, processArea, this);
				
				if (type == ProcessExtensionDataReader.ConfigurationType.PERMISSIONS)
					return reader.getTeamPermissions();
				
				if (type == ProcessExtensionDataReader.ConfigurationType.OPERATION_BEHAVIOR) {
					return reader.getTeamOperationBehavior();
				}
				
				// Leaving the switch through this break runs the combine step below, which sets
				// context to 1 and then 2. If a new type reaches here from context 2, every call
				// ends up back in context 2, and the recursion doesn't stop.
				break;
			case 3:
				break;
			default:
				throw new IllegalArgumentException(
						NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionExtensionContext"), Integer.valueOf(parms.context))); //$NON-NLS-1$
		}
		
		// combine the project area and team area extensions
		parms.context = 1;
		List<ExtensionDTO> extensions = new ArrayList<ExtensionDTO>(Arrays.asList(getProcessExtensions(parms, type)));
		parms.context = 2;
		extensions.addAll(Arrays.asList(getProcessExtensions(parms, type)));
		return extensions.toArray(new ExtensionDTO[extensions.size()]);
	}
	
	private IProcessArea getProcessArea(IProcessRestService.ParmsGetExtensions parms) throws TeamRepositoryException {
		// The handle is always built with the project area item type, even when the id names a
		// team area. The caller checks the concrete type of the fetched item with instanceof.
		IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
		return (IProcessArea) getRepoItemService().fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
	}

	// Encodes the string as UTF-8
	protected byte[] getBytes(String stringWithMightyHighBits) throws UnsupportedEncodingException {
		return stringWithMightyHighBits.getBytes("UTF-8"); //$NON-NLS-1$
	}

    /**
     * Creates a team area when itemId is "new", and otherwise updates the stored state named by
     * itemId and stateId. Returns the team area's item id. teamAreaChanged records whether the
     * team area itself has to be saved. A new team is only saved when jsonParentProcessArea is
     * supplied.
     */
    public String postTeamArea(IProcessRestService.ParmsPostTeamArea teamAreaParms) throws TeamRepositoryException {
        
    	boolean teamAreaChanged = false;
    	
        if (teamAreaParms.itemId == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        ITeamArea teamArea;
        
        // If the request is for a new team, create a new object and set a flag. Indicate this should be saved.
        if (teamAreaParms.itemId.equals("new")) { //$NON-NLS-1$
            teamArea = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
            teamAreaChanged = true;
        }
        else {
            ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaParms.itemId), UUID.valueOf(teamAreaParms.stateId));
            teamArea = (ITeamArea) getRepoItemService().fetchState(teamAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        }
        
        if (teamAreaParms.name != null) {
        	teamArea.setName(teamAreaParms.name);
            teamAreaChanged = true;
        }
        
        if (teamAreaParms.summary != null) {
        	teamArea.getDescription().setSummary(teamAreaParms.summary);
        	teamAreaChanged = true;
        }
        
	    if (teamAreaParms.description != null) {
	    	try {
	    		byte[] descBytes = getBytes(teamAreaParms.description);
				ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
				HashCode contentHashCode = HashCode.createHashCode(descStream);
				// The stream was read to the end to compute the hash. reset() rewinds it to the
				// start (a ByteArrayInputStream has mark 0 by default), so storeContent3 receives
				// all descBytes.length bytes and not an empty stream.
				descStream.reset();
				IContent description = getContentService().storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, descStream, descBytes.length, null, contentHashCode); //$NON-NLS-1$//$NON-NLS-2$
	    		teamArea.getDescription().setDetails(description);
	    		teamAreaChanged = true;
	    	} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
	    }
        
        // Role, permission and operation-behavior changes are applied only to existing team areas.
        // Each step takes the XML produced by the step before it, and a null result means there is
        // nothing to store.
        if (!teamArea.isNewItem()) {
	        String customizationXML = manipulateRoles(teamAreaParms, teamArea);
	        customizationXML = changePermissions(teamAreaParms, teamArea, customizationXML);
	        customizationXML = changeOperationBehavior(teamAreaParms, teamArea, customizationXML);
	        
	        // update the settings if needed
	        if (customizationXML != null) {
	        	updateContent(teamArea, customizationXML, "com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
	            teamAreaChanged = true;
	        }
        }
        
        // only need to update the members if there was a change.
        if (teamAreaParms.jsonMembers != null && !("{}".equals(teamAreaParms.jsonMembers))) { //$NON-NLS-1$
            try {
		        JSONObject jsonMembers = JSONObject.parse(new StringReader(teamAreaParms.jsonMembers));
		        changeMembers(jsonMembers, teamArea);
	            teamAreaChanged = true;
            } catch (IOException e) {
            	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonMembers"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }            

	                        
        }
        
        // only need to update the admins if there was a change.
        if (teamAreaParms.jsonAdmins != null && !("{}".equals(teamAreaParms.jsonAdmins))) { //$NON-NLS-1$
            try {
		        JSONObject jsonObject = JSONObject.parse(new StringReader(teamAreaParms.jsonAdmins));
		        changeAdministrators(jsonObject, teamArea);
	            teamAreaChanged = true;
            } catch (IOException e) {
            	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonAdmins"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }            

	                        
        }
        
        if(teamAreaParms.contentPath != null){
        	teamArea.setProcessContentPath(teamAreaParms.contentPath);
        	teamAreaChanged = true;
        }
        
        // for newly created teams, we have to set the project area in addition to the development line
        if ((teamAreaParms.jsonParentProcessArea != null) && teamAreaParms.itemId.equals("new")) { //$NON-NLS-1$
            try {
		        JSONObject jsonObject = JSONObject.parse(new StringReader(teamAreaParms.jsonParentProcessArea));
		        // type and itemId have to be present. If type is missing, the equals call throws
		        // NullPointerException, and any type other than "projectArea" is treated as a team
		        // area id.
		        String type = (String) jsonObject.get("type"); //$NON-NLS-1$	
		        String itemId = (String) jsonObject.get("itemId"); //$NON-NLS-1$
		        
		        if (type.equals("projectArea")) { //$NON-NLS-1$
        			IProjectAreaHandle parentProjectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
        			IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        			ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
        			IDevelopmentLineHandle developmentLineHandle = null;
        			String developmentLineUuid = teamAreaParms.developmentLineUuid;
        			// a development line is optional
        			if (developmentLineUuid != null)
        				developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(developmentLineUuid), null);
        			// The development line may be null here, which adds the team as a root with no
        			// line.
        			hierarchy.addRoot(teamArea, developmentLineHandle);
        			teamArea.setProjectArea(parentProjectAreaHandle);
        			getProcessService().saveProcessItems(new IProcessItem[] { parentProjectArea, teamArea });
        		}
        		else {
        			// otherwise we have a team area
        			ITeamAreaHandle parentTeamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
        			// The parent team is only read, not changed. Only its project area is fetched
        			// as a working copy, because that is where the child is added.
        			ITeamArea parentTeamArea = (ITeamArea) getRepoItemService().fetchItem(parentTeamAreaHandle, IRepositoryItemService.COMPLETE);
        			IProjectAreaHandle parentProjectAreaHandle = parentTeamArea.getProjectArea();
        			IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        			ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
        			hierarchy.addChild(parentTeamAreaHandle, teamArea);
        			teamArea.setProjectArea(parentProjectAreaHandle);
        			getProcessService().saveProcessItems(new IProcessItem[] { parentProjectArea, teamArea });
        		}
            } catch (IOException e) {
            	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonParentProcessArea"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }            
        }
        // otherwise there is already a team and associated project area.  We may be just updating the development line.
        else {
            try {
		        if (teamAreaParms.developmentLineUuid != null) {
        			IProjectAreaHandle parentProjectAreaHandle = teamArea.getProjectArea();
        			IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        			ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
        			hierarchy.setDevelopmentLine(teamArea, (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaParms.developmentLineUuid), null));
        			
        			// since the project area content has changed, it must be saved as well.
        			if (teamAreaChanged)
        				getProcessService().saveProcessItems(new IProcessItem[] { parentProjectArea, teamArea });
        			else
        				getProcessService().saveProcessItem(parentProjectArea);
	            }
	            else if (teamAreaChanged) {
	            	getProcessService().saveProcessItem(teamArea);
	            }
            } catch (StaleDataException exception) {
                fgLog.debug(exception.getLocalizedMessage(), exception);
                throw new StaleDataException(Messages.getClientString("ProcessWebUIService.StaleDataSavingTeamArea")); //$NON-NLS-1$
            }
        }
        
        return teamArea.getItemId().getUuidValue();
    }    
    
    /**
     * Builds the new administrator set keyed by UUID string: current admins, plus "add", minus
     * "remove". Remove is applied last, so an id in both lists ends up removed. Example: admins
     * {A,B}, add [C], remove [A,C] gives {B}. Duplicate ids collapse into one map entry. The
     * result's order follows HashMap iteration, not the input order.
     */
    private void changeAdministrators(JSONObject jsonAdmins, IProcessArea processArea) {
        JSONArray addObj = (JSONArray) jsonAdmins.get("add"); //$NON-NLS-1$
        JSONArray removeObj = (JSONArray) jsonAdmins.get("remove"); //$NON-NLS-1$
        Map adminHandles = new HashMap();
        
        // first, add all the administrators in the processArea to the adminHandles list
        for (IContributorHandle curHandle : processArea.getAdministrators()) {
        	adminHandles.put(curHandle.getItemId().getUuidValue(), curHandle);
		}
        
        // next, add all the administrators in the addIds list (overwrite any extras)
        if (addObj != null) {
	        String[] addUuids = (String[]) addObj.toArray(new String[addObj.size()]);
	        for (ListIterator addUuidIterator = Arrays.asList(addUuids).listIterator(); addUuidIterator.hasNext();) {
	            String itemId = (String) addUuidIterator.next();
	            adminHandles.put(itemId, IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null));
	        }
        }
        // finally, remove any from the removeIds list
        if (removeObj != null) {
	        String[] removeUuids = (String[]) removeObj.toArray(new String[removeObj.size()]);
	        for (ListIterator removeUidIterator = Arrays.asList(removeUuids).listIterator(); removeUidIterator.hasNext();) {
	            adminHandles.remove(removeUidIterator.next());
	        }
        }
        
        // Administrators are only replaced when at least one list was sent, so an object with
        // neither key changes nothing.
        if (addObj != null || removeObj != null) {
	        // finally update the admins for the process area
        	processArea.setAdministrators((IContributorHandle[]) adminHandles.values().toArray(new IContributorHandle[adminHandles.size()]));        	
        }
    }

 	public void postDeployPredefinedProcessDefinitions(IProcessRestService.ParmsPostPredefinedProcessDefinitions parms) throws TeamRepositoryException {
 	    try {
 	        String owningApplicationKey = parms.owningApplicationKey;
 	        getProcessService().deployPredefinedProcessDefinitions(owningApplicationKey, null);
 	    } catch(PermissionDeniedException exception) {
 	        // A permission failure is rethrown as a canceled team operation, keeping only the
 	        // message.
 	        throw new TeamOperationCanceledException(exception.getMessage());
 	    }
 	}
	
	public void postArchiveProcessItem(IProcessRestService.ParmsArchiveProcessItem parms) throws TeamRepositoryException {
	    IProcessItemHandle processItemHandle = null;
	    // The result is 1 for a project area and 2 for a team area. Any other value leaves the
	    // handle null and passes it to fetchItem.
	    switch (parms.itemType) {
	        case 1:
	            processItemHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
	                    UUID.valueOf(parms.uuid), null);
	            break;
	        case 2:
	            processItemHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(
	                    UUID.valueOf(parms.uuid), null);
	            break;
	        default:
	            // should never get here, thrown exception?	    
	        }
	    
	    IProcessItem processItem = (IProcessItem) getRepoItemService().fetchItem(processItemHandle, IRepositoryItemService.COMPLETE);
	    
	    getProcessService().archiveProcessItem(processItem);
       
	}
	
	public void postUnarchiveProcessArea(IProcessRestService.ParmsUnarchiveProcessArea parms) throws TeamRepositoryException {
	    IProcessItemHandle processItemHandle = null;
	    switch (parms.itemType) {
	        case 1:
	            processItemHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
	                    UUID.valueOf(parms.uuid), null);
	            break;
	        case 2:
	            processItemHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(
	                    UUID.valueOf(parms.uuid), null);
	            break;
	        default:
	            // should never get here, thrown exception?
	    }
	    
	    IProcessArea processArea = (IProcessArea) getRepoItemService().fetchItem(processItemHandle, IRepositoryItemService.COMPLETE);
        getProcessService().unarchiveProcessItem(processArea);
	}
	
	public void postInitializeProjectArea(IProcessRestService.ParmsUUID parms) throws TeamRepositoryException {
        IProjectAreaHandle projectHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
        
        getProcessService().initializeProjectArea(projectArea, null);	    
	}
	
	public void postGenerateTeamInvitations(IProcessRestService.ParmsGenerateTeamInvitations parms) throws TeamRepositoryException {
        if ((parms.jsonInvitees == null) || (parms.jsonInvitees.length() == 0))
            throw new IllegalArgumentException(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "jsonInvitees")); //$NON-NLS-1$ //$NON-NLS-2$
        // At least one of the two UUIDs must be non-empty. When both are given, the project area
        // takes precedence.
        if (((parms.projectAreaUuid == null) || (parms.projectAreaUuid.length() == 0))
                && ((parms.teamAreaUuid == null) || (parms.teamAreaUuid.length() == 0)))
            throw new IllegalArgumentException(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameterTwo"), "projectAreaUuid", "teamAreaUuid")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        IContributorHandle[] recipients = null;
        try {
	        JSONArray userArray = JSONArray.parse(new StringReader(parms.jsonInvitees));
	        recipients = new IContributorHandle[userArray.size()];
	        for (int i = 0; i < recipients.length; i++) {
	            // Each array element is converted with toString and parsed as a contributor UUID,
	            // so a non-string entry has to print as a UUID.
	            recipients[i] = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(userArray.get(i).toString()), null);
	        }
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
        
        IProcessAreaHandle processHandle = null;
        if ((parms.projectAreaUuid != null) && (parms.projectAreaUuid.length() != 0))
            processHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaUuid), null);
        else
            processHandle = (IProcessAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.teamAreaUuid), null);
        
        this.generateTeamInvitation(parms.subject, parms.message, parms.cc, recipients, processHandle);
    }

	protected void generateTeamInvitation(String subject, String message, String cc, IContributorHandle[] recipients, IProcessAreaHandle processHandle) throws TeamRepositoryException {		
		getProcessService().generateTeamInvitation(subject, message, cc, recipients, processHandle);
	}
    
	public ProcessDefinitionDTO postDeleteProcessDefinition(IProcessRestService.ParmsUUID parms) throws TeamRepositoryException {
        if ((parms.uuid == null) || (parms.uuid.length() == 0))
            throw new IllegalArgumentException(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
        
        try {
		    IProcessDefinitionHandle processHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
		    // Only the first deleted item is reported back, and it is assumed to be the process
		    // definition that was asked for.
		    IItemChangeReport report = getProcessService().deleteProcessItem(processHandle, true);
		    IProcessDefinition definition = (IProcessDefinition) report.getDeletedProcessItems()[0];
		    ProcessDefinitionDTO processDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
		    processDTO.setItemId(definition.getItemId().getUuidValue());
		    processDTO.setName(definition.getName());
		    return processDTO;
        } catch (PermissionDeniedException exception) {
            throw new TeamOperationCanceledException(exception.getMessage());
        }
	}
	   
	private IContentService getContentService() {
		return (IContentService) getService(IContentService.class);
	}

	private IContributorService getContributorService() {
		return (IContributorService) getService(IContributorService.class);
	}
	
	private IRepositoryItemService getRepoItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }
    
   	private IQueryService getQueryService() {
   	    return (IQueryService) getService(IQueryService.class);
   	}
	
	private IServerQueryService getServerQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}
    
    private IProcessService getProcessService() {
        return (IProcessService) getService(IProcessService.class);
    }    
}
