package com.ibm.team.process.internal.service;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import org.eclipse.osgi.util.NLS;

/**
 * Server side process service: validates process items before and after save, initializes project
 * area process data, and raises change events for process areas, development lines and read access
 * lists.
 */
public class ProcessService extends AbstractService implements IProcessService, IProcessServerService,
        IServiceContext, IProcessInternalServerService {

    private ProcessModelCache fModelCache;

    /**
     * Shared list of recently changed project identifiers. It is set up once in activate() and
     * starts empty only if nothing is stored yet.
     */
    private IDistributedOperationService.IDistributedValue<ArrayList<String>> fGlobalCacheForRecentlyChangedProjects;

    /**
     * The type code selects the cast; each code must match the interface it is cast to. Codes not
     * listed, such as 4, have no pre-save check.
     */
    private void validatePreSave(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException {
        switch (newItem.getProcessItemType()) {
        case 1:
            validateProjectAreaPreSave((IProjectArea) newItem);
            break;
        case 2:
            validateTeamAreaPreSave((ITeamArea) newItem);
            break;
        case 3:
            validateProcessDefinitionPreSave((IProcessDefinition) newItem);
            break;
        case 5:
            validateDevelopmentLinePreSave((IDevelopmentLine) newItem);
            break;
        case 6:
            validateIterationePreSave((IIteration) newItem);
            break;
        case 7:
            validateIterationTypePreSave((IIterationType) newItem);
            break;
        case 8:
            validateAttachmentPreSave((IProcessAttachment) newItem);
            break;
        case 9:
            validateReadAccessListPresave((IReadAccessList) newItem);
            break;
        case 10:
            validateProjectLinkPreSave((IProjectLink) newItem);
            break;
        }
    }

    private void validateReadAccessListPresave(IReadAccessList accessList)
            throws ProcessDataValidationException {
        if (accessList.getProjectArea() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.182")); //$NON-NLS-1$
        }
    }

    private void validateProjectLinkPreSave(IProjectLink projectLink) throws TeamRepositoryException {
        if (projectLink.getProjectArea() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.201")); //$NON-NLS-1$
        }

        String label = projectLink.getLabel();
        // trim() makes a whitespace-only value such as "  " count as empty, and the same rule
        // applies to the type and both URLs.
        if (label == null || label.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.202")); //$NON-NLS-1$
        }
        String type = projectLink.getLinkType();
        if (type == null || type.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.203")); //$NON-NLS-1$
        }
        String targetUrl = projectLink.getTargetUrl();
        if (targetUrl == null || targetUrl.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.204")); //$NON-NLS-1$
        }
        String targetServicesUrl = projectLink.getTargetServicesUrl();
        if (targetServicesUrl == null || targetServicesUrl.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.15")); //$NON-NLS-1$
        }

        // another link with the same type, targetUrl and targetServicesUrl is not allowed
        IProjectLink existing = findProjectLink(projectLink.getProjectArea(), type, targetUrl,
                targetServicesUrl);
        // The found link may be the item being saved. Matching item ids let a link be re-saved;
        // any other link with the same type and URLs is rejected.
        if (existing != null && !existing.sameItemId(projectLink)) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.18"), new String[] { label })); //$NON-NLS-1$
        }
    }

    private void validateAttachmentPreSave(IProcessAttachment attachment) throws ProcessDataValidationException, TeamRepositoryException {
        String path = attachment.getPath();
        // Only length is checked, so a path of " " passes while "" is rejected.
        if (path == null || path.length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.33")); //$NON-NLS-1$
        }

        // need an existing content reference
        IContent content = attachment.getContent();
        if (content == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.34")); //$NON-NLS-1$
        }

        // need a process container
        IProcessContainerHandle containerHandle = attachment.getProcessContainer();
        if (containerHandle == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.35")); //$NON-NLS-1$
        }
    }

    private void validateIterationTypePreSave(IIterationType type) throws ProcessDataValidationException {
        String id = type.getId();
        // The id is checked by length only; unlike development line and iteration ids, a blank id
        // of spaces is accepted.
        if (id == null || id.length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.36")); //$NON-NLS-1$
        }
        if (type.getProjectArea() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.115")); //$NON-NLS-1$
        }
    }

    /**
     * Validates the given process item together with its hierarchy, iteration structure, attachments,
     * project links and read access lists.
     *
     * @param item the item to validate
     * @throws ProcessDataValidationException
     * @throws TeamRepositoryException
     */
    public void validateProcessItem(IProcessItem item) throws ProcessDataValidationException,
            TeamRepositoryException {
        // The item is passed as both previous and new state with license checks skipped, so
        // post-save rules run against the item on its own.
        validatePreSave(item);
        validatePostSave(item, item, true);

        if (item instanceof IProcessArea) {
            IProjectArea projectArea;
            if (item instanceof IProjectArea) {
                projectArea = (IProjectArea) item;
            } else {
                IProcessArea processArea = (IProcessArea) item;
                // A team area is validated through its project area, fetched complete, because the
                // hierarchy check works on the whole project.
                projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            }
            validateHierarchy(projectArea);
        }

        // The single item is wrapped so the batch validators can be reused. The empty list passed
        // to the iteration structure check means nothing else is considered alongside it.
        IProcessItem[] items = new IProcessItem[] { item };

        validateIterationStructure(items, Collections.EMPTY_LIST);
        validateAttachments(items);
        validateProjectLinks(items);
        validateReadAccessLists(items);
    }

    /**
     * Only codes 1 to 3 have post-save checks. previousItem is cast to the same type as newItem,
     * so it must be of that type or null.
     */
    private void validatePostSave(IProcessItem previousItem, IProcessItem newItem, boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {
        switch (newItem.getProcessItemType()) {
        case 1:
            validateProjectAreaPostSave((IProjectArea)previousItem, (IProjectArea) newItem);
            break;
        case 2:
            validateTeamAreaPostSave((ITeamArea)previousItem, (ITeamArea) newItem);
            break;
        case 3:
            validateProcessDefinitionPostSave((IProcessDefinition) previousItem, (IProcessDefinition) newItem, ignoreLicenseValidation);
            break;
        }
    }

    private void validateDevelopmentLinePreSave(IDevelopmentLine newLine) throws ProcessDataValidationException {
        if(newLine.getProjectArea() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.37")); //$NON-NLS-1$
        }
        String id = newLine.getId();
        if (id == null || id.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.38")); //$NON-NLS-1$
        }

        // A start date alone is allowed, but an end date requires a start date. after() is strict,
        // so equal start and end dates pass.
        Date endDate = newLine.getEndDate();
        if (endDate != null) {
            Date startDate = newLine.getStartDate();
            if (startDate == null) {
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.192")); //$NON-NLS-1$
            }
            if (startDate.after(endDate)) {
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.193")); //$NON-NLS-1$
            }
        }
    }

    private void validateIterationePreSave(IIteration newIteration) throws ProcessDataValidationException {
        if(newIteration.getDevelopmentLine() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.39")); //$NON-NLS-1$
        }
        String id = newIteration.getId();
        if (id == null || id.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.40")); //$NON-NLS-1$
        }
        // Same date rule as development lines: end requires start, and start may equal end.
        Date endDate = newIteration.getEndDate();
        if (endDate != null) {
            Date startDate = newIteration.getStartDate();
            if (startDate == null) {
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.41")); //$NON-NLS-1$
            }
            if (startDate.after(endDate)) {
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.42")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Fetches the area's process definition, if any, and either saves the area as is or lets the
     * default initializer build its process data. The saved result is returned.
     */
    private IProjectArea initializeProcess(IProjectArea projectArea) throws TeamRepositoryException {
        IProcessDefinitionHandle definitionHandle = projectArea.getProcessDefinition();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessDefinition definition = null;
        if (definitionHandle != null) {
            definition = (IProcessDefinition)itemService.fetchItem(definitionHandle, computeProperties(definitionHandle));
        }

        // Without a definition and without either process provider, the area is saved unchanged.
        // If a provider exists, the initializer runs even though the definition is null.
        if (definition == null) {
            // These casts require the concrete ProjectArea class; any other IProjectArea
            // implementation fails with ClassCastException.
            if (((ProjectArea)projectArea).getProcessProvider() == null && ((ProjectArea)projectArea).getRemoteProcessProvider() == null) {
                // if there is no process definition and no process provider, no data will be produced
                // so just save the original one
                return (IProjectArea) itemService.saveItem(projectArea);
            }
        }

        IContentService contentService = (IContentService) getService(IContentService.class);
        // The authenticated contributor is fetched complete before it is handed to the process
        // context.
        IContributor contributor = (IContributor)itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
        ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IProcessDataInitializer initializer = new DefaultProcessDataInitializer(new ServerProcessContext(this,
                itemService,
                contentService,
                licenseService,
                contributor,
                getModelCache(),
                queryService,
                this));
        return initializer.initializeProcessData(projectArea, definition);
    }

    private ProcessModelCache getModelCache() {
        return fModelCache;
    }


    @Override
    protected void activate() {
        super.activate();

        // The cache size is 100 unless processModelCacheSize is configured, in which case the
        // configured value is used as given.
        int size = 100;
        Integer property = getIntegerConfigProperty("processModelCacheSize"); //$NON-NLS-1$
        if (property != null) {
            size = property.intValue();
        }
        fModelCache = new ProcessModelCache(size);

        //setup global (shared) cache with shared Value Holder (cluster caches)
        ClassLoader localClassLoader = getClass().getClassLoader();
        try {
            IDistributedOperationService disVHService = (IDistributedOperationService) getService(IDistributedOperationService.class);
            // Every service instance builds the same key,
            // "com.ibm.team.process.internal.service.ProcessService.globalprojectstate", so they
            // all share one value holder.
            String memberIdMapping = ProcessService.class.getName() + ".globalprojectstate"; //$NON-NLS-1$

            fGlobalCacheForRecentlyChangedProjects = disVHService.getValueHolder(memberIdMapping, new SerializeableSerializer(localClassLoader));

            // compareAndSet installs the empty list only when the holder has no value yet, so a
            // list already stored under this key is kept rather than reset on activation.
            fGlobalCacheForRecentlyChangedProjects.compareAndSet(null, new ArrayList<String>());

        } catch (TeamRepositoryException e) {
            // activate() cannot throw a checked exception, so a failure to get the shared holder
            // is rethrown unchecked and activation fails.
            throw new RuntimeException(e);
        }

    }

    @Override
    protected void deactivate() {
        super.deactivate();
        // After deactivation getModelCache() returns null until activate() runs again.
        fModelCache = null;
    }

    private void generateNotifications(IProcessItem previousItem, IProcessItem newItem)  throws TeamRepositoryException {

        switch (newItem.getProcessItemType()) {
        // Case 1 has no break, so a project area runs its own three checks and then every team
        // area check below. Adding a break here would silently drop membership, creation, common
        // property and archive events for project areas.
        case 1:

            IProcessArea previousArea = (IProcessArea) previousItem;
            IProcessArea newArea = (IProcessArea) newItem;

            // The first argument is the data file whose change is compared; project areas compare
            // this one in addition to the settings file compared in case 2.
            generateTeamDataNotifications(previousArea, newArea, "com.ibm.team.internal.process.40.compiled.xml", "com.ibm.team.process.service.processSpecificationChanged", Messages.getServerString("ProcessService.108")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            generateAccessControlModeNotifications(previousArea, newArea);

            generateServiceProviderNotifications(previousArea, newArea);

            // project areas also get the notifications of the team area case
        case 2:
            // Reassigned because a save that enters the switch at case 2 skips the assignments in
            // case 1. The variables declared there stay in scope across the whole switch but are
            // unassigned on that path.
            previousArea = (IProcessArea) previousItem;
            newArea = (IProcessArea) newItem;
            generateTeamDataNotifications(previousArea, newArea, "com.ibm.team.internal.process.settings.xml", "com.ibm.team.process.service.processCustomizationChanged", Messages.getServerString("ProcessService.93")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            generateAddedNotifications(previousArea, newArea);

            generateMembershipNofifications(previousArea, newArea);

            generateCommonPropertiesChangedNotification(previousArea, newArea);

            generateArchivedChangedNotification(previousArea, newArea);

            break;
        // Read access lists only announce themselves; there is no previous state to compare. Type
        // codes other than 1, 2 and 9 produce no notification at all.
        case 9:
            IReadAccessList accessList = (IReadAccessList) newItem;
            generateAccessControlListNotifications(accessList);

        }

    }

    private void generateMembershipNofifications(IProcessArea previousArea,
            IProcessArea newArea) {
        boolean modified = false;
        // For a new area, membership counts as changed only when it starts with at least one
        // member.
        if (previousArea == null) {
            modified = newArea.getMembers().length > 0;
        } else {
            modified = ProcessItemSaveUtil.membersModified(previousArea, newArea);
        }
        if (modified) {
            generateProcessChangeEvent(newArea, newArea,
                    "com.ibm.team.process.service.membershipChanged", //$NON-NLS-1$
                    NLS.bind(Messages.getProcessAreaString("ProcessService.27", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
        }
    }

    /**
     * Generates current iteration notifications for the saved development lines.
     *
     * @param savedItems the saved process items
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("unchecked")
    protected void generateIterationStructureNotifications(IProcessItem[] savedItems)
            throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // Only development lines that have a predecessor state are compared. A line saved for the
        // first time gets no current iteration event.
        for (int i = 0; i < savedItems.length; i++) {
            IProcessItem saved = savedItems[i];
            if (saved instanceof IDevelopmentLine) {
                IDevelopmentLine newLine = (IDevelopmentLine)saved;
                service.fetchAllStates(newLine);
                IAuditableHandle predecessorHandle = newLine.getPredecessorState();
                if (predecessorHandle != null) {
                    IDevelopmentLine previous = (IDevelopmentLine)service.fetchState(predecessorHandle, IRepositoryItemService.COMPLETE);
                    generateCurrentIterationNotifications(previous, newLine);
                }
            }
        }
    }

    private void generateCurrentIterationNotifications(IDevelopmentLine previousLine,
            IDevelopmentLine newLine) throws TeamRepositoryException {
        // only generate notifications if the value actually changes.
        if (previousLine != null && newLine != null) {
            IIterationHandle previousCurrent = previousLine.getCurrentIteration();
            IIterationHandle newCurrent = newLine.getCurrentIteration();
            // An event is raised when the current iteration is set, cleared, or moved to a
            // different item. Re-saving with the same iteration id raises nothing.
            if ((previousCurrent == null && newCurrent != null) ||
                (previousCurrent != null && newCurrent == null) ||
                (previousCurrent != null && newCurrent != null && !previousCurrent.sameItemId(newCurrent))) {

                IProjectAreaHandle areaHandle = newLine.getProjectArea();
                String message = null;
                // When the current iteration is set, the message names that iteration. When it is
                // cleared, it names the development line instead.
                if (newCurrent != null) {
                    IIteration current = (IIteration) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(newCurrent, IRepositoryItemService.COMPLETE);
                    message = NLS.bind(Messages.getProcessAreaString("ProcessService.94", areaHandle, (IRepositoryItemService) getService(IRepositoryItemService.class)), current.getLabel()); //$NON-NLS-1$
                } else {
                    message = NLS.bind(Messages.getProcessAreaString("ProcessService.95", areaHandle, (IRepositoryItemService) getService(IRepositoryItemService.class)), newLine.getLabel()); //$NON-NLS-1$
                }
                generateProcessChangeEvent(newLine, areaHandle,
                        "com.ibm.team.process.service.currentIterationChanged", message); //$NON-NLS-1$
            }
        }
    }

    private void generateAddedNotifications(IProcessArea previousArea, IProcessArea newArea)
            throws TeamRepositoryException {
        // Only creation is reported here; updates, where a previous state exists, are ignored.
        if (previousArea == null && newArea != null) {
            IProcessArea eventArea = newArea;

            // default values
            String category = "com.ibm.team.process.service.projectAreaCreated"; //$NON-NLS-1$
            String label = Messages.getProcessAreaString("ProcessService.96", eventArea, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
            if (newArea instanceof ITeamArea) {
                category = "com.ibm.team.process.service.teamAreaCreated"; //$NON-NLS-1$
                // The label is looked up while eventArea is still the team area. Only afterwards
                // is the event redirected to the owning project area, so swapping these two lines
                // changes which area the label is resolved against.
                label = Messages.getProcessAreaString("ProcessService.97", eventArea, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
                eventArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(newArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            }
            generateProcessChangeEvent(newArea, eventArea,
                    category,
                    NLS.bind(label, newArea.getName()));
        }
    }

    private void generateDeletedNotification(IProcessArea deleted)
            throws TeamRepositoryException {
        IProcessArea eventArea = deleted;

        // default values
        String category = "com.ibm.team.process.service.projectAreaDeleted"; //$NON-NLS-1$
        String description = Messages.getProcessAreaString("ProcessService.99", eventArea, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
        if (deleted instanceof ITeamArea) {
            category = "com.ibm.team.process.service.teamAreaDeleted"; //$NON-NLS-1$
            // As for creation, the description is resolved against the deleted team area before
            // the event is retargeted to its project area.
            description = Messages.getProcessAreaString("ProcessService.100", eventArea, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
            eventArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(deleted.getProjectArea(), IRepositoryItemService.COMPLETE);
        }
        generateProcessChangeEvent(deleted, eventArea,
                category,
                NLS.bind(description, deleted.getName()));

    }

    private void generateTeamDataNotifications(IProcessArea previous, IProcessArea current,
            String fileName, String category, String contentLabel) throws TeamRepositoryException {

        // There is no team data event on creation or deletion; only an update with both states
        // present is compared.
        if (previous == null || current == null) {
            return;
        }
        if (!equalTeamData(previous, current, fileName)) {
            generateProcessChangeEvent(current, current,
                    category,
                    NLS.bind(Messages.getProcessAreaString("ProcessService.102", current, (IRepositoryItemService) getService(IRepositoryItemService.class)), new String[] { contentLabel, current.getName() })); //$NON-NLS-1$
        }
    }

    /**
     * A null list is ignored. Otherwise the event is attached to the list's project area, fetched
     * complete for its name.
     */
    private void generateAccessControlListNotifications(IReadAccessList newACL) throws TeamRepositoryException{
        if (newACL == null) {
            return ;
        }
        IProjectAreaHandle areaHandle = newACL.getProjectArea();
        IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
        generateProcessChangeEvent(newACL, projectArea,
                "com.ibm.team.process.service.accessControlListChanged", //$NON-NLS-1$
                NLS.bind(Messages.getProcessAreaString("ProcessService.211", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), projectArea.getName())); //$NON-NLS-1$
    }

    private void generateAccessControlModeNotifications(IProcessArea previousArea,
            IProcessArea newArea) {
        if (previousArea instanceof ProjectArea && newArea instanceof ProjectArea) {
            // XOR flags any of the three visibility flags that flipped; flipping one is enough.
            // Both areas must be ProjectArea instances, so a newly created area (previous null)
            // never gets this event.
            if (((ProjectArea)previousArea).isInternalPublic() ^ ((ProjectArea)newArea).isInternalPublic() ||
                    ((ProjectArea)previousArea).isInternalVisibleToMembers() ^ ((ProjectArea)newArea).isInternalVisibleToMembers() ||
                    ((ProjectArea)previousArea).isInternalVisibleToAccessList() ^ ((ProjectArea)newArea).isInternalVisibleToAccessList()) {
                generateProcessChangeEvent(newArea, newArea,
                        "com.ibm.team.process.service.accessControlChanged", //$NON-NLS-1$
                        NLS.bind(Messages.getProcessAreaString("ProcessService.210", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
            }
        }
    }

    private void generateServiceProviderNotifications(IProcessArea previousArea,
            IProcessArea newArea) {
        if (newArea instanceof IProjectArea) {
            boolean modified = false;
            // For a new project area, the event fires only when it starts with at least one
            // project link.
            if (previousArea == null) {
                modified = ((IProjectArea)newArea).getProjectLinks().length > 0;
            } else if (previousArea instanceof IProjectArea) {
                modified = ProcessItemSaveUtil.serviceProvidersModified((IProjectArea)previousArea, (IProjectArea)newArea);
            }
            if (modified) {
                generateProcessChangeEvent(newArea, newArea,
                        "com.ibm.team.process.service.serviceProviderChanged", //$NON-NLS-1$
                        NLS.bind(Messages.getProcessAreaString("ProcessService.212", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
            }
        }
    }

    private void generateCommonPropertiesChangedNotification(IProcessArea previousArea, IProcessArea newArea) {
        if (ProcessItemSaveUtil.commonPropertiesModified(previousArea, newArea)) {
            generateProcessChangeEvent(newArea, newArea,
                    "com.ibm.team.process.service.commonPropertiesChanged", //$NON-NLS-1$
                    NLS.bind(Messages.getProcessAreaString("ProcessService.213", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
        }
    }

    private void generateArchivedChangedNotification(IProcessArea previousArea, IProcessArea newArea) {
        if (ProcessItemSaveUtil.archivedModified(previousArea, newArea)) {
            generateProcessChangeEvent(newArea, newArea,
                    "com.ibm.team.process.service.processAreaArchivedChanged", //$NON-NLS-1$
                    NLS.bind(Messages.getProcessAreaString("ProcessService.214", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
        }
    }

}
