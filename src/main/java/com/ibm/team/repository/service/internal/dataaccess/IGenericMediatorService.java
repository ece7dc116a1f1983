package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.Item;

import java.sql.Connection;
import java.util.List;

/**
 * Reads the states of items of several item types together.
 */
public interface IGenericMediatorService {

	/**
	 * @param stateHandles handles with state ids, of any of the types the service reads
	 * @return those of the states that exist
	 */
	List<Item> fetchStates(Connection conn, List<IItemHandle> stateHandles) throws InternalRepositoryException;
}
