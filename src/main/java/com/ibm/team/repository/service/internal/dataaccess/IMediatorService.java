package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

import java.sql.Connection;

/**
 * Reads and writes the items of one item type in the repository database.
 */
public interface IMediatorService {

	/**
	 * @param properties the properties to read, or null for all
	 * @return the current state of the item, or null if there is none
	 */
	Item fetchCurrent(Connection conn, UUID uuid, String[] properties) throws InternalRepositoryException;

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
	 * @param stateHandles handles with state ids
	 * @param properties the properties to read, or null for all
	 * @return those of the states that exist
	 */
	Item[] fetchMultipleStates(Connection conn, IItemHandle[] stateHandles, String[] properties) throws InternalRepositoryException;
}
