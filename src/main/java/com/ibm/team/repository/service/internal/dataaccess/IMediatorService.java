package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

/**
 * Reads and writes the items of one item type in the repository database. The writes are queued
 * on the connection's {@link IRowReceiver}.
 */
public interface IMediatorService {

	/**
	 * The properties argument that asks for every property.
	 */
	String[] COMPLETE = IRepositoryItemService.COMPLETE;

	/**
	 * @return the ids of all the items of this service's type
	 */
	List<UUID> findAllItemIds(Connection conn) throws InternalRepositoryException;

	/**
	 * @param properties the properties to read, or null for all
	 * @return the current state of the item, or null if there is none
	 */
	Item fetchCurrent(Connection conn, UUID uuid, String[] properties) throws InternalRepositoryException;

	/**
	 * @param rewrite whether to rewrite the URLs of the item for the client
	 * @return the current state of the item, or null if there is none
	 */
	Item fetchCurrent(Connection conn, UUID uuid, String[] properties, boolean rewrite) throws InternalRepositoryException;

	/**
	 * @param properties the properties to read, or null for all
	 * @return the current states of those of the items that have one
	 */
	Item[] fetchMultipleCurrents(Connection conn, UUID[] itemIds, String[] properties) throws InternalRepositoryException;

	/**
	 * @param handle a handle with a state id
	 * @param properties the properties to read, or null for all
	 * @return the state, or null if there is none
	 */
	Item fetchState(Connection conn, IItemHandle handle, String[] properties) throws InternalRepositoryException;

	/**
	 * @param rewrite whether to rewrite the URLs of the item for the client
	 * @return the state, or null if there is none
	 */
	Item fetchState(Connection conn, IItemHandle handle, String[] properties, boolean rewrite) throws InternalRepositoryException;

	/**
	 * @param stateHandles handles with state ids
	 * @param properties the properties to read, or null for all
	 * @return those of the states that exist
	 */
	Item[] fetchMultipleStates(Connection conn, IItemHandle[] stateHandles, String[] properties) throws InternalRepositoryException;

	/**
	 * @return the handles of all stored states of the item, oldest first
	 */
	ItemHandle[] fetchAllStates(Connection conn, UUID itemId) throws InternalRepositoryException;

	/**
	 * @return the handles of all stored states of the items
	 */
	ItemHandle[] fetchAllStates(Connection conn, UUID[] itemIds) throws InternalRepositoryException;

	/**
	 * @return the handles of the states of the item saved at or after the time, oldest first
	 */
	ItemHandle[] fetchStatesModifiedSince(Connection conn, UUID itemId, Timestamp modifiedSince) throws InternalRepositoryException;

	/**
	 * @return the items of the type deleted after and before the times (either may be null)
	 */
	IItemQueryResult fetchDeletedItems(Connection conn, IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore) throws TeamRepositoryException;

	/**
	 * @return whether the item exists
	 */
	boolean itemExists(Connection conn, ItemHandle handle) throws InternalRepositoryException;

	/**
	 * Stores a new item with its one state, which becomes current.
	 */
	void saveNew(Connection conn, Item anItem) throws TeamRepositoryException;

	/**
	 * Stores a new item with its states, in order; the last becomes current.
	 */
	void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException;

	/**
	 * Stores the state of a new auditable without making it current.
	 */
	void saveItemStateOnly(Connection conn, Item anItem) throws TeamRepositoryException;

	/**
	 * Stores a further state of an unmanaged item.
	 */
	void save(Connection conn, Item anItem) throws TeamRepositoryException;

	/**
	 * Stores new states of a managed item over its current state; the last becomes current.
	 *
	 * @param predecessorState the current state the new states follow
	 * @throws com.ibm.team.repository.common.StaleDataException if the predecessor is no longer
	 *             the current state when the change is written
	 */
	void update(Connection conn, Item predecessorState, Item[] newStates) throws TeamRepositoryException;

	/**
	 * Replaces a stored state in place, keeping its state id.
	 *
	 * @param isCurrent whether the state is the current state
	 */
	void updateState(Connection conn, Item originalState, Item newState, boolean isCurrent) throws TeamRepositoryException;

	/**
	 * Deletes the item with all its states, recording the deletion.
	 *
	 * @throws com.ibm.team.repository.common.ItemNotFoundException if the item does not exist
	 */
	void delete(Connection conn, ItemHandle handle, ContributorHandle contributor) throws TeamRepositoryException;

	/**
	 * Deletes every state of the auditable but its current one.
	 */
	void deleteHistory(Connection conn, AuditableHandle handle, UUID currentStateId) throws TeamRepositoryException;

	/**
	 * @return the service that reads the states of any of the item types this service stores
	 *         along with others, or null if there is none
	 */
	IGenericMediatorService getGenericMediatorService();
}
