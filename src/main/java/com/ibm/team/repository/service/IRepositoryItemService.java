package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Fetches and saves repository items. Each call runs in the transaction the current thread runs,
 * or in a transaction of its own (see {@link ITransactionService}); saves and deletes are written
 * when that transaction commits.
 */
public interface IRepositoryItemService {

	/**
	 * The properties argument that asks for every property of an item.
	 */
	String[] COMPLETE = null;

	/**
	 * The item created with the repository, whose id identifies the repository.
	 */
	IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException;

	/**
	 * @param properties the properties to fetch, or {@link #COMPLETE}
	 * @return the current state of the handle's item, immutable
	 * @throws com.ibm.team.repository.common.ItemNotFoundException if the item does not exist
	 */
	IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

	/**
	 * The current states of the handles' items, in the order of the handles, read in one
	 * transaction.
	 *
	 * @throws com.ibm.team.repository.common.ItemNotFoundException if an item does not exist
	 */
	IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException;

	/**
	 * @param handle the handle of an auditable item's state (or of an unmanaged item's), with its
	 *            state id
	 * @param properties the properties to fetch, or {@link #COMPLETE}
	 * @return the state, immutable
	 * @throws com.ibm.team.repository.common.ItemNotFoundException if the state does not exist
	 */
	IItem fetchState(IItemHandle handle, String[] properties) throws TeamRepositoryException;

	/**
	 * @return handles to all the states of an auditable item, with their state ids
	 */
	IAuditableHandle[] fetchAllStates(IAuditableHandle handle) throws TeamRepositoryException;

	/**
	 * The current states of the handles' items, with the handles of the items that do not exist
	 * and of those the reader may not see.
	 */
	IFetchResult fetchItemsPermissionAware(IItemHandle[] handles, String[] properties) throws TeamRepositoryException;

	/**
	 * Handles to every stored state of the handle's item.
	 */
	IItemHandle[] fetchAllStates(IItemHandle handle) throws TeamRepositoryException;

	/**
	 * Saves a new item, or a working copy of the current state of an item, as its new state.
	 *
	 * @return the new state, immutable
	 * @throws com.ibm.team.repository.common.StaleDataException if the working copy was not
	 *             taken from the current state
	 */
	IItem saveItem(IItem item) throws TeamRepositoryException;

	/**
	 * Saves as {@link #saveItem(IItem)} does, without reading the new state back.
	 *
	 * @return the handle of the new state
	 */
	IItemHandle saveItemInTxn(IItem item) throws TeamRepositoryException;

	/**
	 * Deletes the handle's item with all its states.
	 *
	 * @throws com.ibm.team.repository.common.ItemNotFoundException if the item does not exist
	 */
	void deleteItem(IItemHandle handle) throws TeamRepositoryException;

	/**
	 * Deletes as {@link #deleteItem(IItemHandle)} does, within the caller's transaction.
	 */
	void deleteItemInTxn(IItemHandle handle) throws TeamRepositoryException;
}
