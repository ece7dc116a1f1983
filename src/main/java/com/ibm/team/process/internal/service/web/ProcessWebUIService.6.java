package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.ReadAccessList;
import com.ibm.team.process.internal.common.ReadAccessListHandle;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.ProcessItemComparisonUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext{

    private static final Log fgLog = LogFactory.getLog(ProcessWebUIService.class);        

    private IterationTypeDTO toIterationTypeDTO(IIterationType iterationType, boolean defined) {
        final IterationTypeDTO iterationTypeDTO = RestFactory.eINSTANCE.createIterationTypeDTO();
        iterationTypeDTO.setId(iterationType.getId());
        iterationTypeDTO.setItemId(iterationType.getItemId().getUuidValue());
        iterationTypeDTO.setStateId(iterationType.getStateId().getUuidValue());
        iterationTypeDTO.setLabel(iterationType.getLabel());
        iterationTypeDTO.setArchived(iterationType.isArchived());
        IDescription description = iterationType.getDescription();
        if (description != null) {
            iterationTypeDTO.setSummary(description.getSummary());
        }
        iterationTypeDTO.setDefined(defined);
        return iterationTypeDTO;
    }
    public IterationDTO[] getTeamAreaIterations(IProcessRestService.ParmsGetIterations parms) throws TeamRepositoryException {
        // The handle is created without a state id, so the latest state of the team area is
        // fetched. The uuid must parse as a UUID, or UUID.valueOf fails before any fetch.
        ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
        final ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
        IDevelopmentLineHandle developmentLineHandle = getProcessServerService().getDevelopmentLine(teamArea);
        if (developmentLineHandle != null) {
            IProcessRestService.ParmsGetIterations getIterationsParms = new IProcessRestService.ParmsGetIterations();
            getIterationsParms.uuid = developmentLineHandle.getItemId().getUuidValue();
            getIterationsParms.includeArchived = parms.includeArchived;
            return getIterations(getIterationsParms);
        } else {
            // A team area with no development line yields an empty array rather than null, so
            // callers can iterate over the result without a check.
            return new IterationDTO[0];
        }
    }

    
    /**
     * Returns only the top-level iterations of the development line, with children nested inside
     * each DTO. Input order is kept. An empty array is returned when there are no iterations, or
     * when all of them are archived and excluded.
     */
    public IterationDTO[] getIterations(IProcessRestService.ParmsGetIterations parms) throws TeamRepositoryException{
        
        // For each iteration, check if it is current or if it has a child that is current. If so, mark all siblings that are earlier than it
        // as completed.
        List<IterationDTO> iterationDTOs = new ArrayList<IterationDTO>();
        IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
        IDevelopmentLine developmentLine = (IDevelopmentLine) getRepoItemService().fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
        IIteration[] currentIterations = getProcessService().getCurrentIterations(developmentLineHandle);       
        IIterationHandle[] iterationHandles = developmentLine.getIterations();
        boolean includeArchived = parms.includeArchived;
        for (final IIterationHandle handle : iterationHandles) {
            IterationDTO iterationDTO = RestFactory.eINSTANCE.createIterationDTO();
            IIteration iteration = (IIteration) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
            // An archived iteration is skipped before any DTO field is set, and its whole subtree
            // is dropped with it. A current iteration under an archived parent is then never
            // visited, so its earlier siblings are never marked completed.
            if (!includeArchived && iteration.isArchived()) {
                continue;
            }
            iterationDTO.setId(iteration.getId());
            iterationDTO.setItemId(iteration.getItemId().getUuidValue());
        	iterationDTO.setStateId(iteration.getStateId().getUuidValue());
            iterationDTO.setLabel(iteration.getLabel());
            iterationDTO.setParentItemId(developmentLine.getItemId().getUuidValue());            
            iterationDTO.setStartDate(iteration.getStartDate()); 
            iterationDTO.setEndDate(iteration.getEndDate());
            iterationDTO.setArchived(iteration.isArchived());
            IIterationTypeHandle iterationType = iteration.getIterationType();
            if (iterationType != null) {
            	iterationDTO.setIterationTypeItemId(iterationType.getItemId().getUuidValue());
            }  
            iterationDTO.setHasDeliverable(iteration.hasDeliverable());
            boolean currentIteration = isCurrentIteration(iteration, currentIterations);
            if (currentIteration) {
                iterationDTO.setCurrent(true);
                // Every top-level iteration added before the current one is an earlier sibling.
                // Each is flagged completed, and markCompleted flags all of its descendants too.
                // Iterations that come after the current one are left untouched.
                for (IterationDTO completedIteration : iterationDTOs) {
                    completedIteration.setCompleted(true);
                    markCompleted(completedIteration);
                }
            }
            // The DTO is added to the list before its children are processed. A later current
            // sibling therefore marks this node and, through markCompleted, the subtree that
            // processIteration has already filled in.
            iterationDTOs.add(iterationDTO);
            processIteration(iteration, iterationDTO, currentIterations, includeArchived);                        
        }
        return iterationDTOs.toArray(new IterationDTO[iterationDTOs.size()]);
    }	
	
    /**
     * Walks the children of an iteration depth-first, in stored order, attaching a DTO for each
     * child to the parent DTO. Archived children are filtered out by the same rule as top-level
     * iterations.
     */
    private void processIteration(IIteration iteration, IterationDTO iterationDTO, IIteration[] currentIterations, boolean includeArchived) throws TeamRepositoryException {
        IIterationHandle[] subIterations = iteration.getChildren();
        for(final IIterationHandle subIterationHandle : subIterations){
            IIteration subIteration = (IIteration) getRepoItemService().fetchItem(subIterationHandle, IRepositoryItemService.COMPLETE);
            if (!includeArchived && subIteration.isArchived()) {
                continue;
            }
            IterationDTO subIterationDTO = RestFactory.eINSTANCE.createIterationDTO();
            subIterationDTO.setId(subIteration.getId());
            subIterationDTO.setItemId(subIteration.getItemId().getUuidValue());
        	subIterationDTO.setStateId(subIteration.getStateId().getUuidValue());
            subIterationDTO.setLabel(subIteration.getLabel());
            subIterationDTO.setParentItemId(iteration.getItemId().getUuidValue());            
            subIterationDTO.setStartDate(subIteration.getStartDate()); 
            subIterationDTO.setEndDate(subIteration.getEndDate());
            subIterationDTO.setArchived(subIteration.isArchived());
            IIterationTypeHandle iterationType = subIteration.getIterationType();
            if (iterationType != null) {
            	subIterationDTO.setIterationTypeItemId(iterationType.getItemId().getUuidValue());
            }          
            subIterationDTO.setHasDeliverable(subIteration.hasDeliverable());
            boolean currentIteration = isCurrentIteration(subIteration, currentIterations);
            if (currentIteration) {
                subIterationDTO.setCurrent(true);
                // Only the children already attached to this parent are marked. The current child
                // is attached after this call, so it is never marked completed itself. For
                // children a, b, c with b current, a and its subtree are marked, and b and c are
                // not.
                markCompleted(iterationDTO);
            }
            iterationDTO.getIterations().add(subIterationDTO);
            processIteration(subIteration, subIterationDTO, currentIterations, includeArchived);
        }
        // If there is at least one current iteration, mark the last leaf iteration as such, this is needed to know what are sibling iterations
        // without having to fetch more parent iterations to determine which iterations in a series are leaf iterations.
        if (currentIterations.length > 0 && iteration.sameItemId(currentIterations[currentIterations.length - 1])) {
            iterationDTO.setLeaf(true);
        }
        
    }
	
    /**
     * Sets completed on every descendant of the given DTO, but not on the DTO itself. Callers that
     * want the node flagged set it themselves first. Recursion depth follows the iteration nesting
     * depth.
     */
    private void markCompleted(IterationDTO iterationDTO) {
        for (Iterator iter = iterationDTO.getIterations().iterator(); iter.hasNext();) {
            IterationDTO currentIterationDTO = (IterationDTO) iter.next();
            currentIterationDTO.setCompleted(true);
            markCompleted(currentIterationDTO);
        }        
    }
        
    /**
     * Compares by item id, not by state, so a current iteration fetched at a different state still
     * matches.
     */
    private boolean isCurrentIteration(IIteration iteration, IIteration[] currentIterations) {
        for (int i = 0; i < currentIterations.length; i++) {
            if (currentIterations[i].sameItemId(iteration)) {
                return true;
            }
        }
        return false;
    }
	
    /**
     * Post a ProcessDefinition.
     * @param parms the parameters of the process definition to post
     * @return DTO for the ProcessDefinition posted
     * @throws TeamRepositoryException if something goes wrong
     */
    public ProcessDefinitionDTO postProcessDefinition(IProcessRestService.ParmsPostProcessDefinition parms) throws TeamRepositoryException { 
        ArrayList<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
     
        // Validate required parameters
        if (parms.itemId == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (parms.stateId == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "stateId")); //$NON-NLS-1$ //$NON-NLS-2$
        }        
        // At least one of name, id or summary must be supplied. Otherwise the save would write a
        // working copy with nothing changed.
        if (parms.name == null && parms.id == null && parms.summary == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessWebUIService.PostProcessDefinitionNoUpdates")); //$NON-NLS-1$
        }   
    
        try {		    
            // Both the item id and the state id are fixed, so the edit applies to the exact state
            // the client saw. If that state is no longer the latest, the save throws
            // StaleDataException.
            IProcessDefinitionHandle processDefinitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), UUID.valueOf(parms.stateId));
            IProcessDefinition processDefinition = (IProcessDefinition) getRepoItemService().fetchState(processDefinitionHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
            itemsToSave.add(processDefinition);
            if (parms.name != null) {
                processDefinition.setName(parms.name);
            }
            if (parms.id != null) {
                processDefinition.setProcessId(parms.id);
            }
            if (parms.summary != null) {
                processDefinition.getDescription().setSummary(parms.summary);
            }
            try {
                processDefinition = (IProcessDefinition) getProcessService().saveProcessItem(processDefinition).getFirstClientItem();
            } catch (StaleDataException exception) {
                fgLog.debug(exception.getLocalizedMessage(), exception);
                // The original exception is logged only at debug level and replaced by a
                // client-facing message. The stack trace reaches the caller only through the log.
                throw new StaleDataException(Messages.getClientString("ProcessWebUIService.PostProcessDefinitionStaleData"));                 //$NON-NLS-1$
            }
            List definitionAsList = Arrays.asList(new IProcessDefinition[] {processDefinition});
            return (ProcessDefinitionDTO) processDefinitionsToDTOs(definitionAsList).get(0);
        } catch (PermissionDeniedException exception) {
            // Permission failures are rethrown as a cancelled operation that carries only the
            // message text.
            throw new TeamOperationCanceledException(exception.getMessage());
        }            
    }       
        
    public String postProjectArea(IProcessRestService.ParmsPostProjectArea projectAreaParms) throws TeamRepositoryException {
        try {
            final List<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
            if (projectAreaParms.itemId == null) {
                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            IProjectArea projectArea;
            // The literal "new" creates a fresh project area in place of fetching one. In that
            // branch the visibility flags and stateId are not read. The same literal is checked
            // again before saving to choose the create path.
            if (projectAreaParms.itemId.equals("new")) { //$NON-NLS-1$
                projectArea = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
                IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) projectArea.getItemHandle();
            }
            else {
                // stateId is only validated here, by UUID.valueOf, and only for existing project
                // areas.
                IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaParms.itemId), UUID.valueOf(projectAreaParms.stateId));
                projectArea = (IProjectArea) getRepoItemService().fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                ((ProjectArea) projectArea).setInternalPublic(projectAreaParms.publicVisible);
                ((ProjectArea) projectArea).setInternalVisibleToMembers(projectAreaParms.memberVisible);
                ((ProjectArea) projectArea).setInternalVisibleToAccessList(projectAreaParms.specificUserVisible);

            }
            itemsToSave.add(projectArea);
            if (projectAreaParms.name != null) {
                projectArea.setName(projectAreaParms.name);
            }
            if (projectAreaParms.summary != null) {
                 projectArea.getDescription().setSummary(projectAreaParms.summary);
            }
            if (projectAreaParms.description != null) {
                try {
                    byte[] descBytes = getBytes(projectAreaParms.description);
                    ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
                    // Computing the hash reads the stream to its end. reset then rewinds to the
                    // start, since a ByteArrayInputStream's mark defaults to position zero, so
                    // storeContent3 receives all descBytes.length bytes.
                    HashCode contentHashCode = HashCode.createHashCode(descStream);
                    descStream.reset();
                    IContent description = getContentService().storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, descStream, descBytes.length, null, contentHashCode);  //$NON-NLS-1$ //$NON-NLS-2$
                    projectArea.getDescription().setDetails(description);
                } catch (UnsupportedEncodingException e) {
                    throw new TeamRepositoryException(e);
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
            
            ((ProjectArea) projectArea).setIsProcessProvider(projectAreaParms.isProcessProvider);
            String owningApplicationKey = projectAreaParms.owningApplicationKey;
            projectArea.setOwningApplicationKey(owningApplicationKey);
            changeLinks(projectAreaParms, projectArea, itemsToSave);
            String specificationXML = manipulateRoles(projectAreaParms, projectArea);
            // A new project area only gets the role changes. Iteration moves, permissions,
            // operation behavior and configuration data need a stored process specification, so
            // they run only for existing areas, in this order, each feeding its XML output to the
            // next.
            if (!projectArea.isNewItem()) {
                specificationXML = moveIterationInProcessSpecification(projectAreaParms, projectArea, specificationXML);
                specificationXML = changePermissions(projectAreaParms, projectArea, specificationXML);
                specificationXML = changeOperationBehavior(projectAreaParms, projectArea, specificationXML);
                // if we have any config data, let's change it
                specificationXML = changeOSGiBasedConfigurationData(projectAreaParms,projectArea, specificationXML);
            }
            // A null specification means no step produced changes, so the stored compiled XML
            // content is left untouched.
            if (specificationXML != null) {
                updateContent(projectArea, specificationXML, "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
            }
            if (projectAreaParms.jsonMembers != null) {
                try {
                    final JSONObject jsonMembersObject = JSONObject.parse(new StringReader(projectAreaParms.jsonMembers));
                    changeMembers(jsonMembersObject, projectArea);
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonMembers"), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            if (projectAreaParms.jsonAdmins != null) {
                try {
                    final JSONObject jsonAdmins = JSONObject.parse(new StringReader(projectAreaParms.jsonAdmins));
                    changeAdministrators(jsonAdmins, projectArea);
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonAdmins"), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
                
            }
            IContributorHandle[] membersToGiveReadAccess = convertToContributorHandles(projectAreaParms.membersToGiveReadAccess);
            IContributorHandle[] membersToRemoveReadAccess = convertToContributorHandles(projectAreaParms.membersToRemoveReadAccess);
            ReadAccessListHandle readAccessListHandle = (ReadAccessListHandle) ((ProjectArea) projectArea).getReadAccessList();
            ReadAccessList readAccessList = null;
            // The read access list is fetched and saved only when contributors are actually added
            // or removed. This avoids a needless save and a possible stale-data conflict.
            if (membersToGiveReadAccess.length > 0 || membersToRemoveReadAccess.length > 0) {
                readAccessList = (ReadAccessList) getRepoItemService().fetchItem(readAccessListHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();            
                readAccessList.addContributors(membersToGiveReadAccess);
                readAccessList.removeContributors(membersToRemoveReadAccess);
                itemsToSave.add(readAccessList);
            }
            // newItemMap collects handles for items created in this request. retrievedItemMap
            // holds the stored copies of fetched items. Both are shared by the iteration-type,
            // timeline, iteration and ordering steps below, so those steps must run in this order.
            HashMap<String, IItemHandle> newItemMap = new HashMap<String, IItemHandle>();
            HashMap<String, IProcessItem> retrievedItemMap = new HashMap<String, IProcessItem>();
            if (projectAreaParms.jsonIterationTypes != null && projectAreaParms.jsonIterationTypes.length > 0) {
                for (int i = 0; i < projectAreaParms.jsonIterationTypes.length; i++) {
                    IIterationType iterationType = configureIterationType(newItemMap, projectArea, projectAreaParms.jsonIterationTypes[i]);
                    projectArea.addIterationType(iterationType);
                    itemsToSave.add(iterationType);
                }
            }       
            if (projectAreaParms.jsonTimelines != null && projectAreaParms.jsonTimelines.length > 0) {
                for (int i = 0; i < projectAreaParms.jsonTimelines.length; i++) {
                    IDevelopmentLine timeline = configureTimeline(newItemMap, retrievedItemMap, projectArea, projectAreaParms.jsonTimelines[i]);
                    projectArea.addDevelopmentLine(timeline);
                    itemsToSave.add(timeline);
                }
            }            
            if (projectAreaParms.jsonIterations != null && projectAreaParms.jsonIterations.length > 0) {
                configureIterations(itemsToSave, newItemMap, retrievedItemMap, projectAreaParms.jsonIterations);
            }
            // The ordering and current-iteration steps run after all timelines and iterations have
            // been configured, because they resolve items through newItemMap.
            orderTimelineIterations(projectAreaParms, itemsToSave, newItemMap);       
            orderIterations(projectAreaParms, itemsToSave, newItemMap);
            configureCurrentIteration(projectAreaParms, itemsToSave, newItemMap);
            if (projectAreaParms.removeRemoteProcessConsumers) {
                ((ProjectArea) projectArea).removeRemoteProcessConsumers();
            }
            
            IItem[] savedItems = null;
            IProjectArea savedProjectArea = null;
            if (!projectAreaParms.itemId.equals("new")) { //$NON-NLS-1$
                if (projectAreaParms.contentPath != null) {
                    projectArea.setProcessContentPath(projectAreaParms.contentPath);
                }
                setProcessProvider(projectAreaParms, projectArea);
                try {
                    // Timelines that are unchanged from the stored ones are not saved again
                    List<IProcessItem> itemsToRemove = new ArrayList<IProcessItem>();
                    for (IProcessItem itemToBeSaved : itemsToSave) {
                        if (itemToBeSaved instanceof IDevelopmentLine) {
                            IProcessItem itemInDatabase = retrievedItemMap.get(itemToBeSaved.getItemId().getUuidValue());
                            if (itemInDatabase != null && ProcessItemComparisonUtil.equalTimeline((IDevelopmentLine)itemInDatabase, (IDevelopmentLine)itemToBeSaved)) {
                                itemsToRemove.add(itemToBeSaved);
                            }
                        }
                    }
                    itemsToSave.removeAll(itemsToRemove);
                    savedItems = getProcessService().saveProcessItems(itemsToSave.toArray(new IProcessItem[itemsToSave.size()])).getClientItems();
                    // The saved project area is located by its name in the returned items. A null
                    // result here would fail at the return below.
                    savedProjectArea = (IProjectArea) findItem(savedItems, IProjectArea.ITEM_TYPE, projectArea.getName());
                } catch (StaleDataException exception) {
                    fgLog.debug(exception.getLocalizedMessage(), exception);
                    throw new StaleDataException(Messages.getClientString("ProcessWebUIService.StaleDataSavingProjectArea")); //$NON-NLS-1$
                }
            
            } else {
                if (projectAreaParms.processUuid != null) {
                    IProcessDefinitionHandle definitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(                
                        UUID.valueOf(projectAreaParms.processUuid), null);
                    projectArea.setProcessDefinition(definitionHandle);
                } else {   
                    setProcessProvider(projectAreaParms, projectArea);
                }
                if (projectAreaParms.processLocale != null && projectAreaParms.processLocale.length() > 0) {
                    String normalizedLocaleString = stringToLocale(projectAreaParms.processLocale, "-").toString();  //$NON-NLS-1$
                    ((ProjectArea) projectArea).setLocale(normalizedLocaleString);                                    
                }
                savedItems = getProcessService().saveProcessItems(itemsToSave.toArray(new IProcessItem[itemsToSave.size()])).getClientItems();
                savedProjectArea = (IProjectArea) findItem(savedItems, IProjectArea.ITEM_TYPE, projectArea.getName());
                // Initialization needs the saved item, so it runs only after saveProcessItems has
                // returned the new project area.
                getProcessService().initializeProjectArea(savedProjectArea, null);
            }
            // The caller gets the uuid of the project area as saved, which for "new" is the uuid
            // that the repository assigned.
            return savedProjectArea.getItemId().getUuidValue();
        } catch (PermissionDeniedException exception) {
            throw new TeamOperationCanceledException(exception.getMessage());
        }
    }

}
