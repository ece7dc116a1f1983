/*
 * Each public method wraps its data mediator call in an IRepositoryRunnable and hands it to the
 * primitive transaction service, passing true to runInTransaction for fetches and false for saves
 * and deletes. Single fetches turn a null result into ItemNotFoundException, which the
 * permission-aware batch fetch catches per handle and sorts into a FetchResult. The contributor is
 * read from the thread's TeamServiceContext before the transaction is opened, and services the
 * runnable needs are looked up beforehand too.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.AbstractService;

import java.sql.Timestamp;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches, saves and deletes items through the data mediator of the current transaction, or of
 * a transaction of its own (see {@link TransactionService}). Items are saved and deleted by the
 * contributor the service context names; saves made when it names none (such as the server's own
 * work) record no contributor.
 */
public class RepositoryItemService extends AbstractService implements IInternalRepositoryItemService {

	/**
	 * The metadata service is looked up outside the runnable and captured as a final local; the
	 * mediator is cast to RdbRepositoryDataMediator because the root query is only offered there.
	 */
	public IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException {
		final IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		return getTransactionService().runInTransaction(true, new IRepositoryRunnable<IRepositoryRoot>() {
			public IRepositoryRoot run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// items are stored as serialized documents, so the query needs no mapping service
				return ((RdbRepositoryDataMediator) txMediator).getRepositoryRoot(cmpms, null);
			}
		});
	}

	/**
	 * An item not found under the handle's type is looked for under the other types of its
	 * hierarchy, so a handle of a sibling type (a project area handle to a team area) finds it.
	 */
	public IItem fetchItem(final IItemHandle handle, final String[] properties) throws TeamRepositoryException {
		IItem item = getTransactionService().runInTransaction(true, new IRepositoryRunnable<IItem>() {
			public IItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IItem found = txMediator.fetchItem((ItemHandle) handle, properties);
				// The null check at the top of the loop stops the search at the first hit, so a
				// handle that finds the item under its own type tries no other type.
				for (IItemType other : ItemUtil.otherTypesOfHierarchy(handle.getItemType())) {
					if (found != null) {
						break;
					}
					// The retry keeps the item id but passes a null state id, so the other type's
					// handle asks for the current state.
					found = txMediator.fetchItem((ItemHandle) other.createItemHandle(handle.getItemId(), null), properties);
				}
				return found;
			}
		});
		// Null here means no type of the hierarchy held the item; the exception carries the
		// caller's original handle, not a sibling-type one.
		if (item == null) {
			throw new ItemNotFoundException(handle);
		}
		return item;
	}

	/**
	 * Each handle is fetched by its own fetchItem call, so the hierarchy fallback applies to each.
	 * Only not-found and permission-denied failures are sorted into the lists; any other exception
	 * ends the whole batch. An empty array gives three empty lists.
	 */
	public IFetchResult fetchItemsPermissionAware(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
		FetchResult result = new FetchResult();
		for (IItemHandle handle : handles) {
			try {
				result.retrieved.add(fetchItem(handle, properties));
			} catch (ItemNotFoundException e) {
				result.notFound.add(handle);
			} catch (PermissionDeniedException e) {
				result.permissionDenied.add(handle);
			}
		}
		return result;
	}

	public IItemHandle[] fetchAllStates(final IItemHandle handle) throws TeamRepositoryException {
		return getTransactionService().runInTransaction(true, new IRepositoryRunnable<IItemHandle[]>() {
			public IItemHandle[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return ((RdbRepositoryDataMediator) txMediator).fetchAllStates((ItemHandle) handle);
			}
		});
	}

	private static class FetchResult implements IFetchResult {
		final List<IItem> retrieved = new ArrayList<IItem>();
		final List<IItemHandle> notFound = new ArrayList<IItemHandle>();
		final List<IItemHandle> permissionDenied = new ArrayList<IItemHandle>();

		/**
		 * The cast through List<?> lets the caller pick T unchecked; an element that is not a T
		 * fails with ClassCastException only when the caller reads it.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IItem> List<T> getRetrievedItems() {
			return (List<T>) (List<?>) retrieved;
		}

		public List<IItemHandle> getNotFoundItems() {
			return notFound;
		}

		public List<IItemHandle> getPermissionDeniedItems() {
			return permissionDenied;
		}
	}

	/**
	 * Unlike fetchItem, a state is looked up only under the handle's own type, with no hierarchy
	 * fallback.
	 */
	public IItem fetchState(final IItemHandle handle, final String[] properties) throws TeamRepositoryException {
		IItem state = getTransactionService().runInTransaction(true, new IRepositoryRunnable<IItem>() {
			public IItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return txMediator.fetchState((ItemHandle) handle, properties);
			}
		});
		if (state == null) {
			throw new ItemNotFoundException(handle);
		}
		return state;
	}

	public IItem[] fetchItems(final IItemHandle[] handles, final String[] properties) throws TeamRepositoryException {
		return getTransactionService().runInTransaction(true, new IRepositoryRunnable<IItem[]>() {
			public IItem[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IItem[] items = new IItem[handles.length];
				for (int i = 0; i < handles.length; i++) {
					// Each element goes through fetchItem, which makes its own runInTransaction
					// call inside this one. The first missing item throws ItemNotFoundException
					// and no array is returned, unlike fetchItemsPermissionAware.
					items[i] = fetchItem(handles[i], properties);
				}
				return items;
			}
		});
	}

	public IAuditableHandle[] fetchAllStates(IAuditableHandle handle) throws TeamRepositoryException {
		// The cast selects the IItemHandle overload, which runs the query, and the result is then
		// retyped.
		return toAuditableHandles(fetchAllStates((IItemHandle) handle));
	}

	public IAuditableHandle[] fetchStatesModifiedSince(final IAuditableHandle handle, final Timestamp modifiedSince) throws TeamRepositoryException {
		return toAuditableHandles(getTransactionService().runInTransaction(true, new IRepositoryRunnable<IItemHandle[]>() {
			public IItemHandle[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return ((RdbRepositoryDataMediator) txMediator).fetchStatesModifiedSince((ItemHandle) handle, modifiedSince);
			}
		}));
	}

	private static IAuditableHandle[] toAuditableHandles(IItemHandle[] handles) {
		IAuditableHandle[] result = new IAuditableHandle[handles.length];
		// System.arraycopy stores each element into an IAuditableHandle array, so it throws
		// ArrayStoreException if any returned handle is not an IAuditableHandle.
		System.arraycopy(handles, 0, result, 0, handles.length);
		return result;
	}

	/**
	 * The contents the new state holds are claimed for the item through the content service.
	 */
	public IItem saveItem(final IItem item) throws TeamRepositoryException {
		// Both the contributor and the content service are captured as finals before the
		// transaction opens; a null contributor is passed through to the mediator as is.
		final IContributorHandle contributor = getContributor();
		final IInternalContentService contentService = getService(IInternalContentService.class);
		return getTransactionService().runInTransaction(false, new IRepositoryRunnable<IItem>() {
			public IItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				UUID stateId = txMediator.saveItemInTxn(item, contributor, contentService);
				// saveItemInTxn returns the id of the new state. An unmanaged item is re-read by a
				// handle built from that state id; a managed one is re-read through its own
				// handle. Both reads ask for COMPLETE properties.
				if (item.isUnmanaged()) {
					// an unmanaged item has no current state, only states
					return txMediator.fetchState((ItemHandle) item.getItemType().createItemHandle(item.getItemId(), stateId), COMPLETE);
				}
				return txMediator.fetchItem((ItemHandle) item.getItemHandle(), COMPLETE);
			}
		});
	}

	public IItemHandle saveItemInTxn(final IItem item) throws TeamRepositoryException {
		final IContributorHandle contributor = getContributor();
		final IInternalContentService contentService = getService(IInternalContentService.class);
		return getTransactionService().runInTransaction(false, new IRepositoryRunnable<IItemHandle>() {
			public IItemHandle run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// No re-read is done here: the caller only gets a handle pinned to the saved
				// state's id.
				UUID stateId = txMediator.saveItemInTxn(item, contributor, contentService);
				return item.getItemType().createItemHandle(item.getItemId(), stateId);
			}
		});
	}

	/**
	 * @throws NotLoggedInException if the service context names no contributor: the data layer
	 *             records who deletes
	 */
	public void deleteItemInTxn(IItemHandle handle) throws TeamRepositoryException {
		// This delegates to deleteItem, so the contributor check and the transaction are the same.
		deleteItem(handle);
	}

	public void deleteItem(final IItemHandle handle) throws TeamRepositoryException {
		final IContributorHandle contributor = getContributor();
		// The check runs before any transaction is opened, so a delete with no contributor does no
		// data work.
		if (contributor == null) {
			throw new NotLoggedInException("Items can only be deleted by a known contributor"); //$NON-NLS-1$
		}
		getTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				txMediator.deleteItemInTxn(handle, contributor);
				return null;
			}
		});
	}

	/**
	 * @return the contributor the service context names, or null if it names none
	 */
	protected static IContributorHandle getContributor() {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		// A missing context and a context with no contributor both give null.
		UUID contributorId = context == null ? null : context.getContributorUUID();
		// The handle has a null state id, so it points at the contributor's current state.
		return contributorId == null ? null : (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributorId, null);
	}

	/**
	 * The service is looked up again on every call rather than cached in a field.
	 */
	protected IInternalPrimitiveTransactionService getTransactionService() {
		return getService(IInternalPrimitiveTransactionService.class);
	}
}
