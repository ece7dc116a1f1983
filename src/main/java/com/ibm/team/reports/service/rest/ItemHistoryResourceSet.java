package com.ibm.team.reports.service.rest;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;
import com.ibm.rational.dataservices.interfaces.filter.IFilter;
import com.ibm.team.reports.service.rest.exceptions.InternalRepositoryException;
import com.ibm.team.reports.service.rest.internal.EObjectResourceSet;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * The core resource set implementation for repository backed item history
 * resource sets.
 * 
 * @see IResourceSet
 */
public final class ItemHistoryResourceSet extends EObjectResourceSet {

    /**
     * No states
     */
    private static final IAuditableHandle[] NO_STATES = new IAuditableHandle[0];

    /**
     * The parent item handle
     */
    private final IAuditableHandle parent;

    /**
     * The internal EObject iterator
     */
    private Iterator<IAuditableHandle> iterator = null;

    /**
     * Construct a repository item history resource set
     * 
     * @param resource
     *            The core resource type.
     * @param type
     *            The type of the item handles to retrieve.
     * @param filter
     *            The filter to search the handles for
     * @param fields
     *            The fields to display for the item.
     * @param modifiedSince
     *            The last time the item was modified.
     * @param parent
     *            The parent item handle for the nested item
     * 
     * @throws ResourceErrorMessageException
     *             if there is an exception with the resources
     */
    public ItemHistoryResourceSet(IRepositoryResource resource, IItemType type, IFilter filter,
            List<IFieldDefinition> fields, Date modifiedSince, IAuditableHandle parent)
            throws ResourceErrorMessageException {
        // The history set is always built as nested, because its rows are states of the single
        // parent item.
        super(resource, type, filter, fields, modifiedSince, true);
        // The parent may be null here, and the null is only hit when next first fetches states.
        this.parent = parent;
    }

    /**
     * Advances to the next readable state of the parent item, skipping states
     * not modified after the modified since time.
     */
    public boolean next() throws ResourceErrorMessageException {
        try {
            // The current object is cleared first, so a false return or an exception never leaves
            // the previous state visible.
            eObject = null;

            // The state list is fetched once, on the first call after construction or after the
            // last run was used up.
            if (iterator == null) {
                if (modifiedSince == null) {
                    // Without a modified since time, every state of the parent is listed.
                    List<IAuditableHandle> states = Arrays.asList(fetchStates(parent));
                    iterator = states.iterator();
                } else {
                    // With a modified since time, the repository narrows the states before they
                    // are listed.
                    List<IAuditableHandle> states = Arrays.asList(fetchStates(parent, modifiedSince));
                    iterator = states.iterator();
                }
            }

            while (true) {
                // Clearing the iterator at the end means a later call fetches the states again
                // from the start.
                if (!iterator.hasNext()) {
                    iterator = null;
                    return false;
                }
                // A null result covers a null handle, a state that no longer exists and a state
                // the caller may not read, and all three are skipped.
                IItem item = fetchState(iterator.next(), fields);
                if (item != null) {
                    // The time is compared again after fetching, and only states modified strictly
                    // later are returned; one stamped exactly at the since time is skipped.
                    if ((modifiedSince == null) || (item.modified().getTime() > modifiedSince.getTime())) {
                        eObject = (EObject) item;
                        return true;
                    }
                }
            }
        } catch (TeamRepositoryException e) {
            // Any other repository failure is wrapped with the parent handle, so the error names
            // the item whose history was being read.
            throw new InternalRepositoryException(e, parent);
        }
    }

    /**
     * Fetch states using the parent item service
     * 
     * @param item
     *            The item to fetch the state for
     * @return The fetched stated of the item
     * @throws TeamRepositoryException
     *             if the item is not found
     */
    private IAuditableHandle[] fetchStates(IAuditableHandle item) throws TeamRepositoryException {
        try {
            return getResource().getItemService().fetchAllStates(item);
        } catch (ItemNotFoundException e) {
            // A missing parent or one without read permission gives an empty history instead of an
            // error.
            return NO_STATES;
        } catch (PermissionDeniedException e) {
            return NO_STATES;
        }
    }

    /**
     * Fetch states modified since using the parent item service
     * 
     * @param item
     *            The item to fetch the states for
     * @param modifiedSince
     *            The time since which the states to fetch were modified
     * @return The fetched states of the item
     * @throws TeamRepositoryException
     *             if the item is not found
     */
    private IAuditableHandle[] fetchStates(IAuditableHandle item, Date modifiedSince) throws TeamRepositoryException {
        try {
            // The Date is converted to a java.sql.Timestamp with the same millisecond value,
            // because the internal service takes a Timestamp.
            return getResource().getInternalItemService().fetchStatesModifiedSince(item,
                    new Timestamp(modifiedSince.getTime()));
        } catch (ItemNotFoundException e) {
            // Missing or unreadable parents give an empty list here too, matching the overload
            // without a time.
            return NO_STATES;
        } catch (PermissionDeniedException e) {
            return NO_STATES;
        }
    }

    /**
     * Fetch a state using the parent item service
     * 
     * @param stateHandle
     *            The state handle to fetch
     * @param properties
     *            The properties of the item to fetch
     * @return The fetched IItem.
     * @throws TeamRepositoryException
     *             if the tem is not found
     */
    private IItem fetchState(IAuditableHandle stateHandle, String[] properties) throws TeamRepositoryException {
        // This returns null instead of throwing for a null, missing or forbidden state, so next
        // can keep walking the list.
        try {
            if (stateHandle == null) {
                return null;
            }
            return getResource().getItemService().fetchState(stateHandle, properties);
        } catch (ItemNotFoundException e) {
            return null;
        } catch (PermissionDeniedException e) {
            return null;
        }
    }
}
