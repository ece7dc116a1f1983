package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService,
        IServiceContext, IProcessInternalServerService {

    /**
     * Rejects a development line unless its project area resolves and lists it, all lines of that
     * area are readable with unique ids, and its top-level iterations are readable, point back to
     * it, have no parent and are archived when the line is. No still-owned top-level iteration may
     * be dropped, and the current iteration must be valid.
     */
    private void validateDevelopmentLine(final IDevelopmentLine newItem, final List previousItems)
            throws TeamRepositoryException {

        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projArea = null;

        try {
            projArea = (IProjectArea) itemService.fetchItem(newItem.getProjectArea(),
                    IRepositoryItemService.COMPLETE);
        } catch (final ItemNotFoundException e) {
            // A missing project area becomes a validation error. Permission denied is rethrown
            // with a message naming the line.
            throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.139"), //$NON-NLS-1$
                    newItem.getLabel()));
        } catch (final PermissionDeniedException e) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.140"), //$NON-NLS-1$
                    newItem.getLabel()));
        }

        // verify that the development line is contained in the project area
        final IDevelopmentLineHandle[] projAreaLineHandles = projArea.getDevelopmentLines();

        if (!containsHandle(projAreaLineHandles, newItem)) {
            throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.9"), //$NON-NLS-1$
                    newItem.getLabel(), projArea.getName()));
        }

        // collect all dev lines from project area and verify that each handle
        // is resolvable and the user has permission to read the item
        IFetchResult fetchResult = null;
        // All lines of the project area are fetched, not just this one, because id uniqueness is
        // checked across the whole area. A handle that is missing or unreadable fails the save
        // instead of being skipped.
        fetchResult = itemService.fetchItemsPermissionAware(projAreaLineHandles, null);

        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.128")); //$NON-NLS-1$
        }
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.141"), projArea //$NON-NLS-1$
                    .getName()));
        }

        // Check that the development line ids of the project area are unique
        final Set ids = new HashSet();
        final List projAreaLines = fetchResult.getRetrievedItems();

        for (Iterator it = projAreaLines.iterator(); it.hasNext();) {
            final IDevelopmentLine devLine = (IDevelopmentLine) it.next();

            // Set.add returns false for an id already seen, so the first duplicate aborts the
            // save. Example: ids "main", "dev", "main" fail on the third.
            if (!ids.add(devLine.getId())) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.8"), devLine.getId())); //$NON-NLS-1$
            }
        }

        // collect all iterations from development line and verify that each
        // handle is resolvable and the user has permission to read the item
        fetchResult = itemService.fetchItemsPermissionAware(newItem.getIterations(), null);

        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.10"), //$NON-NLS-1$
                    newItem.getLabel()));
        }
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.142"),
                    projArea.getName()));
        }

        // The archived flag is taken from the incoming line, so archiving a line in the same save
        // requires every listed iteration to arrive archived as well.
        final boolean lineIsArchived = newItem.isArchived();
        final List lineIterations = fetchResult.getRetrievedItems();

        // Check if any top level iterations that still belong to the dev line
        // were removed from it
        final IDevelopmentLine existingOrListedLine = (IDevelopmentLine) findItem(newItem, previousItems);
        if (existingOrListedLine != null) {
            final IIterationHandle[] existingLineIterations = existingOrListedLine.getIterations();
            if (existingLineIterations.length > 0) {
                final IIteration[] iterations = (IIteration[]) lineIterations.toArray(new IIteration[lineIterations
                        .size()]);
                final List removedIterations = new ArrayList();
                for (int i = 0; i < existingLineIterations.length; i++) {
                    final IIterationHandle iHandle = existingLineIterations[i];
                    // Matching is by item id, so an old handle and a new handle for the same
                    // iteration count as equal.
                    if (!containsHandle(iterations, iHandle)) {
                        removedIterations.add(iHandle);
                    }
                }

                for (Iterator it = removedIterations.iterator(); it.hasNext();) {
                    final IIterationHandle iHandle = (IIterationHandle) it.next();
                    final IIteration iteration = (IIteration) itemService.fetchItem(iHandle, IRepositoryItemService.COMPLETE);
                    // A top-level iteration dropped from the list is rejected only while its
                    // stored copy still has no parent and still names this line. An iteration that
                    // was moved under a parent or to another line may leave the list. Example:
                    // stored list {A, B}, new list {A}, and B stored with parent null and this
                    // line gives an error; if B now has a parent, the save passes.
                    if (iteration.getParent() == null && newItem.sameItemId(iteration.getDevelopmentLine())) {
                        throw new ProcessDataValidationException(NLS.bind(
                                Messages.getClientString("ProcessService.47"), //$NON-NLS-1$
                                iteration.getLabel(), newItem.getLabel()));
                    }
                }
            }
        }

        for (final Iterator it = lineIterations.iterator(); it.hasNext();) {
            final IIteration iteration = (IIteration) it.next();
            // Verify that each iteration in the 'iterations' list of the dev line contains
            // the dev line in the line field of the iteration
            if (!iteration.getDevelopmentLine().sameItemId(newItem)) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.11"), //$NON-NLS-1$
                        newItem.getLabel(), iteration.getLabel()));
            }
            // Verify that each iteration in the list does not have a parent
            if (iteration.getParent() != null) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.12"), newItem.getLabel(), //$NON-NLS-1$
                        iteration.getLabel()));
            }

            // if line is archived all iterations must be archived
            if (lineIsArchived && !iteration.isArchived()) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.13"), //$NON-NLS-1$
                        newItem.getLabel(), iteration.getLabel()));
            }
        }

        // verify the current iteration of the dev line
        validateCurrentIteration(newItem, itemService);
    }

    /**
     * A line without a current iteration passes unchecked.
     */
    private void validateCurrentIteration(final IDevelopmentLine newItem, final IRepositoryItemService itemService)
            throws TeamRepositoryException {
        final IIterationHandle currentIterationHandle = newItem.getCurrentIteration();
        if (currentIterationHandle != null) {
            IIteration currentIteration = null;

            try {
                currentIteration = (IIteration) itemService.fetchItem(currentIterationHandle, null);
            } catch (final ItemNotFoundException e) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.143"), //$NON-NLS-1$
                        newItem.getName()));
            } catch (final PermissionDeniedException e) {
                throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.144"), //$NON-NLS-1$
                        newItem.getName()));
            }

            // Verify that the current iteration contains the
            // dev line handle in the 'line' field
            final IDevelopmentLineHandle iterDevLineHandle = currentIteration.getDevelopmentLine();
            // A current iteration with no line, or with a different line, is rejected before the
            // hierarchy check runs.
            if (iterDevLineHandle == null || !iterDevLineHandle.sameItemId(newItem)) {
                throw new ProcessDataValidationException(
                        Messages.getClientString("ProcessService.14")); //$NON-NLS-1$
            }
            // Verify that the current iteration is part of the dev line's iteration hierarchy
            // by cross checking its root with the root iterations
            final IIteration[] rootIterations = getCurrentIterations(newItem);
            final IIterationHandle[] iterHandles = newItem.getIterations();
            // Only the first entry returned for the line's current iterations is compared with its
            // top-level iterations. An empty result is rejected the same way as a root outside the
            // list.
            if (rootIterations.length == 0 || !containsHandle(iterHandles, rootIterations[0])) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.232"), //$NON-NLS-1$
                        currentIteration.getLabel(), newItem.getLabel()));
            }
        }
    }

    /**
     * Checks that the iteration type's project area resolves, that it lists the type, and that all
     * type ids in that area are readable and unique.
     */
    private void validateIterationType(final IIterationType newItem) throws TeamRepositoryException {
        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projArea = null;

        // verify that the project area of the iteration type is resolvable on the server
        try {
            // Only a missing project area is translated here. A PermissionDeniedException from
            // this fetch propagates unchanged.
            projArea = (IProjectArea) itemService.fetchItem(newItem.getProjectArea(),
                    IRepositoryItemService.COMPLETE);
        } catch (final ItemNotFoundException e) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.120"), //$NON-NLS-1$
                    newItem.getId()));
        }

        // verify that the iteration type is contained in the project area
        final IIterationTypeHandle[] projAreaPeerHandles = projArea.getIterationTypes();

        if (!containsHandle(projAreaPeerHandles, newItem)) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.119"), //$NON-NLS-1$
                    newItem.getId(), projArea.getName()));
        }

        // collect all iteration types from project area and verify that each handle
        // is resolvable and the user has permission to read the item
        final IFetchResult fetchResult = itemService.fetchItemsPermissionAware(projAreaPeerHandles,
                IRepositoryItemService.COMPLETE);

        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.145"),   //$NON-NLS-1$
                    projArea.getName()));
        }
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.146"), //$NON-NLS-1$
                    projArea.getName()));
        }

        final Set ids = new HashSet();
        final List projAreaPeers = fetchResult.getRetrievedItems();

        // Check that the iteration type ids of the project area are unique
        for (final Iterator it = projAreaPeers.iterator(); it.hasNext();) {
            final IIterationType peer = (IIterationType) it.next();
            final String id = peer.getId();

            if (!ids.add(id)) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.111"),  //$NON-NLS-1$
                        projArea.getName(), id));
            }
        }

    }

    /**
     * Checks that the iteration's line resolves and that the parent (or the line, for a top-level
     * iteration) lists it. Peer ids must be unique, children still pointing here must not be
     * dropped, the listed children must point back and be archived when this iteration is, the
     * type must resolve, and the line's current iteration must be valid.
     */
    private void validateIteration(final IIteration newItem, final List previousItems)
            throws TeamRepositoryException {
        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine devLine = null;

        // verify that the development line in a iteration is resolvable on the server
        try {
            devLine = (IDevelopmentLine) itemService.fetchItem(newItem.getDevelopmentLine(),
                    IRepositoryItemService.COMPLETE);
        } catch (final ItemNotFoundException e) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.147"), //$NON-NLS-1$
                    newItem.getLabel()));
        } catch (final PermissionDeniedException e) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.148"), //$NON-NLS-1$
                    newItem.getLabel()));
        }

        IFetchResult fetchResult = null;
        List peerIterations = null;
        final IIterationHandle iterParentHandle = newItem.getParent();
        IIterationHandle[] peerIterationHandles = null;

        // Peers are the parent's children when there is a parent, otherwise the line's top-level
        // iterations. Ids must be unique only among peers, so two iterations with the same id
        // under different parents are allowed.
        if (iterParentHandle != null) {
            IIteration parentIteration = null;
            try {
                parentIteration = (IIteration) itemService.fetchItem(iterParentHandle,
                        IRepositoryItemService.COMPLETE);
            } catch (final ItemNotFoundException e) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.149"), //$NON-NLS-1$
                        newItem.getLabel()));
            } catch (final PermissionDeniedException e) {
                throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.150"), //$NON-NLS-1$
                        newItem.getLabel()));
            }

            peerIterationHandles = parentIteration.getChildren();

            // verify that the current iteration is contained in the iteration's parent
            if (!containsHandle(peerIterationHandles, newItem)) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.17"), //$NON-NLS-1$
                        newItem.getLabel(), parentIteration.getLabel()));
            }

            // collect all iterations from parent and verify that each handle is
            // resolvable and the user has permission to read the item
            fetchResult = itemService.fetchItemsPermissionAware(peerIterationHandles, null);

            if (fetchResult.getNotFoundItems().size() > 0) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.151"), //$NON-NLS-1$
                        parentIteration.getLabel()));
            }
            if (fetchResult.getPermissionDeniedItems().size() > 0) {
                throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.152"),  //$NON-NLS-1$
                        devLine.getLabel()));
            }

            peerIterations = fetchResult.getRetrievedItems();

        } else {
            // verify that the iteration is contained in the development line
            peerIterationHandles = devLine.getIterations();

            if (!containsHandle(peerIterationHandles, newItem)) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.19"), //$NON-NLS-1$
                        newItem.getLabel(), devLine.getLabel()));
            }

            // collect all iterations from development line and verify that each
            // handle is resolvable and the user has permission to read the item
            fetchResult = itemService.fetchItemsPermissionAware(peerIterationHandles, null);

            if (fetchResult.getNotFoundItems().size() > 0) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.153"), //$NON-NLS-1$
                        devLine.getLabel()));
            }
            if (fetchResult.getPermissionDeniedItems().size() > 0) {
                // For top-level iterations an unreadable peer is reported as a validation error,
                // not as a permission error.
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.154"), //$NON-NLS-1$
                        devLine.getLabel()));
            }

            peerIterations = fetchResult.getRetrievedItems();
        }

        // Check that the ids of the peer iterations are unique
        final Set ids = new HashSet();
        for (final Iterator it = peerIterations.iterator(); it.hasNext();) {
            final IIteration iteration = (IIteration) it.next();

            if (!ids.add(iteration.getId())) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.16"), iteration.getId())); //$NON-NLS-1$
            }
        }

        // Check if any children that still name this iteration as parent were removed
        final IIterationHandle[] iteratiionChildrenHandles = newItem.getChildren();
        final IIteration existingOrListedIteration = (IIteration) findItem(newItem, previousItems);
        if (existingOrListedIteration != null) {
            final IIterationHandle[] existingChildren = existingOrListedIteration.getChildren();
            if (existingChildren.length > 0) {
                final List removedChildren = new ArrayList();
                for (int i = 0; i < existingChildren.length; i++) {
                    final IIterationHandle child = existingChildren[i];
                    if (!containsHandle(iteratiionChildrenHandles, child)) {
                        removedChildren.add(child);
                    }
                }
                for (Iterator it = removedChildren.iterator(); it.hasNext();) {
                    final IIterationHandle handle = (IIterationHandle) it.next();
                    IIteration iteration;
                    iteration = (IIteration) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
                    // Same rule one level down. A child dropped from the children list is rejected
                    // only while its stored copy still names this iteration as parent, so
                    // re-parented children pass.
                    if (newItem.sameItemId(iteration.getParent())) {
                        throw new ProcessDataValidationException(
                                NLS.bind(
                                        Messages
                                                .getClientString("ProcessService.48"), iteration.getLabel(), //$NON-NLS-1$
                                        newItem.getLabel()));
                    }
                }
            }
        }

        // With no children there is nothing to fetch, and the parent and archive checks are
        // skipped.
        if (iteratiionChildrenHandles.length > 0) {

            final boolean isArchived = newItem.isArchived();
            final IFetchResult childResult = itemService.fetchItemsPermissionAware(iteratiionChildrenHandles,
                    IRepositoryItemService.COMPLETE);
            if (childResult.getNotFoundItems().size() > 0) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.20"),  //$NON-NLS-1$
                        newItem.getLabel()));
            }
            if (childResult.getPermissionDeniedItems().size() > 0) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.155"),  //$NON-NLS-1$
                        devLine.getLabel()));
            }

            final List children = childResult.getRetrievedItems();
            for (final Iterator it = children.iterator(); it.hasNext();) {
                final IIteration iteration = (IIteration) it.next();
                final IIterationHandle iParentHandle = iteration.getParent();

                // Each listed child must name this iteration as its parent; a child with no parent
                // or a different parent is rejected.
                if (iParentHandle == null || !iParentHandle.sameItemId(newItem)) {
                    throw new ProcessDataValidationException(NLS.bind(
                            Messages.getClientString("ProcessService.21"), //$NON-NLS-1$
                            newItem.getLabel(), iteration.getName()));
                }

                // if parent is archived all child iterations must be archived
                if (isArchived && !iteration.isArchived()) {
                    throw new ProcessDataValidationException(NLS.bind(
                            Messages.getClientString("ProcessService.22"), //$NON-NLS-1$
                            newItem.getLabel(), iteration.getLabel()));
                }

            }
        }

        final IIterationTypeHandle iterationTypeHandle = newItem.getIterationType();
        // The iteration type is optional. Only its existence and readability are checked; the
        // fetched item is not used.
        if (iterationTypeHandle != null) {
            try {
                final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                repositoryItemService.fetchItem(iterationTypeHandle, IRepositoryItemService.COMPLETE);
            } catch (final ItemNotFoundException e) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.112"), //$NON-NLS-1$
                        newItem.getLabel()));
            } catch (final PermissionDeniedException e) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.156"), //$NON-NLS-1$
                        devLine.getLabel()));
            }
        }

        // The current iteration is rechecked against the line as fetched from the server, not one
        // passed in this save, so the line's stored top-level list is what counts here.
        validateCurrentIteration(devLine, itemService);
    }

    /**
     * Validate the hierarchical relations within the model
     * 
     * @param savedItems
     *            items to be validated
     * @throws TeamRepositoryException
     */
    protected void validateItemHierarchies(final IProcessItem[] savedItems) throws TeamRepositoryException {
        // copy into hash set: several saved process areas can share one project area
        final ItemHandleAwareHashSet projAreaHandles = new ItemHandleAwareHashSet();
        for (int i = 0; i < savedItems.length; i++) {
            final IProcessItem newItem = savedItems[i];

            if (newItem instanceof IProcessArea) {
                final IProcessArea pArea = (IProcessArea) newItem;

                projAreaHandles.add(pArea.getProjectArea());
            }
        }

        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // Project areas are fetched from the de-duplicated handle set, so each area is validated
        // once even when several saved areas share it.
        final IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService,
                (IItemHandle[]) projAreaHandles.toArray(new IItemHandle[projAreaHandles.size()]),
                IRepositoryItemService.COMPLETE);

        // check the validity of each project area
        while (iter.hasNext()) {
            final IProjectArea projArea = (IProjectArea) iter.next();

            if (projArea == null) {
                try {
                    itemService.fetchItem(projArea, IRepositoryItemService.COMPLETE);
                } catch (final ItemNotFoundException e1) {
                    throw new ProcessDataValidationException(Messages.getClientString("ProcessService.157")); //$NON-NLS-1$
                } catch (final PermissionDeniedException e1) {
                    throw new PermissionDeniedException(Messages.getClientString("ProcessService.158")); //$NON-NLS-1$
                }
            }
            validateHierarchy(projArea);
        }

    }

    /**
     * Returns false for a null handle or an empty array, and compares by item id only. The array
     * itself must not be null.
     */
    private boolean containsHandle(final IItemHandle[] collection, final IItemHandle toCheck) {
        if (toCheck != null) {
            for (int i = 0; i < collection.length; i++) {
                if (toCheck.sameItemId(collection[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    @Override
    public IItemsResponse saveProcessItem(final IProcessItem newItem) throws ProcessDataValidationException,
            TeamRepositoryException {
        // Single saves go through the batch path, so one item gets the same validation as a batch.
        return saveProcessItems(new IProcessItem[] { newItem });
    }

    @Override
    public IItemsResponse saveProcessItems(final IProcessItem[] newItems) throws ProcessDataValidationException,
            TeamRepositoryException {
        // Plain saves use false for both the version-check override and the third flag.
        return saveProcessItemsWithOverride(newItems, false, false);
    }

    public IItemsResponse saveProcessItemWithOverride(IProcessItem newItem, boolean overrideVersionCheck)
            throws ProcessDataValidationException, TeamRepositoryException {
        // Same as the batch overload with a one-element array and the third flag false.
        return saveProcessItemsWithOverride(new IProcessItem[] { newItem }, overrideVersionCheck, false);
    }

    public IItemsResponse saveProcessItemsWithOverride(final IProcessItem[] newItems,
            boolean overrideVersionCheck) throws ProcessDataValidationException, TeamRepositoryException {

        return saveProcessItemsWithOverride(newItems, overrideVersionCheck, false);
    }
    
    public IItemsResponse saveProcessDefinitionImport(final IProcessItem[] newItems)
            throws ProcessDataValidationException, TeamRepositoryException {
        // Import saves never override the version check and pass true for the third flag.
        return saveProcessItemsWithOverride(newItems, false, true);
    }

    /**
     * Writes the definition to a temporary archive and turns it into content. The archive is
     * deleted even if content creation fails, and IOExceptions are wrapped.
     */
    public IContent exportProcessDefinitionWithParticipants(String processDefinitionId) throws TeamRepositoryException  {
    	try {
    		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    		IProcessDefinition processDefinition = (IProcessDefinition) itemService.fetchItem(
    				IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(processDefinitionId), null),
    				IRepositoryItemService.COMPLETE);
    		ProcessDefinitionExportHelper helper = new ProcessDefinitionExportHelper(this);
    		File processDefinitionZipFile = helper.exportProcessDefinitionToArchive(processDefinition);
    		try {
    			IContent content = helper.createBinaryContentFromFile(processDefinitionZipFile);
    			return content;
    		} finally {
    			processDefinitionZipFile.delete();
    		}
    	} catch (IOException e) {
    		throw new TeamRepositoryException(e);
    	}
    }
    
    public IItemsResponse saveProcessDefinitionImportWithParticipants(IContent processDefinitionZipFileContent,
    		String processAreaId, String processDefinitionName, boolean forceProcessAreaDeletion, 
			String gourpMembersAndRolesApplicationId) throws TeamRepositoryException {
    	IContentService contentService = (IContentService) getService(IContentService.class);
        // A generated UUID in the file name keeps concurrent uploads in the shared temporary
        // directory from colliding.
        File processTempFile = new File(contentService.getTemporaryDirectoryPath(),
                "com.ibm.team.process.upload-" + EcoreUtil.generateUUID() + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
        // Deletion on exit covers failures in the write below, which happen before the cleanup in
        // the finally block is reached.
        processTempFile.deleteOnExit();
        try {
            // The content is written only when this call created the file.
            if (processTempFile.createNewFile()) {
                FileOutputStream stream = new FileOutputStream(processTempFile);
                contentService.retrieveContent(processDefinitionZipFileContent, stream);
            }
        } catch (FileNotFoundException e) {
        	throw new TeamRepositoryException(e);
        } catch (IOException e) {
        	throw new TeamRepositoryException(e);
        }
        // The extraction directory gets its own generated name, separate from the archive file.
        final File processDestDir = new File(contentService.getTemporaryDirectoryPath(),
                "com.ibm.team.process.upload-" + EcoreUtil.generateUUID()); //$NON-NLS-1$
        processDestDir.mkdir();

        try {
            File extractProcessDir = ProcessDefinitionUtil.unzip(processTempFile, processDestDir, null, null);
            
            // A null result from unzip aborts the import before any process definition is saved.
            if (extractProcessDir == null) {
        		throw new TeamRepositoryException(Messages.getClientString("ProcessService.46")); //$NON-NLS-1$
            }
            ProcessDefinitionImportHelper helper = new ProcessDefinitionImportHelper(this);
            IProcessDefinition processDefinition = helper.saveProcessDefinitionImportWithParticipants(extractProcessDir, processAreaId, 
            		processDefinitionName, forceProcessAreaDeletion, gourpMembersAndRolesApplicationId);
            // The response carries the saved process definition as its only client item.
            IItemsResponse response = ProcessCommon.createItemsResponse();
            response.setClientItems(new IItem[] { processDefinition });
            return response;
        } catch (IOException e) {
        	throw new TeamRepositoryException(e);
        } finally {
            // Both the uploaded archive and the extraction directory are removed whether the
            // import succeeds or throws.
            if (processDestDir.exists())
                ProcessDefinitionUtil.delete(processDestDir);
            if (processTempFile.exists())
                ProcessDefinitionUtil.delete(processTempFile);
        }
    }

}
