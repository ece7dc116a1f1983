/*
 * Reads the complete states of items of any serialized-document type in one call by their state
 * ids, without regard to which type each handle names.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.util.List;

/**
 * Reads the states of items of any of the types stored as serialized documents together, since
 * they share REPOSITORY.ITEM_STATES.
 */
public class SerializedDocumentGenericMediatorService implements IGenericMediatorService {

	private final MediatorDependencies dependencies;

	public SerializedDocumentGenericMediatorService(MediatorDependencies dependencies) {
		this.dependencies = dependencies;
	}

	public List<Item> fetchStates(Connection conn, List<IItemHandle> stateHandles) throws InternalRepositoryException {
		String[] stateIds = new String[stateHandles.size()];
		for (int i = 0; i < stateIds.length; i++) {
			// Only each handle's state id is passed on, as a string and in the handles' order; the
			// item ids play no part in the lookup.
			stateIds[i] = stateHandles.get(i).getStateId().getUuidValue();
		}
		return AbstractSerializedDocumentMediatorService.fetchMultipleByKeyId(dependencies, conn, stateIds, IMediatorService.COMPLETE, false);
	}
}
