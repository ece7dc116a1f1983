package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext,
IProcessInternalServerService
{

    private List fetchPreviousItems(IItem[] items) throws TeamRepositoryException
    {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult fetchResult = itemService.fetchItemsPermissionAware(items, IRepositoryItemService.COMPLETE);
        List permissionDeniedItems = fetchResult.getPermissionDeniedItems();
        if (permissionDeniedItems.size() == 1)
        {
            String message;
            Object item = permissionDeniedItems.get(0);
            if (item instanceof IProjectArea)
                message = Messages.getClientString("ProcessService.173"); //$NON-NLS-1$
            else if (item instanceof ITeamArea)
                message = Messages.getClientString("ProcessService.174"); //$NON-NLS-1$
            else if (item instanceof IDevelopmentLine)
                message = Messages.getClientString("ProcessService.175"); //$NON-NLS-1$
            else if (item instanceof IIteration)
                message = Messages.getClientString("ProcessService.176"); //$NON-NLS-1$
            else if (item instanceof IIterationType)
                message = Messages.getClientString("ProcessService.177"); //$NON-NLS-1$
            else if (item instanceof IProcessDefinition)
                message = Messages.getClientString("ProcessService.178"); //$NON-NLS-1$
            else if (item instanceof IProcessAttachment)
                message = Messages.getClientString("ProcessService.179"); //$NON-NLS-1$
            else
                message = Messages.getClientString("ProcessService.180"); //$NON-NLS-1$

            throw new PermissionDeniedException(message);
        }
        else if (permissionDeniedItems.size() > 0)
        {
            String message = Messages.getClientString("ProcessService.181"); //$NON-NLS-1$
            throw new PermissionDeniedException(message);
        }

        return fetchResult.getRetrievedItems();
    }

    private IItemsResponse saveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation)
    throws ProcessDataValidationException, TeamRepositoryException
    {
        IItemsResponse response = (IItemsResponse) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException
            {
                return doSaveProcessItemsWithOverride(newItems, forceOverride, ignoreLicenseValidation);
            }
        });
        return response;
    }

    public IServiceContext getServiceContext()
    {
        return this;
    }

    protected Object doSaveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation)
    throws TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException
    {
        // When license validation is skipped, the batch may hold only process definitions and
        // attachments; any other item type rejects the whole call before anything is written.
        if (ignoreLicenseValidation)
        {
            // Only process definitions or process attachments are allowed here.
            for (int i=0; i<newItems.length; i++)
            {
                IProcessItem processItem = newItems[i];
                if (!(processItem instanceof IProcessDefinition) && !(processItem instanceof IProcessAttachment))
                    throw new TeamRepositoryException("Illegal argument: Process definition import method may only be called for process definitions and attachments."); //$NON-NLS-1$
            }
        }

        // Application keys are set before validation and saving so that saved project areas and
        // definitions carry the key that validateProcessItemApplicationKey checks at the end.
        setApplicationKey(newItems);

	    for (int i = 0; i < newItems.length; i++)
		{
		    validatePreSave(newItems[i]);
		}

        // Contexts are set on every item before any repository fetch. An iteration or attachment
        // resolves its context through another item in this same batch, so the whole array is
        // passed along.
        setItemContexts(newItems);

        // The stored versions are fetched once here, before anything is saved. Every later step
        // compares the saved items against this list, so it must be read before the save.
        List previousItems = fetchPreviousItems(newItems);
        List operations = new ArrayList();
        List definitionsAndNewProjectAreas = new ArrayList();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ProcessItemSaveUtil.computeSaveOperations(newItems, previousItems, operations, definitionsAndNewProjectAreas, itemService, this);

        // savedList is final because the anonymous runnable below appends to it.
        final List savedList = new ArrayList();
        IOperationReport report = null;
        // Definitions and new project areas are saved directly and first, ahead of the advisable
        // operations computed for the other items.
        for (Iterator iterator = definitionsAndNewProjectAreas.iterator(); iterator.hasNext();)
        {
            IProcessItem item = (IProcessItem) iterator.next();
            item = doSaveProcessItem(item, ignoreLicenseValidation);
            savedList.add(item);
        }
        // A single operation runs directly. Several operations are wrapped in one ProcessRunnable
        // so they run under one execute call and yield one operation report.
        if (operations.size() == 1)
        {
		    IItemsResponse response = executeProcessItemSaveOperation((AdvisableOperation)operations.get(0), forceOverride);
		    IItem[] saved = response.getClientItems();
		    for (int k = 0; k < saved.length; k++)
		    {
		        savedList.add(saved[k]);
		    }
		    report = response.getOperationReport();
        }
        else if (operations.size() > 0)
        {
		    ProcessRunnable runnable = new ProcessRunnable()
            {

                public IOperationReport run(IProgressMonitor progress) throws TeamRepositoryException
		        {
		            for (Iterator iterator = operations.iterator(); iterator.hasNext();)
		            {
		                AdvisableOperation operation = (AdvisableOperation) iterator.next();
		                IItemsResponse response = executeProcessItemSaveOperation(operation, forceOverride);
	                    IItem[] saved = response.getClientItems();
	                    for (int i = 0; i < saved.length; i++)
	                    {
	                        savedList.add(saved[i]);
	                    }
		            }
		            return null;
		        }
            };
            report = execute(runnable, Messages.getClientString("ProcessService.23")); //$NON-NLS-1$
        }

        // savedList holds items in save order: direct saves first, then operation results. That
        // order can differ from newItems, so newItems is passed in for reordering.
        IProcessItem[] savedItems = reorderItems(savedList, newItems);

        // All steps from here on see the saved items. Any exception they throw propagates out of
        // the transaction runnable after the items were written in it.
        updateIterationsUsingIterationTypes(savedItems, previousItems);

        validateItemHierarchies(savedItems);

        validateIterationStructure(savedItems, previousItems);

        validateAttachments(savedItems);

        validateProjectLinks(savedItems);

        validateReadAccessLists(savedItems);

        generateIterationStructureNotifications(savedItems);

        validateProcessItemApplicationKey(savedItems);

        updateProjectAreaVisiblity(savedItems, previousItems);

        updateUserContexts(savedItems, previousItems);

        updateRemoteProcessConsumers(savedItems, previousItems);

        // This runs last, so listeners are queued only after every validation above has passed.
        getChangedProjectAreasAndNotifyChangeListeners(savedItems, previousItems);

        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        response.setClientItems(savedItems);

        return response;
    }

	/**
	 * In JTS mode the key of each project area and process definition must be a registered
	 * application. Otherwise it must equal the sentinel, which setApplicationKey assigned earlier.
	 * Other item types are not checked.
	 */
	private void validateProcessItemApplicationKey(IProcessItem[] savedItems)	throws TeamRepositoryException
	{
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				IProjectArea projectArea = (IProjectArea) item;
				String applicationKey = projectArea.getOwningApplicationKey();
				if (ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
					IApplicationContextService applicationContextService = ((IApplicationContextService) getService(IApplicationContextService.class));
					if (!applicationContextService.isRegisteredApplication(applicationKey)) {
						throw new ProcessDataValidationException(NLS.bind(
								"Invalid application ID ''{0}'' for project area ''{1}''. No such application is registered.",
								applicationKey, ((IProjectArea) projectArea).getName()));
					}
				} else if (!"JTS-Sentinel-Id".equals(applicationKey)) {
					throw new ProcessDataValidationException(NLS.bind(
							"Invalid application ID ''{0}'' for project area ''{1}''. Must be the sentinel ID.",
							applicationKey, ((IProjectArea) projectArea).getName()));
				}
			} else if (item instanceof IProcessDefinition) {
				IProcessDefinition processDef = (IProcessDefinition) item;
				String applicationKey = processDef.getOwningApplicationKey();
				if (ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
					IApplicationContextService applicationContextService = ((IApplicationContextService) getService(IApplicationContextService.class));
					if (!applicationContextService.isRegisteredApplication(applicationKey)) {
						throw new ProcessDataValidationException(
								NLS.bind(
										"Invalid application ID ''{0}'' for process template with process ID ''{1}''. No such application is registered.",
										applicationKey, ((IProcessDefinition) processDef).getProcessId()));
					}
				} else if (!"JTS-Sentinel-Id".equals(applicationKey)) {
					throw new ProcessDataValidationException(
							NLS.bind(
									"Invalid application ID ''{0}'' for process template with process ID ''{1}''. Must be the sentinel ID.",
									applicationKey, ((IProcessDefinition) processDef).getProcessId()));
				}
			}
		}
	}

    private void getChangedProjectAreasAndNotifyChangeListeners(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException
    {
        ItemHandleAwareHashSet changedProjectAreas = getChangedProjectAreas(savedItems, previousItems);
        // Send notification to listeners
        notifyProjectAreaChangeListeners(changedProjectAreas);
    }

    /**
     * checks contents of saved items, for any change of interest, and
     * returns the set of changed project areas, or null if there are none.
     * @param savedItems
     * @throws TeamRepositoryException
     */
    private ItemHandleAwareHashSet getChangedProjectAreas(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException
    {
        ItemHandleAwareHashSet changedProjectAreas = new ItemHandleAwareHashSet();
        for (IProcessItem processItem : savedItems) {
                // if any change of interest is obtained, add to list
                if (processItem instanceof IProjectArea && isChangeOfInterestToListeners((IProcessProvider)processItem, previousItems)) {
                    changedProjectAreas.add(processItem);
                }
        }
        // Returns null rather than an empty set; notifyProjectAreaChangeListeners treats null as
        // nothing to do.
        return changedProjectAreas.size() > 0 ? changedProjectAreas : null;
    }

    /**
     * @param changedProjectAreas the collection of IProjectAreas to pass to the listeners.
     * Handles null collections as a convenience.
     */
    public void notifyProjectAreaChangeListeners(Collection changedProjectAreas)
    {
        if (changedProjectAreas != null)
        {
            // Both tasks receive the same parameter array. They are deferred until the current
            // outermost transaction ends, so a nested save queues them instead of running them
            // mid-transaction.
            EObject[] taskParameters = (EObject[]) changedProjectAreas.toArray(new EObject[changedProjectAreas.size()]);
            getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "ProjectAreaChangeListenerTask",taskParameters); //$NON-NLS-1$ //$NON-NLS-2$
            getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "UpdateRecentlyChangedProjectAreasGlobalCacheTask",taskParameters); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Checks the contents of the new and old versions of the project area for any changes considered of
     * interest to project area change event listeners.
     * Throws TeamRepositoryException on repository errors
     */
    public boolean isChangeOfInterestToListeners(IProcessProvider projectOrCache, List previousItems) throws TeamRepositoryException
    {
        // The provider is looked up among the versions fetched before the save. If none is found,
        // the item is new.
        IProcessProvider previous = (IProcessProvider)findItem(projectOrCache, previousItems);

        // If there is no previous version of the project area, this must be a new
        // one and a change, so return true.
        if(previous==null)
            return true;

        IContent projectAreaContent = (IContent)projectOrCache.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        IContent previousProjectAreaContent = (IContent)previous.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        // A change in the compiled process XML counts when the content appears, disappears, or its
        // content id differs. When both sides have no content, this check reports no change.
        if((projectAreaContent!=null && previousProjectAreaContent==null) || (projectAreaContent==null && previousProjectAreaContent!=null) ||
           (projectAreaContent!=null && previousProjectAreaContent!=null && !projectAreaContent.getContentId().equals(previousProjectAreaContent.getContentId())))
        {
           // project area content has changed
           return true;
        }
        else if (projectOrCache instanceof ProjectArea)
        {
            // The cheap field and handle comparisons come first. isIterationChanged fetches
            // timelines and iterations, so it runs only if none of the earlier checks found a
            // change.
            ProjectArea newPrj = (ProjectArea)projectOrCache;
            ProjectArea oldPrj = (ProjectArea)previous;
            if (newPrj.isInternalIsProcessProvider() != oldPrj.isInternalIsProcessProvider())
                return true;
            if (!isSameItem(newPrj.getProcessProvider(), oldPrj.getProcessProvider()))
                return true;
            if (!isSameItem(newPrj.getRemoteProcessProvider(), oldPrj.getRemoteProcessProvider()))
                return true;
            if (!isSameItem(newPrj.getProjectDevelopmentLine(), oldPrj.getProjectDevelopmentLine()))
                return true;
            if(!ProcessItemComparisonUtil.isSameTeamAreaHierarchy(newPrj, oldPrj))
                return true;
            // Only the step from uninitialized to initialized counts; going the other way is not
            // treated as a change here.
            if (!oldPrj.isInitialized() && newPrj.isInitialized())
                return true;
            if (isIterationChanged(newPrj, oldPrj))
                return true;
            if (isProjectAssociationChanged(newPrj, oldPrj))
                return true;
            // No changes of interest
            return false;
        }
        else
            return false;
    }

    private boolean isProjectAssociationChanged(ProjectArea newProjectArea, ProjectArea oldProjectArea) throws TeamRepositoryException
    {
        IProjectLinkHandle[] newPrjLinks = newProjectArea.getProjectLinks();
        IProjectLinkHandle[] oldPrjLinks = oldProjectArea.getProjectLinks();
        // If exactly one side is null, this reports a change. If both are null, the reference
        // comparison is false, so it reports no change.
        if (newPrjLinks == null || oldPrjLinks == null)
          return newPrjLinks != oldPrjLinks;
        if (newPrjLinks.length != oldPrjLinks.length)
          return true;
        // Each new link must match some old link by item id. With equal lengths, the order of
        // links does not matter.
        for (IProjectLinkHandle newPrjLink : newPrjLinks)
        {
            boolean isFound = false;
            for (IProjectLinkHandle oldPrjLink : oldPrjLinks) {
                if(isSameItem(newPrjLink, oldPrjLink))
                {
                    isFound = true;
                    break;
                }
            }
            if (!isFound)
            {
                return true;
            }
        }
        return false;
    }

    private boolean isIterationChanged(final ProjectArea newProjectArea, final ProjectArea oldProjectArea) throws TeamRepositoryException
    {
        // The timelines and iterations are fetched and compared as admin.
        Boolean isIterationChanged = (Boolean) TeamServiceContext.runAsAdmin(new ITransactionRunnable<Boolean>()
        {
            public Boolean run() throws TeamRepositoryException
            {
                // The project area's previous modified time is the reference point. Any iteration
                // modified later is treated as changed, whether or not the project area itself was
                // modified.
                final Timestamp oldModifiedTime = oldProjectArea.getModified();
                final IDevelopmentLineHandle[] newTimelineHandles = newProjectArea.getDevelopmentLines();
                IRepositoryItemService itemService = (IRepositoryItemService) getPeerService(IRepositoryItemService.class);

                IItem[] newTimelines = itemService.fetchItems(newTimelineHandles, IRepositoryItemService.COMPLETE);
                for (int j = 0; j< newTimelines.length; j++)
                {
                    IDevelopmentLine newTimeline = (IDevelopmentLine) newTimelines[j];

                    // Only iterations are compared by time; a timeline's own modified time is not
                    // checked.
                    if(isIterationHierarchyChangedRecursively(newTimeline.getIterations(), oldModifiedTime))
                        return true;
                }
                return false;
            }
        });

        return isIterationChanged.booleanValue();
    }

    private boolean isIterationHierarchyChangedRecursively(IIterationHandle[] newIterationHandles, Timestamp oldModTime) throws TeamRepositoryException
    {
        // Null or empty handle arrays end the recursion with no change.
        if(newIterationHandles==null || newIterationHandles.length==0)
            return false;

        IRepositoryItemService itemService = (IRepositoryItemService) getPeerService(IRepositoryItemService.class);
        IItem[] newIterationItems = itemService.fetchItems(newIterationHandles, IRepositoryItemService.COMPLETE);
        for (int j = 0; j< newIterationItems.length; j++)
        {
            Iteration newIteration = (Iteration) newIterationItems[j];
            // check the current mod time and the mod time from earlier in the transaction
            if(  (newIteration.getModified().getTime() > oldModTime.getTime())  )
                return true;

            // Descends depth-first into child iterations and stops at the first changed one.
            if( isIterationHierarchyChangedRecursively(newIteration.getChildren(), oldModTime) )
                return true;
        }
        return false;
    }

    private boolean isSameItem(IItemHandle newItem, IItemHandle oldItem)
    {
        // Two nulls, or the same handle instance, count as the same item. A null new handle
        // against a non-null old one counts as different.
        if(newItem==oldItem)
            return true;
        if(newItem==null)
            return false;
        return newItem.sameItemId(oldItem);
    }

    private void setApplicationKey(IProcessItem[] newItems) throws TeamRepositoryException
    {
        // Outside JTS mode, every ProjectArea and ProcessDefinition is forced to the sentinel key,
        // overwriting whatever the client sent. In JTS mode the client's key is kept and validated
        // later.
        if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {

			for (int i = 0; i < newItems.length; i++) {
				IProcessItem item = newItems[i];
				if (item instanceof ProjectArea) {
					ProjectArea projectArea = (ProjectArea) item;
					projectArea.setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
				} else if (item instanceof ProcessDefinition) {
					ProcessDefinition processDefinition = (ProcessDefinition) item;
					processDefinition.setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
				}
			}
		}
    }

    private void updateAdministratorsAndUserContexts(IProjectArea projectArea) throws TeamRepositoryException
    {
        IContributorHandle creator = getAuthenticatedContributor();
        IInternalContextManagerService contextManagerService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);
        // The authenticated contributor becomes an administrator and is added to the context keyed
        // by the project area's item id, the same id computeContext assigns to project areas.
        projectArea.addAdministrator(creator);
        contextManagerService.addUserToContext(creator, projectArea.getItemId());
    }

    protected void updateProjectAreaVisiblity(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException
    {
        for (int i = 0; i < savedItems.length; i++) {
            IProcessItem item = savedItems[i];
            if (item instanceof IProjectArea)
            {
                IProjectArea savedItem = (IProjectArea)item;
                IProjectArea previousItem = (IProjectArea)findItem(savedItem, previousItems);
                // New project areas, which have no previous version, always get setPublic;
                // previousItem is then passed as null. Existing ones get it only when the public
                // flag changed.
                if ( (previousItem == null) || (((ProjectArea)savedItem).isInternalPublic()!=((ProjectArea)previousItem).isInternalPublic()) )
                    setPublic(savedItem, previousItem, ((ProjectArea)savedItem).isInternalPublic());
            }
        }
    }

    protected void setItemContexts(IProcessItem[] newItems) throws TeamRepositoryException
    {
        for (int i = 0; i < newItems.length; i++) {
            IProcessItem newItem = newItems[i];
            UUID context = computeContext(newItem, newItems);
            // computeContext returns null for any item type it does not recognize, so such items
            // reject the save here.
            if (context == null)
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.129"), newItem.getName())); //$NON-NLS-1$
            newItem.setContextId(context);
        }
    }

    private UUID computeContext(IProcessItem newItem, IProcessItem[] newItems) throws TeamRepositoryException
    {
        UUID context = null;
        // Process definitions live in the public context. A project area is its own context. Team
        // areas, timelines, iteration types, access lists and project links use the id of their
        // owning project area.
        if (newItem instanceof IProcessDefinition) {
            context = IContext.PUBLIC;
        } else if (newItem instanceof IProjectArea) {
            context = newItem.getItemId();
        } else if (newItem instanceof ITeamArea) {
            ITeamArea teamArea = (ITeamArea) newItem;
            IProjectAreaHandle prjArea = teamArea.getProjectArea();
            context = prjArea.getItemId();
        } else if (newItem instanceof IDevelopmentLine) {
            IDevelopmentLine developmentLine = (IDevelopmentLine) newItem;
            IProjectAreaHandle prjArea = developmentLine.getProjectArea();
            context = prjArea.getItemId();
        } else if (newItem instanceof IIteration) {
            IIteration iteration = (IIteration) newItem;
            IDevelopmentLineHandle lineHandle = iteration.getDevelopmentLine();
            // The timeline is looked up in the batch first, so a timeline saved together with its
            // iterations resolves even before it exists in the repository. Only if it is absent is
            // it fetched.
            IDevelopmentLine line = (IDevelopmentLine)findItem(lineHandle, newItems);
            if (line == null) {
                try
                {
                    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    line = (IDevelopmentLine)itemService.fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
                }
                catch (PermissionDeniedException e)
                {
                    // A permission failure on the timeline fetch is rethrown with the iteration's
                    // label, so the error names the item being saved.
                    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.171"), iteration.getLabel())); //$NON-NLS-1$
                }
            }
            // The recursion ends at the timeline branch, which yields the project area id.
            context = computeContext(line, newItems);
        } else if (newItem instanceof IIterationType) {
            IIterationType iterationType = (IIterationType) newItem;
            IProjectAreaHandle prjArea = iterationType.getProjectArea();
            context = prjArea.getItemId();
        } else if (newItem instanceof IProcessAttachment) {
            IProcessAttachment attachment = (IProcessAttachment) newItem;
            IProcessContainerHandle containerHandle = attachment.getProcessContainer();
            // The container is resolved like an iteration's timeline: from the batch first,
            // otherwise fetched. The attachment takes the container's context.
            IProcessContainer container= (IProcessContainer)findItem(containerHandle, newItems);
            if (container == null) {
                try
                {
                    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    container = (IProcessContainer)itemService.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
                }
                catch (PermissionDeniedException e)
                {
                    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.172"), attachment.getPath())); //$NON-NLS-1$
                }
            }
            context = computeContext(container, newItems);
        } else if (newItem instanceof IReadAccessList) {
            IReadAccessList acl = (IReadAccessList) newItem;
            context = acl.getProjectArea().getItemId();
        } else if (newItem instanceof IProjectLink) {
            IProjectLink prjLink = (IProjectLink) newItem;
            context = prjLink.getProjectArea().getItemId();
        } else if (newItem instanceof IProcessProviderCacheItem) {
            context = newItem.getItemId();
        }

        return context;
    }

}
