package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

/**
 * The reads and writes of a mediator service that move items between repositories: states are
 * written as they are given, with their own ids, times and predecessors.
 */
public interface IMigrationMediatorService extends IMediatorService {

	/**
	 * Asks after one state, named by the state id of the handle, rather than after the item as
	 * itemExists does.
	 */
	boolean itemStateExists(Connection conn, ItemHandle stateHandle) throws InternalRepositoryException;

	/**
	 * Counted as a long. An item with several states counts once here: three items with two states
	 * each give 3.
	 */
	long getNumberOfUniqueItems(Connection conn) throws InternalRepositoryException;

	/**
	 * Every stored state counts: the same three items with two states each give 6.
	 */
	long getNumberOfItemStates(Connection conn) throws InternalRepositoryException;

	/**
	 * Stores the state of an auditable that exists here as its new current state; a state already
	 * stored is left as it is.
	 */
	void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException;

	/**
	 * Stores the state of an auditable that does not exist here yet as its current state.
	 */
	void importNewAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException;

	/**
	 * Stores a state as it is: an earlier state of an auditable, the state of a simple item, or a
	 * state of an unmanaged item; a state already stored is left as it is.
	 */
	void importItem(Connection conn, Item item, ItemImportStatus itemStatus) throws TeamRepositoryException;

	/**
	 * @return the ids (UUID) of the items of the type with a state saved before the time
	 */
	List<UUID> findItemIdsModifiedBefore(Connection conn, Timestamp modifiedBefore) throws InternalRepositoryException;

	/**
	 * @return the ids (UUID) of the items of the type with a state saved at or after the first time
	 *         and before the second
	 */
	List<UUID> findItemIdsModifiedBetween(Connection conn, Timestamp modifiedSince, Timestamp modifiedBefore) throws InternalRepositoryException;

	/**
	 * @return the ids (UUID) of the items of the type deleted at or after the first time and before
	 *         the second
	 */
	List<UUID> findDeletedItemIds(Connection conn, Timestamp deletedSince, Timestamp deletedBefore) throws InternalRepositoryException;

	/**
	 * @return the handles of the states of the item saved before the time
	 */
	List<IItemHandle> fetchModifiedStatesBefore(Connection conn, UUID itemId, Timestamp modifiedBefore) throws InternalRepositoryException;

	/**
	 * @return the handles of the states of the item saved at or after the first time and before the
	 *         second
	 */
	List<IItemHandle> fetchModifiedStates(Connection conn, UUID itemId, Timestamp modifiedSince, Timestamp modifiedBefore) throws InternalRepositoryException;
}
