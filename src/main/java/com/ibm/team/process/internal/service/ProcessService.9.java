package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.InvitationUtils;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService {

    public IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException {
        try {
            // The path is read as slash-separated names: the first is the project area, each
            // further one a team area one level deeper. For example "/Proj/Dev/UI" resolves
            // project "Proj", its root team area "Dev", then the child "UI". An empty path yields
            // null.
            URI uri = URI.create(areaURI);
            StringTokenizer tokenizer = new StringTokenizer(uri.getPath(), "/"); //$NON-NLS-1$
            if (!tokenizer.hasMoreTokens()) // must include at least the project area
                return null;
            String projectAreaName = tokenizer.nextToken();
            boolean fetchingTeamArea = tokenizer.hasMoreTokens();
            // When a team area is wanted, the caller's property list is replaced by the complete
            // set. That set is used both for the project area, whose team area hierarchy is read
            // below, and for every team area fetched on the way down.
            if (fetchingTeamArea)
                properties = IRepositoryItemService.COMPLETE;
            IProjectArea projectArea = getProjectAreaByName(projectAreaName, properties);
            if (projectArea == null)
                return null; // not found
            if (!fetchingTeamArea)
                return projectArea;

            // find (nested) team area
            ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();
            return getTeamArea(teamAreaHierarchy, teamAreaHierarchy.getRoots(), tokenizer, properties);
        } catch (IllegalArgumentException x) {
            throw new TeamRepositoryException(x); // invalid URI
        }
    }

    private IProjectArea getProjectAreaByName(String projectAreaName, String[] properties) throws TeamRepositoryException {
        if (projectAreaName != null) {

            BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            query.filter(model.name()._eq(query.newStringArg()));

            IQueryService service = (IQueryService) getService(IQueryService.class);
            // The page size is 1, so if several project areas share the name, only the first
            // returned is used.
            IItemQueryPage page = service.queryItems(query, new Object[] { projectAreaName }, 1);
            List itemHandles = page.getItemHandles();
            if (itemHandles.size() > 0) {
                IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                return (IProjectArea) itemService.fetchItem((IItemHandle) itemHandles.get(0), properties);
            }
        }
        return null;
    }

    /**
     * The caller must ensure the tokenizer has at least one token left. Each recursion consumes
     * one name and descends one level. The first missing segment makes the whole lookup return
     * null.
     */
    private ITeamArea getTeamArea(ITeamAreaHierarchy teamAreaHierarchy, Set areas, StringTokenizer path, String[] properties) throws TeamRepositoryException {
        String teamAreaName = path.nextToken();
        ITeamArea teamArea = findTeamArea(areas, teamAreaName, properties);
        if (teamArea != null) {
            if (!path.hasMoreElements())
                return teamArea;
            return getTeamArea(teamAreaHierarchy, teamAreaHierarchy.getChildren(teamArea), path, properties);
        }
        return null;
    }

    private ITeamArea findTeamArea(Set areas, String teamAreaName, String[] properties) throws TeamRepositoryException {
        ITeamAreaHandle[] areaHandles = (ITeamAreaHandle[]) areas.toArray(new ITeamAreaHandle[areas.size()]);
        IItemServiceIterator resolvedAreaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), areaHandles,
                properties);
        while (resolvedAreaIterator.hasNext()) {
            ITeamArea teamArea = (ITeamArea) resolvedAreaIterator.next();
            // The name match is exact and case-sensitive. Handles that fetch to null are skipped.
            // If siblings share a name, the first one the iterator yields wins.
            if (teamArea != null && teamAreaName.equals(teamArea.getName()))
                return teamArea;
        }
        return null;
    }

    /**
     * Returns the properties that should be retrieved for non-save operations.
     * 
     * @param handle
     * @return the properties that need to be retrieved
     */
    private String[] computeProperties(IItemHandle handle) {
        String[] properties = IRepositoryItemService.COMPLETE;
        return properties;
    }

    /**
     * Returns the properties that should be retrieved for save operations.
     * 
     * @param item
     * @return the properties that need to be retrieved
     */
    private String[] computeProperties(IItem item) {
        String[] properties = IRepositoryItemService.COMPLETE;
        return properties;
    }

    @Override
    public IItemsResponse initializeProjectArea(IProjectArea area, IOperationConfigurationInfo info) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The project area is re-fetched, so the initialized check uses the stored state rather
        // than the caller's copy.
        IProjectArea projectArea = (IProjectArea) itemService.fetchItem(area.getItemHandle(), IRepositoryItemService.COMPLETE);
        if (projectArea.isInitialized()) {
            // The current stored item is attached to the exception so the caller can see the state
            // that was already initialized.
            StaleDataException exception = new StaleDataException(Messages.getClientString("ProcessService.80")); //$NON-NLS-1$
            exception.setData(projectArea);
            throw exception;
        }
        IServerProcess serverProcess = getServerProcess(projectArea);
        // if an info object is given validate its content
        if (info != null)
            serverProcess.validateInitializationSource(info);
        InitializeProjectAreaOperation operation = new InitializeProjectAreaOperation(projectArea, this);
        IOperationReport report = serverProcess.executeInitializer(operation);
        notifyFrontingAppEventService(projectArea);
        // The project area is fetched again after the initializer, so the response carries its
        // post-initialization state.
        projectArea = (IProjectArea) itemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);
        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        response.setClientItems(new IItem[] { projectArea });
        return response;
    }

    public IItemsResponse acceptTeamInvitation(ITeamArea area) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The operation is advised and executed against the stored team area, not the instance
        // passed in.
        ITeamArea teamArea = (ITeamArea) service.fetchItem(area.getItemHandle(), IRepositoryItemService.COMPLETE);

        IServerProcess serverProcess = getServerProcess(teamArea);
        IOperationReport opReport = serverProcess.adviseAndExecute(new AcceptTeamInvitationOperation(teamArea));
        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(opReport);
        return response;
    }

    @Override
    public IObjectsResponse generateTeamInvitation(String subject, String text, String cc, IContributorHandle[] recipientHandles, IProcessAreaHandle area) throws TeamRepositoryException {
        return generateTeamInvitation2(subject, text, cc, recipientHandles, area, false);
    }

    public IObjectsResponse generateTeamInvitation2(String subject, String text, String cc, IContributorHandle[] recipients, IProcessAreaHandle area, boolean isAlwaysIncludeEclipseConnection) throws TeamRepositoryException {

        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessArea processArea = null;
        try {
            processArea = (IProcessArea) service.fetchItem(area, IRepositoryItemService.COMPLETE);
        } catch (PermissionDeniedException e) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.164")); //$NON-NLS-1$
        }
        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        GenerateTeamInvitationOperation operation = new GenerateTeamInvitationOperation(processArea, subject, text, cc, recipients, this, isAlwaysIncludeEclipseConnection);
        IItemsResponse itemsResponse = executeProcessItemSaveOperation(operation, false);

        // Only the operation report is returned; the objects response carries no client objects.
        response.setOperationReport(itemsResponse.getOperationReport());
        return response;
    }

    protected String createInvitationBody(IContributor newTeamMember, IProcessArea processArea, boolean isAlwaysInlcudeEclipseConnection) throws TeamRepositoryException {
        // The body is empty when Eclipse client connections are disabled, unless the caller forces
        // inclusion.
        if (!isAlwaysInlcudeEclipseConnection && !isEclipseClientConnectionEnabled()) {
            return ""; //$NON-NLS-1$
        }
        String content;
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) service.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        // This stays null for a project area, so the invitation content then lists no team areas.
        List teamAreaList = null;
        if (processArea instanceof ITeamArea) {
            ITeamArea teamArea = (ITeamArea) processArea;
            teamAreaList = createTeamAreaList(teamArea, projectArea);
        }
        content = InvitationUtils.generateInvitationContent(newTeamMember, teamAreaList, projectArea, getRequestRepositoryURL());
        return content;
    }

    /**
     * Constructs a list of the given team area and all its ancestors, ordered from "closest" to "most distant" ancestor.
     * 
     * @param teamArea
     * @param projectArea
     * @return A list of the given team area and all its ancestors, ordered from "closest" to "most distant" ancestor.
     * @throws TeamRepositoryException
     */
    private List createTeamAreaList(ITeamArea teamArea, IProjectArea projectArea) throws TeamRepositoryException {
        List teamAreas = new ArrayList();
        teamAreas.add(teamArea);

        ITeamAreaHandle parentHandle;
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The loop re-reads the parent of the team area fetched in the previous pass and stops at
        // a root team area, whose parent is null. For A > B > C with C given, the result is [C, B,
        // A]. The project area itself is never added.
        for (parentHandle = projectArea.getTeamAreaHierarchy().getParent(teamArea); parentHandle != null; parentHandle = projectArea.getTeamAreaHierarchy().getParent(teamArea)) {
            teamArea = (ITeamArea) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
            teamAreas.add(teamArea);
        }

        return teamAreas;
    }

    @Override
    public IObjectsResponse archiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
        // All archive changes are collected first and then saved in a single saveProcessItems call
        // inside this transaction.
        return (IObjectsResponse) runInTransaction(false, new ITransactionRunnable() {
            @Override
            public Object run() throws TeamRepositoryException {
                return doArchiveProcessItem(processItem);
            }
        });
    }

    protected Object doArchiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException, ProcessDataValidationException {
        // Any other process item type leaves this set empty, so an empty array is passed to
        // saveProcessItems.
        ItemHandleAwareHashSet itemsToSave = new ItemHandleAwareHashSet();
        // Archive the process item and all its children.
        if (processItem instanceof IProcessArea) {
            updateProcessAreaIsArchived(true, (IProcessArea) processItem, itemsToSave);
        } else if (processItem instanceof IDevelopmentLine) {
            updateDevelopmentLineIsArchived(true, (IDevelopmentLine) processItem, itemsToSave);
        } else if (processItem instanceof IIteration) {
            updateIterationIsArchived(true, (IIteration) processItem, itemsToSave);
        } else if (processItem instanceof IIterationType) {
            updateIterationTypeIsArchived(true, (IIterationTypeHandle) processItem, itemsToSave);
        }

        // Nothing is saved until the whole tree has been collected. Any stale or permission
        // failure thrown while collecting aborts before this save.
        IItemsResponse saveResponse = saveProcessItems((IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
        IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
        changeReport.addUpdated(saveResponse.getClientItems());

        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        response.setClientObjects(new Object[] { changeReport });

        response.setOperationReport(saveResponse.getOperationReport());

        return response;
    }

    private void updateDevelopmentLineIsArchived(boolean isArchived, IDevelopmentLineHandle handle, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        DevelopmentLine line = (DevelopmentLine) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
        line = (DevelopmentLine) line.getWorkingCopy();
        line.setArchived(isArchived);
        itemsToSave.add(line);

        // get iterations
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(line.getIterations(), IRepositoryItemService.COMPLETE);
        // One missing iteration aborts the archive of the whole line.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.81")); //$NON-NLS-1$
        }

        // One unreadable iteration aborts the archive; the message names the line.
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.165"), line.getLabel())); //$NON-NLS-1$
        }

        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration) iterator.next();
            updateIterationIsArchived(isArchived, child, itemsToSave);
        }
    }

    /**
     * This recurses once per nesting level, so every descendant iteration receives the same
     * archived flag.
     */
    private void updateIterationIsArchived(boolean isArchived, IIteration iter, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        Iteration iteration = (Iteration) iter.getWorkingCopy();
        iteration.setArchived(isArchived);
        itemsToSave.add(iteration);

        // When unarchiving, make sure we also unarchive the iteration type.
        IIterationTypeHandle iterationTypeHandle = iteration.getIterationType();
        // The iteration type is touched only when unarchiving; archiving an iteration never
        // archives its type.
        if (iterationTypeHandle != null && !isArchived) {
            updateIterationTypeIsArchived(isArchived, iterationTypeHandle, itemsToSave);
        }

        // get children
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
        // A missing child iteration aborts the whole operation.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.82")); //$NON-NLS-1$
        }

        // An unreadable child iteration aborts the whole operation; the message names the parent
        // iteration.
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.166"), iteration.getLabel())); //$NON-NLS-1$
        }

        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration) iterator.next();
            updateIterationIsArchived(isArchived, child, itemsToSave);
        }

    }

    private void updateProcessAreaIsArchived(boolean isArchived, IProcessArea processArea, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        Set childTeamAreaHandles;
        ITeamAreaHierarchy hierarchy;
        // Archiving a project area cascades to its development lines with their iterations, its
        // iteration types and all its team areas. Archiving a team area reaches only its
        // descendant team areas.
        if (processArea instanceof IProjectArea) {
            ProjectArea projectArea = (ProjectArea) processArea.getWorkingCopy();
            projectArea.setArchived(isArchived);

            itemsToSave.add(projectArea);

            // update the dev lines and iteration types of the project area.
            IDevelopmentLineHandle[] developmentLines = projectArea.getDevelopmentLines();
            for (int i = 0; i < developmentLines.length; i++) {
                updateDevelopmentLineIsArchived(isArchived, developmentLines[i], itemsToSave);
            }
            IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
            for (int i = 0; i < iterationTypes.length; i++) {
                updateIterationTypeIsArchived(isArchived, iterationTypes[i], itemsToSave);
            }
            hierarchy = projectArea.getTeamAreaHierarchy();
            childTeamAreaHandles = hierarchy.getRoots();
        } else {
            TeamArea teamArea = (TeamArea) processArea.getWorkingCopy();
            teamArea.setArchived(isArchived);

            itemsToSave.add(teamArea);

            // Children are looked up in the hierarchy of the stored project area, which is fetched
            // here because a team area holds only a handle to it.
            IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            hierarchy = projectArea.getTeamAreaHierarchy();
            childTeamAreaHandles = hierarchy.getChildren(teamArea);
        }

        updateTeamAreasIsArchived(isArchived, childTeamAreaHandles, hierarchy, itemsToSave);
    }

    private void updateIterationTypeIsArchived(boolean isArchived, IIterationTypeHandle handle, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        // The type is fetched fresh and a working copy is changed, so the caller's instance is not
        // modified.
        IterationType type = (IterationType) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        type.setArchived(isArchived);
        itemsToSave.add(type);
    }

    /**
     * This walks depth-first: each team area is added before its own children are visited.
     */
    private void updateTeamAreasIsArchived(boolean isArchived, Set childTeamAreaHandles, ITeamAreaHierarchy hierarchy, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        for (Iterator iter = childTeamAreaHandles.iterator(); iter.hasNext();) {
            TeamArea teamArea = (TeamArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) iter.next(), IRepositoryItemService.COMPLETE).getWorkingCopy();
            teamArea.setArchived(isArchived);
            itemsToSave.add(teamArea);
            updateTeamAreasIsArchived(isArchived, hierarchy.getChildren(teamArea), hierarchy, itemsToSave);
        }
    }

    @Override
    public IIteration[] getCurrentIterations(IDevelopmentLineHandle handle) throws TeamRepositoryException {
        // A null handle, or a line with no current iteration, yields an empty array.
        List currents = new ArrayList(3);
        if (handle != null) {
            IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
            IIterationHandle currentIteration = line.getCurrentIteration();
            if (currentIteration != null) {
                IIteration iteration = (IIteration) service.fetchItem(currentIteration, IRepositoryItemService.COMPLETE);
                while (iteration != null) {
                    // Inserting at the front orders the result from the top-level iteration down
                    // to the current one. For example, current "Sprint 3" under "Release 1" gives
                    // [Release 1, Sprint 3].
                    currents.add(0, iteration);
                    IIterationHandle parentHandle = iteration.getParent();
                    iteration = (parentHandle == null ? null : (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE));
                }
            }
        }
        return (IIteration[]) currents.toArray(new IIteration[currents.size()]);
    }

    /**
     * Unlike getCurrentIterations, the handle is fetched directly, with no null check.
     */
    public CurrentIterationInfo[] getCurrentIterationsInfo(IDevelopmentLineHandle handle) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        List infos = new ArrayList();
        IIterationHandle iterationHandle = line.getCurrentIteration();
        IIteration iteration;

        while (iterationHandle != null) {
            iteration = (IIteration) service.fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
            // A parent chain that cannot be fetched fails the whole call; the message includes the
            // line id.
            if (iteration == null)
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.83"), line.getId())); //$NON-NLS-1$
            CurrentIterationInfo iterationInfo = ProcessPackage.eINSTANCE.getProcessFactory().createCurrentIterationInfo();
            iterationInfo.setIteration(iteration);
            // The order matches getCurrentIterations: the top-level iteration comes first and the
            // current iteration last.
            infos.add(0, iterationInfo);
            IIterationTypeHandle typeHandle = iteration.getIterationType();
            if (typeHandle != null) {
                IIterationType type = (IIterationType) service.fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
                // If the iteration type is missing or cannot be fetched, the info is still
                // returned, with no type set.
                if (type != null)
                    iterationInfo.setIterationType(type);
            }
            iterationHandle = iteration.getParent();
        }

        return (CurrentIterationInfo[]) infos.toArray(new CurrentIterationInfo[infos.size()]);
    }

}
