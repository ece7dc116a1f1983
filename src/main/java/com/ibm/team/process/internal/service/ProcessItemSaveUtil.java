/*
 * Turns a batch of edited process items into save operations, grouped by the process area each
 * item belongs to. computeSaveOperations builds an instance around the item and process services
 * and walks each new item, matching it to its earlier state by item id. Process definitions, new
 * project areas and attachments held by definitions or cache items go into a separate
 * caller-supplied list. Every other item goes into a ProjectAreaSaveOperation or
 * TeamAreaSaveOperation in the shared operations list, reusing one already there for the same
 * area. For an edited project area, the old and new team area hierarchies are walked recursively
 * to add create and remove actions, and the static predicates below compare earlier and new states
 * field by field.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.TeamAreaHierarchyException;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.util.TeamAreaHierarchy;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * <p><b>INTERNAL</b></p>
 *
 * <p>This class defines utility methods for Process items</p>
 */
public class ProcessItemSaveUtil {

    /**
     * Fetches items that are not in the batch and supplies the repository root passed to every
     * operation this class creates.
     */
    private final IRepositoryItemService fItemService;
    /**
     * Not used here beyond being handed unchanged to each new operation.
     */
    private final ProcessService fProcessService;

    /**
     * Results come back only through the two caller-supplied lists, which are appended to, never
     * cleared. Because the find helpers scan the whole operations list, operations already in it
     * for the same area are reused rather than duplicated.
     */
    public static void computeSaveOperations(IProcessItem[] newItems, List previousItems, List operations, List definitionsAndNewProjectAreas, IRepositoryItemService itemService, ProcessService processService) throws TeamRepositoryException {
        ProcessItemSaveUtil util = new ProcessItemSaveUtil(itemService, processService);
        util.doComputeSaveOperations(newItems, previousItems, operations, definitionsAndNewProjectAreas);
    }

    protected ProcessItemSaveUtil(IRepositoryItemService itemService, ProcessService processService) {
        fItemService = itemService;
        fProcessService = processService;
    }

    /**
     * Items are handled in array order, and later items reuse operations created for earlier ones.
     * The two lists are shared state for the whole pass.
     */
    private void doComputeSaveOperations(IProcessItem[] newItems, List previousItems, List operations, List definitionsAndNewProjectAreas) throws TeamRepositoryException {

        for (int i = 0; i < newItems.length; i++) {
            final IProcessItem newItem = newItems[i];
            // A null result means the item has no earlier state, so it is treated as new by the
            // handlers below.
            final IProcessItem previousItem = (IProcessItem)findItem(newItem, previousItems);

            // Definitions get no operation here; they are only collected for the caller.
            if (newItem instanceof IProcessDefinition) {
                definitionsAndNewProjectAreas.add(newItem);
            } else if (newItem instanceof IProjectArea) {
                addOperationsForProjectArea((IProjectArea)newItem, (IProjectArea)previousItem, operations, definitionsAndNewProjectAreas);
            } else if (newItem instanceof ITeamArea) {
                addOperationsForTeamArea((ITeamArea)newItem, (ITeamArea)previousItem, operations, newItems);
            } else if (newItem instanceof IProcessAttachment) {
                addOperationsForProcessAttachment((IProcessAttachment)newItem, (IProcessAttachment)previousItem, operations, definitionsAndNewProjectAreas, newItems, previousItems);
            } else {
                // Remaining item kinds are filed under the ProjectAreaSaveOperation of the project
                // area that owns them.
                IProjectAreaHandle projectAreaHandle = null;
                if (newItem instanceof IDevelopmentLine) {
                    projectAreaHandle = ((IDevelopmentLine) newItem).getProjectArea();
                } else if (newItem instanceof IIterationType) {
                    projectAreaHandle = ((IIterationType) newItem).getProjectArea();
                } else if (newItem instanceof IReadAccessList) {
                    projectAreaHandle = ((IReadAccessList) newItem).getProjectArea();
                } else if (newItem instanceof IProjectLink) {
                    projectAreaHandle = ((IProjectLink) newItem).getProjectArea();
                } else if (newItem instanceof IIteration) {
                    // An iteration has no direct project area, so it is resolved through its
                    // development line. The batch copy of the line is checked first, so a line
                    // saved in the same batch is found before falling back to the repository.
                    IDevelopmentLineHandle developmentLineHandle = ((IIteration) newItem).getDevelopmentLine();
                    if (developmentLineHandle != null) {
                        IDevelopmentLine developmentLine = (IDevelopmentLine) findItem(newItems, developmentLineHandle);
                        if (developmentLine == null) {
                            developmentLine = (IDevelopmentLine) fItemService.fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
                        }
                        if (developmentLine != null) {
                            projectAreaHandle = developmentLine.getProjectArea();
                        }
                    }
                }
                // Reached when the item is of none of the kinds above, or its project area (or its
                // iteration's line) could not be resolved; the save fails with a message naming
                // the item.
                if (projectAreaHandle == null) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessItemSaveUtil.0"), newItem)); //$NON-NLS-1$
                }
                ProjectAreaSaveOperation operation = findProjectAreaSaveOperation(operations, projectAreaHandle);
                if (operation == null) {
                    // Lookup order is previous items, then the batch, then the repository. When
                    // the project area is part of the batch, the operation is therefore built on
                    // its earlier, stored state rather than the edited one.
                    IProjectArea projectArea = (IProjectArea) findItem(projectAreaHandle, previousItems);
                    if (projectArea == null) {
                        projectArea = (IProjectArea) findItem(newItems, projectAreaHandle);
                        if (projectArea == null) {
                            projectArea = (IProjectArea) fItemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
                        }
                    }
                    operation = new ProjectAreaSaveOperation(projectArea, fProcessService, fItemService.getRepositoryRoot());
                    operations.add(operation);
                }
                // The previous item is null for a new item, which lets the operation tell creates
                // from updates.
                operation.addItem(newItem, previousItem);
            }
        }
    }

    /**
     * An existing team area gets an operation keyed on itself. A new one is keyed on its parent in
     * the project area's hierarchy, or on the project area when it is a root there.
     */
    private void addOperationsForTeamArea(ITeamArea newArea, ITeamArea previousArea, List operations, IProcessItem[] newItems) throws TeamRepositoryException {

        IProcessAreaHandle processAreaHandle = null;
        if (previousArea != null) {
            // existing team area... add operation to update the team area
            processAreaHandle = (IProcessAreaHandle)newArea;
        } else {

            // new team area... add operation to create the team area
            final IProjectAreaHandle projectAreaHandle = newArea.getProjectArea();
            // The batch copy of the project area is checked first, so when it is saved together
            // with the team area, the hierarchy read below is the one being saved.
            IProjectArea projectArea = (IProjectArea) findItem(newItems, projectAreaHandle);
            if (projectArea == null) {
                projectArea = (IProjectArea)fItemService.fetchItem(newArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            }
            // When neither the batch nor the repository yields the project area, the save fails
            // with a message naming the team area.
            if (projectArea == null) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessItemSaveUtil.1"), newArea.getName())); //$NON-NLS-1$
            }
            // if the project area has an existing parent team area add the operation to the team area
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            // A null parent means the new area is a root of the hierarchy.
            ITeamAreaHandle parentHandle = hierarchy.getParent(newArea);
            if (parentHandle != null) {
                processAreaHandle = parentHandle;
            } else {
                // otherwise add the operation to the project area
                processAreaHandle = projectArea;
            }
        }
        // Only TeamAreaSaveOperation entries are searched. When the key is the project area, this
        // is a different operation from any ProjectAreaSaveOperation for the same area.
        TeamAreaSaveOperation operation = findTeamAreaSaveOperation(operations, processAreaHandle);
        if (operation == null) {
            IProcessArea processArea = (IProcessArea) findItem(newItems, processAreaHandle);
            if (processArea == null) {
                processArea = (IProcessArea)fItemService.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
            }
            // No development line is supplied on this path.
            operation = new TeamAreaSaveOperation(processArea, null, fProcessService, fItemService.getRepositoryRoot());
            operations.add(operation);
        }
        operation.addItem(newArea, previousArea);
    }

    /**
     * The attachment's container decides where it goes. Definition and cache-item containers send
     * it to the caller's list, a project area sends it to that area's ProjectAreaSaveOperation,
     * and a team area sends it to that area's TeamAreaSaveOperation.
     */
    private void addOperationsForProcessAttachment(IProcessAttachment newAttachment, IProcessAttachment previousAttachment, List operations, List definitionsAndNewProjectAreas, IProcessItem[] newItems, List previousItems) throws TeamRepositoryException {

        final IProcessContainerHandle containerHandle = newAttachment.getProcessContainer();
        if (containerHandle instanceof IProcessDefinitionHandle || containerHandle instanceof IProcessProviderCacheItemHandle) {
            definitionsAndNewProjectAreas.add(newAttachment);
        } else {
            IProcessAreaHandle processAreaHandle = (IProcessAreaHandle)containerHandle;
            if (processAreaHandle instanceof IProjectAreaHandle) {
                ProjectAreaSaveOperation operation = findProjectAreaSaveOperation(operations, processAreaHandle);
                if (operation == null) {
                    // Unlike the path for other item kinds, the batch is not searched here; only
                    // previous items and then the repository are.
                    IProjectArea projectArea = (IProjectArea)findItem(processAreaHandle, previousItems);
                    if (projectArea == null) {
                        projectArea = (IProjectArea)fItemService.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
                    }
                    operation = new ProjectAreaSaveOperation(projectArea, fProcessService, fItemService.getRepositoryRoot());
                    operations.add(operation);
                }
                operation.addItem(newAttachment, previousAttachment);
            } else if (processAreaHandle instanceof ITeamAreaHandle) {
                TeamAreaSaveOperation operation = findTeamAreaSaveOperation(operations, processAreaHandle);
                if (operation == null) {
                    ITeamArea area = (ITeamArea)findItem(processAreaHandle, previousItems);
                    if (area == null) {
                        area = (ITeamArea)fItemService.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
                    }
                    operation = new TeamAreaSaveOperation(area, null, fProcessService, fItemService.getRepositoryRoot());
                    operations.add(operation);
                }
                operation.addItem(newAttachment, previousAttachment);
            }
        }
    }

    /**
     * A new project area is only collected for the caller. An existing one can receive field
     * actions, hierarchy operations, or a plain record of the change.
     */
    private void addOperationsForProjectArea(IProjectArea newArea, IProjectArea previousArea, List operations, List definitionsAndNewProjectAreas) throws TeamRepositoryException {

        if (previousArea == null) {
            // Adding a project area requires a specific operation
            definitionsAndNewProjectAreas.add(newArea);
        } else {
            // compute modifications to all non-hierarchy related fields (e.g. name, description) of the project area
            List actions = ProjectAreaSaveOperation.computeProjectAreaSaveActions(newArea, previousArea);
            // Only field changes found by computeProjectAreaSaveActions put the area into a
            // ProjectAreaSaveOperation here, and that operation is built on the previous state.
            if (actions.size() > 0) {
                // lookup if there is a ProjectAreaSaveOperation for the area and add the operation if not.
                ProjectAreaSaveOperation operation = findProjectAreaSaveOperation(operations, newArea);
                if (operation == null) {
                    operation = new ProjectAreaSaveOperation(previousArea, fProcessService, fItemService.getRepositoryRoot());
                    operations.add(operation);
                }
                operation.addItem(newArea, previousArea);
            }
            // The list size before and after the hierarchy pass shows whether any team area
            // operations were added.
            int length = operations.size();
            addHierarchyChangeOperations(newArea, previousArea, operations);
            int newLength = operations.size();
            // Example: a rename yields one action and is recorded above. Moving a team area with
            // no field change adds team operations, and the area is attached to the first of them.
            // A change that neither check detects is recorded here instead.
            if (newLength == length && actions.size() == 0) {
                // no hierarchy operation was added:
                // record the IProjectArea modification in the ProjectAreaSaveOperation.
                ProjectAreaSaveOperation operation = findProjectAreaSaveOperation(operations, newArea);
                if (operation == null) {
                    operation = new ProjectAreaSaveOperation(previousArea, fProcessService, fItemService.getRepositoryRoot());
                    operations.add(operation);
                }
                operation.addItem(newArea, previousArea);
            }
        }
    }

    /**
     * Linear scan that matches by item id and returns the first match, or null. Every list element
     * must be an AdvisableOperation or the cast fails.
     */
    private ProjectAreaSaveOperation findProjectAreaSaveOperation(List operations, IProcessAreaHandle processArea) {
        java.util.Iterator iter = operations.iterator();
        while (iter.hasNext()) {
            AdvisableOperation operation = (AdvisableOperation)iter.next();
            if (operation instanceof ProjectAreaSaveOperation) {
                if (processArea.sameItemId(operation.getProcessArea())) {
                    return (ProjectAreaSaveOperation)operation;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as above, restricted to TeamAreaSaveOperation entries.
     */
    private TeamAreaSaveOperation findTeamAreaSaveOperation(List operations, IProcessAreaHandle processArea) {
        java.util.Iterator iter = operations.iterator();
        while (iter.hasNext()) {
            AdvisableOperation operation = (AdvisableOperation)iter.next();
            if (operation instanceof TeamAreaSaveOperation) {
                if (processArea.sameItemId(operation.getProcessArea())) {
                    return (TeamAreaSaveOperation)operation;
                }
            }
        }
        return null;
    }

    /**
     * Array overload. The handle must be non-null because sameItemId is called on it. Note that
     * the argument order is the reverse of the list overload.
     */
    private static IProcessItem findItem(IProcessItem[] items, IProcessItemHandle handle) {

        for (int i = 0; i < items.length; i++) {
            IProcessItem item = items[i];
            if (handle.sameItemId(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * List overload. A null handle returns null without scanning, which is how a missing earlier
     * state comes back as null. The list elements must be IItem instances.
     */
    private static IItem findItem(IItemHandle handle, List items) {

        if (handle != null) {
            java.util.Iterator iter = items.iterator();
            while (iter.hasNext()) {
                IItem item = (IItem)iter.next();
                if (handle.sameItemId(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The comparison starts at the two root sets, with the project area as their parent.
     * Operations are gathered in a private list first, so the lookups during the walk see only
     * operations from this hierarchy comparison. This also lets the project area be attached to
     * the first of them before they are appended.
     */
    private void addHierarchyChangeOperations(IProjectArea newProjectArea, IProjectArea previousProjectArea, List operations) throws TeamRepositoryException {
        ITeamAreaHierarchy newHierarchy = newProjectArea.getTeamAreaHierarchy();
        ITeamAreaHierarchy previousHierarchy = previousProjectArea.getTeamAreaHierarchy();

        Set previousRoots = previousHierarchy.getRoots();
        Set newRoots = newHierarchy.getRoots();

        List teamAreaSaveOperations = new ArrayList();
        // Creates are computed before removes because the remove pass looks up the operation of an
        // area's new parent in the same list. That lookup is what turns a move into a create plus
        // a secondary remove.
        addCreateTeamAreaOperations(newHierarchy, previousHierarchy, newRoots, previousRoots, newProjectArea, teamAreaSaveOperations);
        addRemoveTeamAreaOperations(newHierarchy, previousHierarchy, newRoots, previousRoots, newProjectArea, teamAreaSaveOperations);

        // if there is no ProjectAreaSaveOperation for the project area, the new project area is
        // added to the first team area save operation
        if (findProjectAreaSaveOperation(operations, newProjectArea) == null && teamAreaSaveOperations.size() > 0) {
            // Only the first team area operation carries the project area change.
            TeamAreaSaveOperation teamAreaSaveOperation = (TeamAreaSaveOperation)teamAreaSaveOperations.get(0);
            teamAreaSaveOperation.addItem(newProjectArea, previousProjectArea);
        }
        operations.addAll(teamAreaSaveOperations);
    }

    /**
     * For each area in the new set that is missing from the previous set at the same level, a
     * "create" action is added to the operation of the parent. Areas present in both sets are
     * recursed into, using their children and themselves as the new parent; children of a new area
     * are not walked. Example: previous roots {A} and new roots {A,B}: B gets "create" on the
     * project area's operation, and A's children are then compared.
     */
    private void addCreateTeamAreaOperations(ITeamAreaHierarchy newHierarchy, ITeamAreaHierarchy previousHierarchy, Set newTeamAreas, Set previousTeamAreas, IProcessAreaHandle parentHandle, List operations) throws TeamRepositoryException {

        Iterator iter = newTeamAreas.iterator();
        while (iter.hasNext()) {
            ITeamAreaHandle newArea = (ITeamAreaHandle)iter.next();

            // Membership is tested by item id with a nested loop, not with Set.contains.
            boolean areaExists = false;
            Iterator iter2 = previousTeamAreas.iterator();
            while (iter2.hasNext()) {
                ITeamAreaHandle previousArea = (ITeamAreaHandle)iter2.next();
                if (previousArea.sameItemId(newArea)) {
                    areaExists = true;
                    break;
                }
            }

            if (!areaExists) {
                // One operation per parent, so several new children of the same parent add several
                // "create" actions to it.
                TeamAreaSaveOperation operation = findTeamAreaSaveOperation(operations, parentHandle);
                if (operation == null) {
                    // The parent is fetched from the repository, not taken from the batch, so for
                    // the project area this is its stored state.
                    IProcessArea processArea = (IProcessArea)fItemService.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                    IDevelopmentLine developmentLine = null;
                    // The development line is only looked up when the operation is first created
                    // and the area triggering it is a root. Later new roots under the same parent
                    // share that operation.
                    if (newHierarchy.getParent(newArea) == null) {
                        // This is a new root team area... add the development line
                        IDevelopmentLineHandle developmentLineHandle = newHierarchy.getDevelopmentLine(newArea);
                        if (developmentLineHandle != null) {
                            developmentLine = (IDevelopmentLine)fItemService.fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
                        }
                    }
                    operation = new TeamAreaSaveOperation(processArea, developmentLine, fProcessService, fItemService.getRepositoryRoot());
                    operations.add(operation);
                }
                // Only the action name is recorded; which child is created is not passed to the
                // operation.
                operation.addAction("create"); //$NON-NLS-1$
            } else {
                addCreateTeamAreaOperations(newHierarchy, previousHierarchy, newHierarchy.getChildren(newArea), previousHierarchy.getChildren(newArea), newArea, operations);
            }
        }
    }

    /**
     * Mirror of the create pass: each area in the previous set that is missing from the new set at
     * the same level is handled as removed or moved, and areas present in both sets are recursed
     * into.
     */
    private void addRemoveTeamAreaOperations(ITeamAreaHierarchy newHierarchy, ITeamAreaHierarchy previousHierarchy, Set newTeamAreas, Set previousTeamAreas, IProcessAreaHandle parentHandle, List operations) throws TeamRepositoryException {

        Iterator iter = previousTeamAreas.iterator();
        while (iter.hasNext()) {
            ITeamAreaHandle previousArea = (ITeamAreaHandle)iter.next();

            boolean areaExists = false;
            Iterator iter2 = newTeamAreas.iterator();
            while (iter2.hasNext()) {
                ITeamAreaHandle newArea = (ITeamAreaHandle)iter2.next();
                if (newArea.sameItemId(previousArea)) {
                    areaExists = true;
                    break;
                }
            }

            if (!areaExists) {
                TeamAreaSaveOperation operation = null;
                // The old parent is fetched even when the action ends up on the new parent's
                // operation, because it is needed as the secondary action's area.
                IProcessArea processArea = (IProcessArea)fItemService.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                // if area is being removed from the project area and added to a new parent team area, add the operation to the new parent team area
                IProcessAreaHandle newParent = null;
                // If the hierarchy lookup throws, newParent stays null and the area is handled as
                // a plain removal.
                try {
                    newParent = getTeamAreaParent(newHierarchy, previousArea);
                } catch (TeamAreaHierarchyException e) {}
                // Example: B moves from a root to a child of A. The create pass added "create" to
                // A's operation; here B's new parent is A, so that operation also gets a secondary
                // "remove" naming the project area as the old parent.
                if (newParent != null) {
                    operation = findTeamAreaSaveOperation(operations, newParent);
                    if (operation != null) {
                        operation.addSecondaryAction(processArea, "remove"); //$NON-NLS-1$
                    }
                }
                // Reached when the area was deleted outright, or when its new parent has no
                // operation in this hierarchy pass; "remove" then goes on the old parent's
                // operation.
                if (operation == null) {
                    operation = findTeamAreaSaveOperation(operations, parentHandle);
                    if (operation == null) {
                        IDevelopmentLine developmentLine = null;
                        // The previous hierarchy is checked because only it still contains the
                        // removed area.
                        if (previousHierarchy.getParent(previousArea) == null) {
                            // The removed root area's line is read from the previous hierarchy, which still holds the area.
                            IDevelopmentLineHandle developmentLineHandle = previousHierarchy.getDevelopmentLine(previousArea);
                            if (developmentLineHandle != null) {
                                developmentLine = (IDevelopmentLine)fItemService.fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
                            }
                        }
                        operation = new TeamAreaSaveOperation(processArea, developmentLine, fProcessService, fItemService.getRepositoryRoot());
                        operations.add(operation);
                    }
                    operation.addAction("remove"); //$NON-NLS-1$
                }
            } else {
                // The recursion reads the new children of the area from the new hierarchy and its
                // previous children from the previous one, keyed by the same id.
                addRemoveTeamAreaOperations(newHierarchy, previousHierarchy, newHierarchy.getChildren(previousArea), previousHierarchy.getChildren(previousArea), previousArea, operations);
            }
        }
    }

    /**
     * Returns the parent team area, or the project area when the child is a root, or null when the
     * child is not in the hierarchy. The hierarchy must be a TeamAreaHierarchy for the cast to
     * succeed.
     */
    private IProcessAreaHandle getTeamAreaParent(ITeamAreaHierarchy hierarchy, ITeamAreaHandle childArea) {

        IProcessAreaHandle parent = hierarchy.getParent(childArea);
        if (parent == null) {
            // check whether the child is a root team area
            if (hierarchy.getRoots().contains(childArea)) {
                parent = ((TeamAreaHierarchy)hierarchy).getProjectArea();
            }
        }
        return parent;
    }

    // helper method : whether the members or their roles are modified between two process areas.
    protected static boolean membersModified(IProcessArea previousArea, IProcessArea newArea) {
        // Returns true when the member counts differ, when a previous member is missing from the
        // new members, or when any previous member's "roles" data differs. Order does not matter.
        // Example: previous [a,b] and new [b,a] pass the first two checks, but if a's roles change
        // from "x" to "y", the result is true.
        IContributorHandle[] previousContributors = previousArea.getMembers();
        IContributorHandle[] newContributors = newArea.getMembers();

        if (previousContributors.length != newContributors.length) {
            return true;
        }
        for (int i = 0; i < previousContributors.length; i++) {
            IContributorHandle previousContributor = previousContributors[i];
            boolean isExsit = false;
            for (int i1 = 0; i1 < newContributors.length; i1++) {
                IContributorHandle newContributor = newContributors[i1];
                if (newContributor.sameItemId(previousContributor)) {
                    isExsit = true;
                    break;
                }
            }
            if (!isExsit) {
                return true;
            }
        }
        for (int i = 0; i < previousContributors.length; i++) {
            IContributorHandle previousContributor = previousContributors[i];
            // Roles are read only for previous members; by this point the counts match and every
            // previous member was found in the new list.
            String previousValue = previousArea.getTeamData().getContributorData(previousContributor, "roles"); //$NON-NLS-1$
            String newValue = newArea.getTeamData().getContributorData(previousContributor, "roles"); //$NON-NLS-1$

            // A null on both sides counts as equal; a null on one side only counts as a change.
            if (previousValue == null) {
                if (newValue != null) {
                    return true;
                }
            } else if (!previousValue.equals(newValue)) {
                return true;
            }

        }
        return false;
    }
    // helper method : whether the project links are modified between two project areas.
    protected static boolean serviceProvidersModified(IProjectArea previousArea, IProjectArea newArea) {
        // Only link identity is compared, and order is ignored. A link whose label alone was
        // edited gives false here; equalProjectLink compares the link fields.
        IProjectLinkHandle[] previousProjectLinks = previousArea.getProjectLinks();
        IProjectLinkHandle[] newProjectLinks = newArea.getProjectLinks();

        if (previousProjectLinks.length != newProjectLinks.length) {
            return true;
        }
        for (int i = 0; i < previousProjectLinks.length; i++) {
            IProjectLinkHandle previousProjectLink = previousProjectLinks[i];
            boolean isExist = false;
            for (int i1 = 0; i1 < newProjectLinks.length; i1++) {
                IProjectLinkHandle newProjectLink = newProjectLinks[i1];
                if (newProjectLink.sameItemId(previousProjectLink)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null old area means nothing is being archived, so the result is false. The new area must
     * be non-null.
     */
    protected static boolean isArchiving(IProcessArea oldArea, IProcessArea newArea) {
        if (oldArea != null) {
            if (oldArea.isArchived() != newArea.isArchived()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the content ids stored under the given process data key, not the bytes. Example:
     * both values missing gives false, and one value missing gives true.
     */
    protected static boolean contentModified(IProcessArea previousArea, IProcessArea newArea, String property) {

        IContent previousContent = (IContent)previousArea.getProcessData().get(property);
        IContent newContent = (IContent)newArea.getProcessData().get(property);
        if ((previousContent == null && newContent != null) || (newContent == null && previousContent != null)) {
            return true;
        }
        if (previousContent != null && newContent != null) {
            if (!previousContent.getContentId().getUuidValue().equals(newContent.getContentId().getUuidValue())) {
                return true;
            }
        }
        return false;
    }
    /**
     * A null previous attachment counts as equal, while a null new one does not. Otherwise both
     * the path and the content id must match.
     */
    protected static boolean equalAttachment(IProcessAttachment previousAttachment, IProcessAttachment newattachment) {
        if (previousAttachment == null) {
            return true;
        }

        if (newattachment == null) {
            return false;
        }
        String previousPath = previousAttachment.getPath();
        String newPath = newattachment.getPath();

        if (newPath.equals(previousPath)) {
            IContent previousContent = previousAttachment.getContent();
            IContent newContent = newattachment.getContent();
            if (newContent.getContentId().equals(previousContent.getContentId())) {
                return true;
            }
        }
        return false;

    }
    /**
     * Same null rules as equalAttachment. Target URL, label, link type and services URL must all
     * be equal, and the owning project areas are compared by item id.
     */
    protected static boolean equalProjectLink(IProjectLink previousProjectLink, IProjectLink newProjectLink) {
        if (previousProjectLink == null) {
            return true;
        }

        if (newProjectLink == null) {
            return false;
        }
        String previousTargetUrl = previousProjectLink.getTargetUrl();
        String newtargetUrl = newProjectLink.getTargetUrl();
        if (newtargetUrl.equals(previousTargetUrl)) {
            String previousLabel = previousProjectLink.getLabel();
            String newLabel = newProjectLink.getLabel();
            if (newLabel.equals(previousLabel)) {
                String previousLinkType = previousProjectLink.getLinkType();
                String newLinkType = newProjectLink.getLinkType();
                if (newLinkType.equals(previousLinkType)) {
                    String previousTargetServicesUrl = previousProjectLink.getTargetServicesUrl();
                    String newServicesUrl = newProjectLink.getTargetServicesUrl();
                    if (newServicesUrl.equals(previousTargetServicesUrl)) {
                        if (newProjectLink.getProjectArea().getItemId().equals(previousProjectLink.getProjectArea().getItemId())) {
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * Unlike the member and link checks, this comparison is positional, so order matters: [x,y]
     * against [y,x] gives true. A null previous container gives false.
     */
    protected static boolean attachmentsModified(IProcessContainer previousContainer, IProcessContainer newContainer) {
        if (previousContainer != null) {
            IProcessAttachmentHandle[] previousAttachments = previousContainer.getAttachments();
            IProcessAttachmentHandle[] newAttachments = newContainer.getAttachments();

            if (previousAttachments.length != newAttachments.length) {
                return true;
            }
            for (int i = 0; i < newAttachments.length; i++) {
                IProcessAttachmentHandle newAttachmentHandle = newAttachments[i];
                IProcessAttachmentHandle previousAttachmentHandle = previousAttachments[i];
                if (!newAttachmentHandle.sameItemId(previousAttachmentHandle)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks name, then summary, then description, stopping at the first change. Archived state is
     * not part of this check.
     */
    protected static boolean commonPropertiesModified(IProcessArea previousArea, IProcessArea newArea) {
        // if previousArea is null, it is a new process area
        if (previousArea == null) {
            return false;
        }

        if (nameModified(previousArea, newArea) || summaryModified(previousArea, newArea) || descriptionModified(previousArea, newArea)) {
            return true;
        } else {
            return false;
        }
    }

    protected static boolean nameModified(IProcessArea previousArea, IProcessArea newArea) {
        // if previousArea is null, it is a new process area
        if (previousArea == null) {
            return false;
        }
        String oldName = previousArea.getName();
        String newName = newArea.getName();
        // The comparison is exact and case-sensitive.
        if (!oldName.equals(newName)) {
            return true;
        }
        return false;

    }
    protected static boolean summaryModified(IProcessArea previousArea, IProcessArea newArea) {
        // if previousArea is null, it is a new process area
        if (previousArea == null) {
            return false;
        }
        String preValue = previousArea.getDescription().getSummary();
        String newValue = newArea.getDescription().getSummary();
        // Summaries compare null-aware: a null on both sides counts as equal, and a null on one
        // side only counts as a change.
        if ((preValue == null && newValue != null) || (preValue != null && newValue == null)) {
            return true;
        }
        if (preValue != null && newValue != null) {
            if (!preValue.equals(newValue)) {
                return true;
            }
        }
        return false;

    }

    protected static boolean descriptionModified(IProcessArea previousArea, IProcessArea newArea) {
        // if previousArea is null, it is a new process area
        if (previousArea == null) {
            return false;
        }
        // The details are content, so they are compared by content id UUID rather than by bytes,
        // with the same null rules as the summary.
        IContent preValue = previousArea.getDescription().getDetails();
        IContent newValue = newArea.getDescription().getDetails();
        if ((preValue == null && newValue != null) || (newValue == null && preValue != null)) {
            return true;
        }
        if (preValue != null && newValue != null) {
            if (!preValue.getContentId().getUuidValue().equals(newValue.getContentId().getUuidValue())) {
                return true;
            }
        }
        return false;
    }

    protected static boolean archivedModified(IProcessArea previousArea, IProcessArea newArea) {
        // if previousArea is null, it is a new process area
        if (previousArea == null) {
            return false;
        }
        boolean oldValue = previousArea.isArchived();
        boolean newValue = newArea.isArchived();
        // XOR is true exactly when the two flags differ.
        if (oldValue ^ newValue) {
            return true;
        }
        return false;
    }

    /**
     * Reads the whole content into memory, hashes it, and stores it again with the same type,
     * encoding and line delimiter. The stored length and hash come from the copied bytes, and the
     * new content is linked to previousContentId. An IOException is wrapped in a
     * TeamRepositoryException.
     */
    public static IContent copyContent(IContent content, IContentService contentService, UUID previousContentId) throws TeamRepositoryException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            contentService.retrieveContent(content, baos);
            byte[] byteArray = baos.toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);
            HashCode content_hashValue = HashCode.createHashCode(inputStream);
            // Hashing consumes the stream. reset rewinds it to the start of the byte array, so
            // storeContent3 receives all the bytes rather than an empty stream.
            inputStream.reset();
            return contentService.storeContent3(
                content.getContentType(), content.getCharacterEncoding(), content.getLineDelimiter(),
                inputStream, byteArray.length, previousContentId, content_hashValue);
        }
        catch (IOException e)
        {
            throw new TeamRepositoryException(e);
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch (IOException ignore)
            {}
        }
    }
}
