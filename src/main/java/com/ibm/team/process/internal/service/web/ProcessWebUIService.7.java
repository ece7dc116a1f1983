package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("restriction")
public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {
	
	private static final Object ITEMID_NONE;

	private static final String[] PROCESS_AUTHORING_OPERATION_IDS;

    /**
     * Applies the process provider choices to the project area. A null field leaves that setting
     * unchanged, and ITEMID_NONE clears it. A local provider and a remote provider URL are
     * mutually exclusive, so setting one clears the other.
     */
    private void setProcessProvider(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea) {
        if (projectAreaParms.internalProcessProviderUUID != null) {
            
            if (projectAreaParms.internalProcessProviderUUID.equals(ITEMID_NONE)) {
                ((ProjectArea) projectArea).setProcessProvider(null);
            } else {
                ((ProjectArea) projectArea).setProcessProvider((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaParms.internalProcessProviderUUID), null));
                ((ProjectArea) projectArea).setRemoteProcessProviderUrl(null);
            }
        }
        if (projectAreaParms.internalRemoteProcessProviderUrl != null) {
            if (projectAreaParms.internalRemoteProcessProviderUrl.equals(ITEMID_NONE)) {
                ((ProjectArea) projectArea).setRemoteProcessProviderUrl(null);
            } else {
                ((ProjectArea) projectArea).setRemoteProcessProviderUrl(projectAreaParms.internalRemoteProcessProviderUrl);
                ((ProjectArea) projectArea).setProcessProvider(null);
            }
        }
    }
    /**
     * Moves the iterations that the client re-parented, by rewriting the process specification XML
     * in place. It returns the rewritten XML, or the input unchanged when there is nothing to
     * move. A null input means the project area's stored compiled specification is used as the
     * starting point.
     */
    @SuppressWarnings("unchecked")
    private String moveIterationInProcessSpecification(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, String specificationXML)
            throws TeamRepositoryException {
        // A null or empty array means no iteration moved, so the spec is returned untouched.
        if (projectAreaParms.jsonIterations != null && projectAreaParms.jsonIterations.length > 0) {
            try {
                JSONObject[] jsonIterations = new JSONObject[projectAreaParms.jsonIterations.length];
                for (int i = 0; i < projectAreaParms.jsonIterations.length; i++) {
                    jsonIterations[i] = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonIterations[i]));
                }
                // The stored spec is read once. After the first move, specificationXML is
                // non-null, so later moves build on the already-rewritten text instead of the
                // stored copy.
                String savedSpecificationXML = null;
                if (specificationXML == null) {
                    Map data = projectArea.getProcessData();
                    IContent customization = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
                    savedSpecificationXML = createStringFromContent(customization);
                }

                for (JSONObject jsonIteration : jsonIterations) {

                    String contextId = (String) jsonIteration.get("contextId"); //$NON-NLS-1$
                    String originalContextId = (String) jsonIteration.get("originalContextId"); //$NON-NLS-1$
                    String itemId = (String) jsonIteration.get("itemId"); //$NON-NLS-1$    

                    // Ids starting with "new" are client placeholders with no element in the spec
                    // yet, and an unchanged contextId means the iteration was not moved. Both
                    // cases are skipped.
                    if (!itemId.startsWith("new") && !contextId.equals(originalContextId)) { //$NON-NLS-1$

                        StringBuffer changedSpec = null;
                        if (specificationXML == null) {
                            changedSpec = new StringBuffer(savedSpecificationXML);
                        } else {
                            changedSpec = new StringBuffer(specificationXML);
                        }
                        // The spec is reparsed before each edit because every edit shifts the
                        // character offsets the model reports.
                        WriteableProcessSpecificationModel model = (WriteableProcessSpecificationModel) createProcessSpecificationModel(changedSpec.toString());
                        ConfigurationPath originalIterationPath = new ConfigurationPath(originalContextId);
                        IterationConfiguration iterationConfiguration = model.getIterationConfiguration(originalIterationPath);

                        // If the original path is not found in the spec, this iteration is
                        // silently left where it is.
                        if (iterationConfiguration != null) {
                            // The iteration's full XML source is copied before deletion, because
                            // the offsets refer to the text as it was before the delete.
                            String iterationText = changedSpec.substring(iterationConfiguration.getStartOffset(),
                                    iterationConfiguration.getEndOffset());
                            iterationConfiguration.getParentElement().getChildElements().remove(iterationConfiguration);

                            changedSpec.delete(iterationConfiguration.getStartOffset(), iterationConfiguration.getEndOffset());
                            specificationXML = changedSpec.toString();
                            
                            ConfigurationPath newIterationPath = new ConfigurationPath(contextId);

                            changedSpec = new StringBuffer(specificationXML);
                            model = (WriteableProcessSpecificationModel) createProcessSpecificationModel(specificationXML);
                            
                            // addIteration only yields an insertion change at the new path. It is
                            // applied, then the spec is reparsed to locate the inserted element.
                            ProcessModelChange change = model.addIteration(newIterationPath, iterationConfiguration);
                            changedSpec.replace(change.getStartOffset(), change.getEndOffset(), change.getXMLSourceChange());
                            specificationXML = changedSpec.toString();
                            
                            changedSpec = new StringBuffer(specificationXML);
                            model = (WriteableProcessSpecificationModel) createProcessSpecificationModel(specificationXML);
                            
                            iterationConfiguration = model.getIterationConfiguration(newIterationPath);
                            // The freshly inserted element is overwritten with the saved text, so
                            // the moved iteration keeps its complete original content, including
                            // children.
                            changedSpec.replace(iterationConfiguration.getStartOffset(), iterationConfiguration.getEndOffset(), iterationText);
                            specificationXML = changedSpec.toString();
                        }
                    }
                }
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                        "projectAreaParms.jsonIterations"), e); //$NON-NLS-1$
            }
        }
        return specificationXML;
    }
    
    /**
     * Builds a "name:true;name:false" string with one entry per entry of
     * PROCESS_AUTHORING_OPERATION_IDS, in the same order. The result array is matched to the ids
     * by index.
     */
    private String getProcessAuthoringLicenses() {
        String[] result = getLicenseService().checkLicenses(PROCESS_AUTHORING_OPERATION_IDS);
        String licenseInfo = ""; //$NON-NLS-1$
        
        for (int i = 0; i < result.length; i++) {
        	String str = result[i];
        	// Only the segment after the last dot is reported. For example, "x.y.edit" becomes
        	// "edit".
        	String op = PROCESS_AUTHORING_OPERATION_IDS[i].substring(PROCESS_AUTHORING_OPERATION_IDS[i].lastIndexOf('.') + 1);
        	// A null entry from checkLicenses is read as the license being granted. Any non-null
        	// entry is read as denied.
        	if (str == null) {
        		licenseInfo += op + ":true"; //$NON-NLS-1$
        	} else {
        		licenseInfo += op + ":false"; //$NON-NLS-1$
        	}
        	// The separator goes between entries only, so an empty id array yields "".
        	if (i != result.length - 1) {
        		licenseInfo += ";"; //$NON-NLS-1$
        	}
        }
        return licenseInfo;
    }
    
    /**
     * Returns the first item of the given type whose name matches exactly, or null. Types are
     * compared by identity.
     */
    private IItem findItem(IItem[] savedItems, IItemType itemType, String name) {
        for (IItem item : savedItems) {
            if (item.getItemType() == itemType) {
                IProcessItem processItem = ((IProcessItem) item);
                if (name.equals(processItem.getName())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Applies link additions and removals from the jsonLinks parameter. Null means no link
     * changes. Additions are applied before removals.
     */
    private void changeLinks(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, List<IProcessItem> itemsToSave) throws TeamRepositoryException {
        
        if (projectAreaParms.jsonLinks == null) {
            return;
        }
        try {
            JSONObject jsonLinks = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonLinks));
            JSONArray added = (JSONArray) jsonLinks.get("add"); //$NON-NLS-1$
            JSONArray removed = (JSONArray) jsonLinks.get("remove"); //$NON-NLS-1$
            if (added != null) {
                addLinks(projectArea, added, itemsToSave);
            }
            if (removed != null) {
                String[] removedLinksURLs = (String[]) removed.toArray(new String[removed.size()]);
                for (int i = 0; i < removedLinksURLs.length; i++) {
                    String[] segments = removedLinksURLs[i].split("/"); //$NON-NLS-1$
                    // The link UUID is taken as the last "/" segment of each removed link URL.
                    String removedLinkUuid = segments[segments.length - 1];
                    IProjectLinkHandle removedProjectLink = (IProjectLinkHandle) IProjectLink.ITEM_TYPE.createItemHandle(UUID.valueOf(removedLinkUuid), null);
                    projectArea.removeProjectLink(removedProjectLink);
                }
                
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                    "projectAreaParms.jsonLinks"), e); //$NON-NLS-1$
        }
    }

    /**
     * Each new link is both queued in itemsToSave and attached to the project area, so it is
     * persisted together with the area.
     */
    private void addLinks(IProjectArea projectArea, JSONArray added, List<IProcessItem> itemsToSave) {
        JSONObject[] addedLinks = (JSONObject[]) added.toArray(new JSONObject[added.size()]);
        for (int i = 0; i < addedLinks.length; i++) {
            JSONObject addedLink = addedLinks[i];
            IProjectLink newProjectLink = (IProjectLink) IProjectLink.ITEM_TYPE.createItem();
            newProjectLink.setLinkType((String) addedLink.get("linkType"));
            newProjectLink.setLabel((String) addedLink.get("label"));
            newProjectLink.setTargetUrl((String) addedLink.get("targetUrl"));
            newProjectLink.setTargetServicesUrl((String) addedLink.get("targetServicesUrl"));
            newProjectLink.setTargetConsumerRegistryUrl((String) addedLink.get("consumerRegistryUrl"));
            newProjectLink.setProjectArea(projectArea);
            itemsToSave.add(newProjectLink);
            projectArea.addProjectLink(newProjectLink);
        }
    }
    /**
     * A null id array yields an empty handle array rather than null.
     */
    private IContributorHandle[] convertToContributorHandles(String[] memberIds) {
        if (memberIds != null) {
            IContributorHandle[] contributorHandles = new IContributorHandle[memberIds.length];
            for (int i = 0; i < memberIds.length; i++) {
                contributorHandles[i] = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(memberIds[i]), null);
            }
            return contributorHandles;
        }
        return new IContributorHandle[0];
    }

    /**
     * Builds an iteration type working copy from client JSON. Ids starting with "new" create a
     * fresh item and register it in newItemMap under that placeholder, so later references to the
     * placeholder resolve to the unsaved item. Other ids fetch the exact state named by stateId
     * and edit a working copy of it.
     */
    private IIterationType configureIterationType(HashMap<String, IItemHandle> newItemMap, IProjectArea projectArea, String iterationTypeData) throws TeamRepositoryException {
        IIterationType iterationType = null;
        try {
            JSONObject jsonIterationType = (JSONObject) JSONObject.parse(new StringReader(iterationTypeData));
            String itemId = (String) jsonIterationType.get("itemId"); //$NON-NLS-1$
            if (itemId.startsWith("new")) { //$NON-NLS-1$
                iterationType = (IIterationType) IIterationType.ITEM_TYPE.createItem();
                newItemMap.put(itemId, iterationType);
            } else {
                IIterationTypeHandle iterationTypeHandle = (IIterationTypeHandle) IIterationType.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId),
                        UUID.valueOf((String) jsonIterationType.get("stateId"))); //$NON-NLS-1$
                iterationType = (IIterationType) getRepoItemService().fetchState(iterationTypeHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
            }
            // The fields below overwrite whatever the fetched state held.
            iterationType.setProjectArea(projectArea);
            iterationType.setId((String) jsonIterationType.get("id")); //$NON-NLS-1$
            iterationType.setName((String) jsonIterationType.get("name")); //$NON-NLS-1$
            iterationType.getDescription().setSummary((String) jsonIterationType.get("summary")); //$NON-NLS-1$
            ((IterationType) iterationType).setArchived((Boolean) jsonIterationType.get("archived")); //$NON-NLS-1$

            return iterationType;

        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                    "projectAreaParms.jsonIterationTypes"), e); //$NON-NLS-1$
        }
    }
    /**
     * Same pattern as configureIterationType, for timelines. The fetched, unmodified state of an
     * existing timeline is also kept in retrievedItemMap under its item id.
     */
    private IDevelopmentLine configureTimeline(HashMap<String, IItemHandle> newItemMap, HashMap<String, IProcessItem> retrievedItemMap, IProjectArea projectArea, String timelineData)
            throws TeamRepositoryException {
        IDevelopmentLine timelineWorkingCopy = null;
        try {
            JSONObject jsonTimeline = (JSONObject) JSONObject.parse(new StringReader(timelineData));
            String itemId = (String) jsonTimeline.get("itemId"); //$NON-NLS-1$
            if (itemId.startsWith("new")) { //$NON-NLS-1$
                timelineWorkingCopy = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
                newItemMap.put(itemId, timelineWorkingCopy);
            } else {
                IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId),
                        UUID.valueOf((String) jsonTimeline.get("stateId"))); //$NON-NLS-1$
                IDevelopmentLine timeline = (IDevelopmentLine) getRepoItemService().fetchState(developmentLineHandle, IRepositoryItemService.COMPLETE);
                retrievedItemMap.put(itemId, timeline);
                timelineWorkingCopy = (IDevelopmentLine) timeline.getWorkingCopy();
                
            }
            timelineWorkingCopy.setProjectArea(projectArea);
            timelineWorkingCopy.setId((String) jsonTimeline.get("id")); //$NON-NLS-1$
            timelineWorkingCopy.setName((String) jsonTimeline.get("name")); //$NON-NLS-1$
            timelineWorkingCopy.setStartDate(getDate(jsonTimeline, "startDate")); //$NON-NLS-1$
            timelineWorkingCopy.setEndDate(getDate(jsonTimeline, "endDate")); //$NON-NLS-1$

            ((DevelopmentLine) timelineWorkingCopy).setArchived((Boolean) jsonTimeline.get("archived")); //$NON-NLS-1$

            // Marking a timeline as the project timeline replaces the area's project line.
            // Unmarking clears the area's project line only when it currently is this timeline, so
            // other timelines are not touched.
            if ((Boolean) jsonTimeline.get("projectTimeline")) { //$NON-NLS-1$
                projectArea.setProjectDevelopmentLine(timelineWorkingCopy);
            } else {
                if(timelineWorkingCopy.sameItemId(projectArea.getProjectDevelopmentLine())) {
                    projectArea.setProjectDevelopmentLine(null);
                }
            }

            return timelineWorkingCopy;

        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                    "projectAreaParms.jsonTimelines"), e); //$NON-NLS-1$
        }

    }

    /**
     * Rebuilds each timeline's iteration list in the order given by its "iterations" JSON array.
     * This must run after the timelines have been configured, because a timeline is looked up in
     * newItemMap first and otherwise among itemsToSave.
     */
    private void orderTimelineIterations(IProcessRestService.ParmsPostProjectArea projectAreaParms, List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap)
            throws TeamRepositoryException {
        if (projectAreaParms.jsonTimelines != null && projectAreaParms.jsonTimelines.length > 0) {

            for (int i = 0; i < projectAreaParms.jsonTimelines.length; i++) {
                try {
                    JSONObject jsonTimeline = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonTimelines[i]));
                    JSONArray iterations = (JSONArray) jsonTimeline.get("iterations"); //$NON-NLS-1$
                    String timelineId = (String) jsonTimeline.get("itemId"); //$NON-NLS-1$
                    IDevelopmentLine timeline = (IDevelopmentLine) newItemMap.get(timelineId);
                    if (timeline == null) {
                        timeline = (IDevelopmentLine) getProcessItemToBeSaved(timelineId, itemsToSave);
                    }
                    // The list is emptied first so that the JSON order fully replaces the old one
                    // and no old entries stay behind.
                    timeline.setIterations(new IIterationHandle[0]);
                    for (Iterator iterator = iterations.iterator(); iterator.hasNext();) {
                        String itemId = (String) iterator.next();
                        // Placeholder ids resolve to the new unsaved iterations. Any other id is
                        // turned into a handle by UUID, with no state id.
                        IIterationHandle iterationHandle = (IIterationHandle) newItemMap.get(itemId);
                        if (iterationHandle == null) {
                            iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
                        }
                        timeline.addIteration(iterationHandle);
                        
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                            "projectAreaParms.jsonTimelines"), e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Sets each timeline's current iteration from "currentIterationItemId", resolving placeholders
     * through newItemMap the same way as orderTimelineIterations.
     */
    private void configureCurrentIteration(IProcessRestService.ParmsPostProjectArea projectAreaParms, List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap)
            throws TeamRepositoryException {
        if (projectAreaParms.jsonTimelines != null && projectAreaParms.jsonTimelines.length > 0) {

            for (int i = 0; i < projectAreaParms.jsonTimelines.length; i++) {
                try {
                    JSONObject jsonTimeline = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonTimelines[i]));
                    String timelineId = (String) jsonTimeline.get("itemId"); //$NON-NLS-1$
                    IDevelopmentLine timeline = (IDevelopmentLine) newItemMap.get(timelineId);
                    if (timeline == null) {
                        timeline = (IDevelopmentLine) getProcessItemToBeSaved(timelineId, itemsToSave);
                    }

                    String currentIterationItemId = (String) jsonTimeline.get("currentIterationItemId"); //$NON-NLS-1$
                    IIterationHandle currentIterationHandle = null;
                    // A missing or empty id leaves the handle null, which clears the current
                    // iteration.
                    if (currentIterationItemId != null && currentIterationItemId.length() > 0) {
                        currentIterationHandle = (IIterationHandle) newItemMap.get(currentIterationItemId);
                        if (currentIterationHandle == null) {
                            currentIterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(currentIterationItemId), null);
                        }
                    }
                    timeline.setCurrentIteration(currentIterationHandle);

                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                            "projectAreaParms.jsonTimelines"), e); //$NON-NLS-1$
                }
            }
        }
    }   

}
