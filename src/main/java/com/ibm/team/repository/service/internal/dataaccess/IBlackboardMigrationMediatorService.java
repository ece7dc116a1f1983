/*
 * Each method works on the caller's JDBC connection and declares TeamRepositoryException, so a
 * store failure reaches the import as a checked exception. Entries are looked up by different
 * keys: unknown items by UUID, deferred states by ItemHandle, replacements by DynamicItemHandle,
 * and arbitrary properties by a String key.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportedItem;

import java.sql.Connection;
import java.util.List;

/**
 * The blackboard of an import between repositories: what the import keeps aside while it runs,
 * such as items of unknown types, states deferred until what they refer to is imported, and the
 * items that replace others.
 */
public interface IBlackboardMigrationMediatorService {

	/**
	 * @return the item of an unknown type, or null if there is none with the id
	 */
	DynamicItem fetchUnknownItem(Connection conn, UUID itemId) throws TeamRepositoryException;

	/**
	 * This is the write counterpart of fetchUnknownItem: it takes the whole DynamicItem, while the
	 * read takes only its id.
	 */
	void storeUnknownItem(Connection conn, DynamicItem dynamicItem) throws TeamRepositoryException;

	/**
	 * @param isCurrent whether the state is the current state of its item
	 */
	void storeDeferredItem(Connection conn, Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException;

	/**
	 * It takes the same arguments as storeDeferredItem, including the isCurrent flag documented
	 * there.
	 */
	void storeNewDeferredItem(Connection conn, Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException;

	/**
	 * It is keyed by ItemType, unlike the other deferred reads, which take an ItemHandle.
	 */
	List<IItemHandle> fetchDeferredItemsForType(Connection conn, ItemType itemType) throws TeamRepositoryException;

	List<IItemHandle> fetchDeferredItemStates(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException;

	/**
	 * It returns the deferred state itself as an ExportedItem, whereas fetchDeferredItemStates
	 * returns only handles.
	 */
	ExportedItem fetchDeferredItemState(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException;

	/**
	 * The UnknownProperties type matches the argument that both deferred stores take.
	 */
	UnknownProperties fetchDeferredUnknownProperties(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException;

	boolean deferredItemExists(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException;

	/**
	 * It pairs with deferredItemExists, and both take an ItemHandle; one checks an item and the
	 * other a single state.
	 */
	boolean deferredItemStateExists(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException;

	void storeDeletedItem(Connection conn, IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException;

	/**
	 * It takes the item id as a String, not the handle storeDeletedItem takes.
	 */
	boolean isItemDeleted(Connection conn, String itemId) throws TeamRepositoryException;

	/**
	 * A replacement links a DynamicItemHandle to the ItemHandle that replaces it.
	 */
	void storeReplacement(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException;

	void storeNewReplacement(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException;

	/**
	 * It checks the exact pair, where fetchReplacement looks up by the dynamic handle alone.
	 */
	boolean isReplacementItemPresent(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException;

	ItemHandle fetchReplacement(Connection conn, DynamicItemHandle dynamicItemHandle) throws TeamRepositoryException;

	/**
	 * It takes no key, so it clears every replacement at once.
	 */
	void removeAllReplacementItems(Connection conn) throws TeamRepositoryException;

	void storeUnknownProperties(Connection conn, ItemHandle itemHandle, UnknownProperties unknownProperties) throws TeamRepositoryException;

	/**
	 * It looks up by state id (UUID), where storeUnknownProperties takes an ItemHandle.
	 */
	UnknownProperties fetchUnknownProperties(Connection conn, UUID stateId) throws TeamRepositoryException;

	void storeArbitraryProperties(Connection conn, String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException;

	void storeNewArbitraryProperties(Connection conn, String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException;

	/**
	 * It returns the IArbitraryProperties interface, while both stores take the concrete
	 * ArbitraryProperties.
	 */
	IArbitraryProperties fetchArbitraryProperties(Connection conn, String key) throws TeamRepositoryException;
}
