/*
 * Stores and reads the items of one EMF class whose states are kept as serialized documents in the
 * shared repository tables, and mirrors states into the class's query tables when a table map is
 * given. Writes are queued as rows on the connection's row receiver: SqlRow for plain statements,
 * StateValueUpdateRow to rewrite a stored state, and InsertLOBRow for a new state document. The
 * write methods then call flushIfEnabled. Reads turn the brace notation into provider SQL through
 * the query rewriter. They then run one prepared query, read rows through MediatorUtils.fetchData,
 * or split long id lists into blocks with QueryByBlocksFactory. The isVersionable flag separates
 * items that have states only from managed items with a current row, and isSimpleItem keeps a
 * managed item to a single stored state.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.ItemQueryResult;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.QueryTableRows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * The mediator service of an item type whose states are stored as serialized documents:
 * <ul>
 * <li>REPOSITORY.ITEM_TYPES holds the type of each item (ITEM_UUID, ITEM_TYPE_DBID);</li>
 * <li>REPOSITORY.ITEM_STATES a row per state (ITEM_UUID, KEY_UUID the state id,
 * ITEM_TYPE_DBID, MODIFIED, VAL_ENCODING, ITEM_VALUE); a simple item keeps its current state
 * only;</li>
 * <li>REPOSITORY.ITEM_CURRENTS the current state of each managed item (ITEM_UUID,
 * STATE_UUID);</li>
 * <li>REPOSITORY.DELETED_ITEMS a row per deleted item (ITEM_UUID, ITEM_TYPE_DBID,
 * DELETED_WHEN, DELETED_BY).</li>
 * </ul>
 * The current state of a managed item (each state of an unmanaged one) is also written to the
 * tables of its item class (see {@link QueryTableRows}). Every write goes through the
 * connection's row receiver and is sent at once unless flushing is disabled (see
 * {@link FlushingMediatorService}). A save over a state that is no longer current fails with a
 * StaleDataException when it is written.
 */
public class SerializedDocumentMediatorService extends AbstractSerializedDocumentMediatorService {

	/**
	 * States are stored compressed.
	 */
	private static final boolean USE_GZIP = true;

	/**
	 * Null when the item class has no query tables; every query-table step in this class then does
	 * nothing.
	 */
	private final ItemTableMap tableMap;
	private final IGenericMediatorService genericService;

	/**
	 * @param tableMap the table of the item class, or null if the class has none
	 * @param genericService the service that reads the states of all serialized item types
	 */
	public SerializedDocumentMediatorService(MediatorDependencies dependencies, EClass clazz, ItemTableMap tableMap, IGenericMediatorService genericService) {
		super(dependencies, clazz);
		this.tableMap = tableMap;
		this.genericService = genericService;
	}

	public IGenericMediatorService getGenericMediatorService() {
		return genericService;
	}

	@Override
	protected void addCurrentRowInsertionToRowReceiver(IRowReceiver rr, Item anItem) throws TeamRepositoryException {
		// Queues the ITEM_CURRENTS row that points the item at its state, then the item's rows in
		// the query tables. For a managed item this is the only place new query rows are added on
		// insert, so only its current state reaches the query tables.
		rr.receiveInsert(new SqlRow("Insert Into {REPOSITORY.ITEM_CURRENTS} ({ITEM_UUID}, {STATE_UUID}) Values (?, ?)", anItem.getStateHandle(), //$NON-NLS-1$
				id(anItem.getItemId()), id(anItem.getStateId())));
		insertQueryRows(rr, anItem);
	}

	@Override
	protected void addStateRowInsertionToRowReceiver(IRowReceiver rr, Item anItem, int itemTypeDbIdInt) throws TeamRepositoryException {
		// A state row is keyed by its state id, so a state without one is refused before anything
		// is queued.
		if (anItem.getStateId() == null) {
			throw new InternalRepositoryException(NLS.bind("The state {0} has no state id", anItem)); //$NON-NLS-1$
		}
		rr.receiveInsert(new InsertLOBRow(anItem, anItem.getStateId(), itemTypeDbIdInt, USE_GZIP));
		// Unmanaged items have no current row, so each of their states gets query rows here;
		// managed items get them only together with their current row.
		if (isVersionable) {
			insertQueryRows(rr, anItem);
		}
	}

	@Override
	protected String[] computeStateIdsForMultiFetch(Connection conn, UUID[] itemIds) throws InternalRepositoryException {
		// Maps item ids to the ids of their current states, keeping only items of this type. An id
		// of another type, or one without a current row, yields no row, so the result can be
		// shorter than itemIds and need not follow its order.
		String query = getQueryRewriter().rewriteQuery("Select {C.STATE_UUID} From {REPOSITORY.ITEM_CURRENTS C} " //$NON-NLS-1$
				+ "Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {C.ITEM_UUID} " //$NON-NLS-1$
				+ "Where {T.ITEM_TYPE_DBID} = ? And {C.ITEM_UUID} IN"); //$NON-NLS-1$
		List<String> stateIds = new ArrayList<String>();
		// The type id is the leading parameter before the IN list, and the item ids are split into
		// blocks of at most 200 per query. For example, 450 ids run three queries of 200, 200 and
		// 50 ids.
		ResultSet rs = QueryByBlocksFactory.exec(conn, query, new Object[] { getItemTypeDbId(conn) }, ids(itemIds), ""); //$NON-NLS-1$
		try {
			while (rs.next()) {
				stateIds.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind(ERROR_FETCHING_ITEM_MSG + ": {0}", query), e); //$NON-NLS-1$
		} finally {
			// Closing the block result set also closes whichever block statement is still open.
			closeResultSet(rs);
		}
		return stateIds.toArray(new String[stateIds.size()]);
	}

	public Item fetchCurrent(Connection conn, UUID uuid, String[] properties, boolean rewrite) throws InternalRepositoryException {
		// Null comes back both for unmanaged items, which have no current row, and when no current
		// state of this type exists for the id.
		if (isVersionable) {
			// unmanaged items have states only
			return null;
		}
		String query = getQueryRewriter().rewriteQuery("Select {S.VAL_ENCODING}, {S.ITEM_VALUE} From {REPOSITORY.ITEM_CURRENTS C} " //$NON-NLS-1$
				+ "Join {REPOSITORY.ITEM_STATES S} on {S.KEY_UUID} = {C.STATE_UUID} " //$NON-NLS-1$
				+ "Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {C.ITEM_UUID} " //$NON-NLS-1$
				+ "Where {C.ITEM_UUID} = ? And {T.ITEM_TYPE_DBID} = ?"); //$NON-NLS-1$
		// An item has at most one current row, so only the first item read is used.
		List<Item> items = doReadItemValues(conn, query, new Object[] { uuid.getUuidValue(), getItemTypeDbId(conn) }, properties, false);
		if (items.isEmpty()) {
			return null;
		}
		Item item = items.get(0);
		if (rewrite) {
			rewriteItem(item, getJPIMappingService());
		}
		return item;
	}

	public boolean itemExists(Connection conn, ItemHandle handle) throws InternalRepositoryException {
		// An item counts as existing only if its ITEM_TYPES row carries this type's id; the same
		// uuid stored under another type counts as absent.
		return exists(conn, "Select 1 From {REPOSITORY.ITEM_TYPES} Where {ITEM_UUID} = ? And {ITEM_TYPE_DBID} = ?", //$NON-NLS-1$
				new Object[] { handle.getItemId().getUuidValue(), getItemTypeDbId(conn) });
	}

	public boolean itemStateExists(Connection conn, ItemHandle stateHandle) throws InternalRepositoryException {
		// A handle without a state id names no stored state, so no query is run for it.
		if (stateHandle.getStateId() == null) {
			return false;
		}
		// The item id must match as well, so a state id stored under another item does not count.
		return exists(conn, "Select 1 From {REPOSITORY.ITEM_STATES} Where {KEY_UUID} = ? And {ITEM_UUID} = ?", //$NON-NLS-1$
				new Object[] { stateHandle.getStateId().getUuidValue(), stateHandle.getItemId().getUuidValue() });
	}

	@Override
	public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException {
		super.saveNew(conn, anItem);
		// The superclass queues the rows; flushing right after sends them at once unless flushing
		// is disabled on the connection.
		FlushingMediatorService.flushIfEnabled(conn);
	}

	@Override
	public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
		super.saveNew(conn, statesOfNewItem);
		FlushingMediatorService.flushIfEnabled(conn);
	}

	public void saveItemStateOnly(Connection conn, Item anItem) throws TeamRepositoryException {
		// Unlike save, this also accepts managed items. For them only the state row is queued, and
		// ITEM_CURRENTS and the query tables are left as they are.
		addStateRowInsertionToRowReceiver(getRowReciever(conn), anItem, getItemTypeDbIdInt(conn));
		FlushingMediatorService.flushIfEnabled(conn);
	}

	/**
	 * @throws InternalRepositoryException for a managed item, whose states are saved by update
	 */
	public void save(Connection conn, Item anItem) throws TeamRepositoryException {
		// Only unmanaged items are saved this way: each save adds one more state row and replaces
		// none.
		if (!isVersionable) {
			throw new InternalRepositoryException(new UnsupportedOperationException());
		}
		addStateRowInsertionToRowReceiver(getRowReciever(conn), anItem, getItemTypeDbIdInt(conn));
		FlushingMediatorService.flushIfEnabled(conn);
	}

	/**
	 * The current state moves from the predecessor to the last new state only if the predecessor
	 * is still current; the replaced state of a simple item is removed.
	 */
	public void update(Connection conn, Item predecessorState, Item[] newStates) throws TeamRepositoryException {
		// Only managed items have a current row to move.
		if (isVersionable) {
			throw new InternalRepositoryException(new UnsupportedOperationException());
		}
		// At least one new state is needed, and a simple item takes exactly one because it keeps a
		// single state. For example, two new states of a simple item are refused before anything
		// is queued.
		if (newStates.length == 0 || (isSimpleItem && newStates.length != 1)) {
			throw new InternalRepositoryException(NLS.bind("Cannot save {0} new states of {1}", Integer.valueOf(newStates.length), itemType.getName())); //$NON-NLS-1$
		}
		Item last = newStates[newStates.length - 1];
		IRowReceiver rr = getRowReciever(conn);
		// Because the WHERE clause names the predecessor's state id, the update matches no row if
		// another save has already moved the current state. This is where a stale save is caught
		// when the row is written.
		rr.receiveUpdate(new SqlRow("Update {REPOSITORY.ITEM_CURRENTS} Set {STATE_UUID} = ? Where {ITEM_UUID} = ? And {STATE_UUID} = ?", last.getStateHandle(), //$NON-NLS-1$
				id(last.getStateId()), id(last.getItemId()), id(predecessorState.getStateId())), 1, true);
		// For a simple item, the predecessor's state row is deleted and the new one inserted, so
		// the item still has exactly one state row.
		if (isSimpleItem) {
			rr.receiveDelete(new SqlRow("Delete From {REPOSITORY.ITEM_STATES} Where {KEY_UUID} = ? And {ITEM_UUID} = ?", last.getStateHandle(), //$NON-NLS-1$
					id(predecessorState.getStateId()), id(last.getItemId())), 1, false);
			addStateRowInsertionToRowReceiver(rr, last, getItemTypeDbIdInt(conn));
		} else {
			// Here the predecessor's state row is kept, and the new states are written alongside
			// it.
			updateAuditableStates(conn, USE_GZIP, newStates);
		}
		// The query tables always follow the last state. The old rows are deleted first so the
		// item keeps a single set.
		replaceQueryRows(rr, last);
		FlushingMediatorService.flushIfEnabled(conn);
	}

	public void updateState(Connection conn, Item originalState, Item newState, boolean isCurrent) throws TeamRepositoryException {
		IRowReceiver rr = getRowReciever(conn);
		// Rewrites the stored state in place, so its state id stays the same and only the modified
		// time and the document change.
		rr.receiveUpdate(new StateValueUpdateRow(originalState, newState), 1, true);
		// The query tables hold the current state of a managed item, so they are only replaced
		// when the rewritten state is current and the item is managed.
		if (isCurrent && !isVersionable) {
			replaceQueryRows(rr, newState);
		}
		FlushingMediatorService.flushIfEnabled(conn);
	}

	/**
	 * Removes the item's type, current and state rows and its rows in the tables of its class,
	 * and records the deletion.
	 */
	public void delete(Connection conn, ItemHandle handle, ContributorHandle contributor) throws TeamRepositoryException {
		// Fails with ItemNotFoundException when no type row of this type exists, before any row is
		// queued.
		if (!itemExists(conn, handle)) {
			throw new ItemNotFoundException(handle);
		}
		IRowReceiver rr = getRowReciever(conn);
		String itemId = id(handle.getItemId());
		// Only managed items have a current row to remove.
		if (!isVersionable) {
			rr.receiveDelete(new SqlRow("Delete From {REPOSITORY.ITEM_CURRENTS} Where {ITEM_UUID} = ?", handle, itemId), 1, true); //$NON-NLS-1$
		}
		// Removes every state of the item, however many there are, including none.
		rr.receiveDelete(new SqlRow("Delete From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ?", handle, itemId), 0, false); //$NON-NLS-1$
		rr.receiveDelete(new SqlRow("Delete From {REPOSITORY.ITEM_TYPES} Where {ITEM_UUID} = ?", handle, itemId), 1, true); //$NON-NLS-1$
		if (tableMap != null) {
			for (IRow row : QueryTableRows.deleteRows(tableMap, handle)) {
				rr.receiveDelete(row, 0, false);
			}
		}
		// The deletion is stamped with the receiver's transaction time when it has one, and
		// otherwise with the time service's current time.
		Timestamp deleted = rr.transactionTime();
		if (deleted == null) {
			deleted = getDependencies().getTimeService().getCurrentTimestamp();
		}
		// A null contributor leaves a null DELETED_BY value.
		rr.receiveInsert(new SqlRow("Insert Into {REPOSITORY.DELETED_ITEMS} ({ITEM_UUID}, {ITEM_TYPE_DBID}, {DELETED_WHEN}, {DELETED_BY}) Values (?, ?, ?, ?)", //$NON-NLS-1$
				handle, itemId, getItemTypeDbId(conn), deleted, contributor == null ? null : id(contributor.getItemId())));
		FlushingMediatorService.flushIfEnabled(conn);
	}

	public void deleteHistory(Connection conn, AuditableHandle handle, UUID currentStateId) throws TeamRepositoryException {
		// Removes every state row of the item except currentStateId; ITEM_CURRENTS and the query
		// tables are left unchanged.
		getRowReciever(conn).receiveDelete(new SqlRow("Delete From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ? And {KEY_UUID} <> ?", handle, //$NON-NLS-1$
				id(handle.getItemId()), id(currentStateId)), 0, false);
		FlushingMediatorService.flushIfEnabled(conn);
	}

	public ItemHandle[] fetchAllStates(Connection conn, UUID itemId) throws InternalRepositoryException {
		// State ids that begin with '-' are left out, and the handles come oldest first by
		// MODIFIED.
		return toHandles(stateRows(conn, "Select {ITEM_UUID}, {KEY_UUID} From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ? And {ITEM_TYPE_DBID} = ? " //$NON-NLS-1$
				+ "And {KEY_UUID} Not Like '-%' Order By {MODIFIED}", new int[] { MediatorUtils.TYPE_STRING, MediatorUtils.TYPE_INT }, //$NON-NLS-1$
				new Object[] { itemId.getUuidValue(), getItemTypeDbId(conn) }));
	}

	public ItemHandle[] fetchAllStates(Connection conn, UUID[] itemIds) throws InternalRepositoryException {
		// Returns the same rows as the single-item form, but for many items through IN blocks.
		// There is no ORDER BY, so the handles follow the database's row order within each block
		// of up to 200 ids.
		String query = getQueryRewriter().rewriteQuery("Select {ITEM_UUID}, {KEY_UUID} From {REPOSITORY.ITEM_STATES} " //$NON-NLS-1$
				+ "Where {ITEM_TYPE_DBID} = ? And {KEY_UUID} Not Like '-%' And {ITEM_UUID} IN"); //$NON-NLS-1$
		List<Object[]> rows = new ArrayList<Object[]>();
		ResultSet rs = QueryByBlocksFactory.exec(conn, query, new Object[] { getItemTypeDbId(conn) }, ids(itemIds), ""); //$NON-NLS-1$
		try {
			while (rs.next()) {
				rows.add(new Object[] { rs.getString(1), rs.getString(2) });
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind(ERROR_FETCHING_ITEM_MSG + ": {0}", query), e); //$NON-NLS-1$
		} finally {
			closeResultSet(rs);
		}
		return toHandles(rows);
	}

	public ItemHandle[] fetchStatesModifiedSince(Connection conn, UUID itemId, Timestamp modifiedSince) throws InternalRepositoryException {
		// modifiedSince is inclusive here.
		return toHandles(stateRows(conn, "Select {ITEM_UUID}, {KEY_UUID} From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ? And {ITEM_TYPE_DBID} = ? " //$NON-NLS-1$
				+ "And {MODIFIED} >= ? And {KEY_UUID} Not Like '-%' Order By {MODIFIED}", //$NON-NLS-1$
				new int[] { MediatorUtils.TYPE_STRING, MediatorUtils.TYPE_INT, MediatorUtils.TYPE_TIMESTAMP },
				new Object[] { itemId.getUuidValue(), getItemTypeDbId(conn), modifiedSince }));
	}

	public List<IItemHandle> fetchModifiedStatesBefore(Connection conn, UUID itemId, Timestamp modifiedBefore) throws InternalRepositoryException {
		// modifiedBefore is exclusive here.
		ItemHandle[] handles = toHandles(stateRows(conn, "Select {ITEM_UUID}, {KEY_UUID} From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ? " //$NON-NLS-1$
				+ "And {ITEM_TYPE_DBID} = ? And {MODIFIED} < ? And {KEY_UUID} Not Like '-%' Order By {MODIFIED}", //$NON-NLS-1$
				new int[] { MediatorUtils.TYPE_STRING, MediatorUtils.TYPE_INT, MediatorUtils.TYPE_TIMESTAMP },
				new Object[] { itemId.getUuidValue(), getItemTypeDbId(conn), modifiedBefore }));
		return new ArrayList<IItemHandle>(java.util.Arrays.asList(handles));
	}

	public List<IItemHandle> fetchModifiedStates(Connection conn, UUID itemId, Timestamp modifiedSince, Timestamp modifiedBefore) throws InternalRepositoryException {
		// The range is half-open. For example, since 10:00 and before 11:00 includes a state
		// modified at 10:00 but not one modified at 11:00.
		ItemHandle[] handles = toHandles(stateRows(conn, "Select {ITEM_UUID}, {KEY_UUID} From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ? " //$NON-NLS-1$
				+ "And {ITEM_TYPE_DBID} = ? And {MODIFIED} >= ? And {MODIFIED} < ? And {KEY_UUID} Not Like '-%' Order By {MODIFIED}", //$NON-NLS-1$
				new int[] { MediatorUtils.TYPE_STRING, MediatorUtils.TYPE_INT, MediatorUtils.TYPE_TIMESTAMP, MediatorUtils.TYPE_TIMESTAMP },
				new Object[] { itemId.getUuidValue(), getItemTypeDbId(conn), modifiedSince, modifiedBefore }));
		return new ArrayList<IItemHandle>(java.util.Arrays.asList(handles));
	}

	public List<UUID> findItemIdsModifiedBefore(Connection conn, Timestamp modifiedBefore) throws InternalRepositoryException {
		// Distinct returns each item once, however many of its states match.
		return itemIds(conn, "Select Distinct {ITEM_UUID} From {REPOSITORY.ITEM_STATES} Where {ITEM_TYPE_DBID} = ? And {MODIFIED} < ? And {KEY_UUID} Not Like '-%'", //$NON-NLS-1$
				new int[] { MediatorUtils.TYPE_INT, MediatorUtils.TYPE_TIMESTAMP }, new Object[] { getItemTypeDbId(conn), modifiedBefore });
	}

	public List<UUID> findItemIdsModifiedBetween(Connection conn, Timestamp modifiedSince, Timestamp modifiedBefore) throws InternalRepositoryException {
		return itemIds(conn, "Select Distinct {ITEM_UUID} From {REPOSITORY.ITEM_STATES} Where {ITEM_TYPE_DBID} = ? And {MODIFIED} >= ? And {MODIFIED} < ? " //$NON-NLS-1$
				+ "And {KEY_UUID} Not Like '-%'", //$NON-NLS-1$
				new int[] { MediatorUtils.TYPE_INT, MediatorUtils.TYPE_TIMESTAMP, MediatorUtils.TYPE_TIMESTAMP }, new Object[] { getItemTypeDbId(conn), modifiedSince, modifiedBefore });
	}

	public List<UUID> findDeletedItemIds(Connection conn, Timestamp deletedSince, Timestamp deletedBefore) throws InternalRepositoryException {
		// Uses the same half-open range, applied to DELETED_WHEN; Distinct returns an item once
		// even if it has several deletion rows.
		return itemIds(conn, "Select Distinct {ITEM_UUID} From {REPOSITORY.DELETED_ITEMS} Where {ITEM_TYPE_DBID} = ? And {DELETED_WHEN} >= ? And {DELETED_WHEN} < ?", //$NON-NLS-1$
				new int[] { MediatorUtils.TYPE_INT, MediatorUtils.TYPE_TIMESTAMP, MediatorUtils.TYPE_TIMESTAMP }, new Object[] { getItemTypeDbId(conn), deletedSince, deletedBefore });
	}

	/**
	 * @param deletedAfter the time the items were deleted after, or null
	 * @param deletedBefore the time the items were deleted before, or null
	 */
	public IItemQueryResult fetchDeletedItems(Connection conn, IItemType type, Timestamp deletedAfter, Timestamp deletedBefore) throws TeamRepositoryException {
		// Unlike findDeletedItemIds, both bounds here are exclusive and each may be null. The type
		// id comes from the given type, not from this service's own type.
		StringBuilder query = new StringBuilder("Select Distinct {ITEM_UUID} From {REPOSITORY.DELETED_ITEMS} Where {ITEM_TYPE_DBID} = ?"); //$NON-NLS-1$
		List<Integer> types = new ArrayList<Integer>();
		List<Object> parameters = new ArrayList<Object>();
		// types and parameters grow in step, so the i-th type always describes the i-th parameter.
		types.add(Integer.valueOf(MediatorUtils.TYPE_INT));
		parameters.add(Integer.valueOf(ItemTypesToDBIDs.INSTANCE.getDBID(type)));
		if (deletedAfter != null) {
			query.append(" And {DELETED_WHEN} > ?"); //$NON-NLS-1$
			types.add(Integer.valueOf(MediatorUtils.TYPE_TIMESTAMP));
			parameters.add(deletedAfter);
		}
		if (deletedBefore != null) {
			query.append(" And {DELETED_WHEN} < ?"); //$NON-NLS-1$
			types.add(Integer.valueOf(MediatorUtils.TYPE_TIMESTAMP));
			parameters.add(deletedBefore);
		}
		int[] parmTypes = new int[types.size()];
		for (int i = 0; i < parmTypes.length; i++) {
			parmTypes[i] = types.get(i).intValue();
		}
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		for (UUID itemId : itemIds(conn, query.toString(), parmTypes, parameters.toArray())) {
			// The handles carry no state id.
			handles.add(type.createItemHandle(itemId, null));
		}
		return new ItemQueryResult(handles);
	}

	public void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
		IRowReceiver rr = getRowReciever(conn);
		// This import assumes the item already has a current row. The state row is written only if
		// it is missing. ITEM_CURRENTS is then repointed without checking the previous state, and
		// the query rows are replaced.
		boolean stored = itemStateExists(conn, (ItemHandle) auditable.getStateHandle());
		if (!stored) {
			addStateRowInsertionToRowReceiver(rr, auditable, getItemTypeDbIdInt(conn));
		}
		rr.receiveUpdate(new SqlRow("Update {REPOSITORY.ITEM_CURRENTS} Set {STATE_UUID} = ? Where {ITEM_UUID} = ?", auditable.getStateHandle(), //$NON-NLS-1$
				id(auditable.getStateId()), id(auditable.getItemId())), 1, true);
		replaceQueryRows(rr, auditable);
		if (!stored) {
			// Only a newly written state is recorded, with false where importNewAuditableCurrent
			// passes whether the item was new.
			itemStatus.recordStateWritten(false);
		}
		FlushingMediatorService.flushIfEnabled(conn);
	}

	public void importNewAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
		IRowReceiver rr = getRowReciever(conn);
		// Each row is written only when it is missing: the type row if the item is unknown to this
		// type, and the state row if the state is not stored yet.
		boolean exists = itemExists(conn, (ItemHandle) auditable.getItemHandle());
		boolean stored = itemStateExists(conn, (ItemHandle) auditable.getStateHandle());
		if (!exists) {
			addItemTypeRowInsertionToRowReceiver(rr, auditable, getItemTypeDbIdInt(conn));
		}
		if (!stored) {
			addStateRowInsertionToRowReceiver(rr, auditable, getItemTypeDbIdInt(conn));
		}
		// An item can have a type row but no current row, and an update would then match nothing,
		// so the current row is checked on its own. The insert branch writes the query rows
		// itself, so no replace is needed there.
		if (exists && hasCurrentRow(conn, auditable.getItemId())) {
			rr.receiveUpdate(new SqlRow("Update {REPOSITORY.ITEM_CURRENTS} Set {STATE_UUID} = ? Where {ITEM_UUID} = ?", auditable.getStateHandle(), //$NON-NLS-1$
					id(auditable.getStateId()), id(auditable.getItemId())), 1, true);
			replaceQueryRows(rr, auditable);
		} else {
			addCurrentRowInsertionToRowReceiver(rr, auditable);
		}
		if (!stored) {
			itemStatus.recordStateWritten(!exists);
		}
		FlushingMediatorService.flushIfEnabled(conn);
	}

	public void importItem(Connection conn, Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
		// If the state is already stored, the import ends at once: nothing is queued, recorded or
		// flushed.
		if (itemStateExists(conn, (ItemHandle) item.getStateHandle())) {
			return;
		}
		IRowReceiver rr = getRowReciever(conn);
		int itemTypeDbId = getItemTypeDbIdInt(conn);
		boolean exists = itemExists(conn, (ItemHandle) item.getItemHandle());
		if (!exists) {
			addItemTypeRowInsertionToRowReceiver(rr, item, itemTypeDbId);
		}
		// For a simple item that already exists, its old state, current and query rows are removed
		// first. After the import, the imported state is its only state and is current.
		if (isSimpleItem) {
			// a simple item keeps its current state only
			String itemId = id(item.getItemId());
			if (exists) {
				rr.receiveDelete(new SqlRow("Delete From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ?", item.getStateHandle(), itemId), 0, false); //$NON-NLS-1$
				rr.receiveDelete(new SqlRow("Delete From {REPOSITORY.ITEM_CURRENTS} Where {ITEM_UUID} = ?", item.getStateHandle(), itemId), 0, false); //$NON-NLS-1$
				if (tableMap != null) {
					for (IRow row : QueryTableRows.deleteRows(tableMap, item.getItemHandle())) {
						rr.receiveDelete(row, 0, false);
					}
				}
			}
			addStateRowInsertionToRowReceiver(rr, item, itemTypeDbId);
			addCurrentRowInsertionToRowReceiver(rr, item);
		} else {
			// Other items get only the new state row; their current row is not touched.
			addStateRowInsertionToRowReceiver(rr, item, itemTypeDbId);
		}
		// Passes whether the item itself was new.
		itemStatus.recordStateWritten(!exists);
		FlushingMediatorService.flushIfEnabled(conn);
	}

	private boolean hasCurrentRow(Connection conn, UUID itemId) throws InternalRepositoryException {
		// Checks for the current row by item id alone, without the type.
		return exists(conn, "Select 1 From {REPOSITORY.ITEM_CURRENTS} Where {ITEM_UUID} = ?", new Object[] { itemId.getUuidValue() }); //$NON-NLS-1$
	}

	private void insertQueryRows(IRowReceiver rr, Item state) throws TeamRepositoryException {
		if (tableMap == null) {
			return;
		}
		for (IRow row : QueryTableRows.insertRows(tableMap, state)) {
			rr.receiveInsert(row);
		}
	}

	private void replaceQueryRows(IRowReceiver rr, Item current) throws TeamRepositoryException {
		if (tableMap == null) {
			return;
		}
		// All of the item's query-table rows are deleted before the current ones are inserted, so
		// a value dropped from the state leaves no old row behind.
		for (IRow row : QueryTableRows.deleteRows(tableMap, current.getItemHandle())) {
			rr.receiveDelete(row, 0, false);
		}
		insertQueryRows(rr, current);
	}

	private boolean exists(Connection conn, String query, Object[] parameters) throws InternalRepositoryException {
		// Only whether a first row exists matters. The result set and statement are closed whether
		// the query succeeds or fails.
		String sql = getQueryRewriter().rewriteQuery(query);
		PreparedStatement ps = prepareQuery(conn, sql, parameters);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind(ERROR_FETCHING_ITEM_MSG + ": {0}", sql), e); //$NON-NLS-1$
		} finally {
			closeResultSet(rs);
			closePreparedStatement(ps);
		}
	}

	/**
	 * @return the rows (item id, state id) of the query
	 */
	private List<Object[]> stateRows(Connection conn, String query, int[] parmTypes, Object[] parameters) throws InternalRepositoryException {
		// Passing maxRows 0 reads all rows; both columns are read as strings.
		return MediatorUtils.fetchData(conn, getQueryRewriter().rewriteQuery(query), parmTypes, parameters,
				new int[] { MediatorUtils.TYPE_STRING, MediatorUtils.TYPE_STRING }, 0);
	}

	private List<UUID> itemIds(Connection conn, String query, int[] parmTypes, Object[] parameters) throws InternalRepositoryException {
		List<Object[]> rows = MediatorUtils.fetchData(conn, getQueryRewriter().rewriteQuery(query), parmTypes, parameters, new int[] { MediatorUtils.TYPE_STRING }, 0);
		List<UUID> ids = new ArrayList<UUID>(rows.size());
		for (Object[] row : rows) {
			// The first column of each row is parsed as a UUID.
			ids.add(UUID.valueOf((String) row[0]));
		}
		return ids;
	}

	private ItemHandle[] toHandles(List<Object[]> rows) {
		ItemHandle[] handles = new ItemHandle[rows.size()];
		for (int i = 0; i < handles.length; i++) {
			Object[] row = rows.get(i);
			// Each row must hold the item id and then the state id as strings; the handles are of
			// this service's item type.
			handles[i] = (ItemHandle) itemType.createItemHandle(UUID.valueOf((String) row[0]), UUID.valueOf((String) row[1]));
		}
		return handles;
	}

	private static String id(UUID uuid) {
		// Passes null through, so a missing id stays null among a row's values.
		return uuid == null ? null : uuid.getUuidValue();
	}

	private static String[] ids(UUID[] uuids) {
		String[] ids = new String[uuids.length];
		for (int i = 0; i < uuids.length; i++) {
			ids[i] = uuids[i].getUuidValue();
		}
		return ids;
	}

	/**
	 * A row written with a statement and its parameter values: strings, numbers and timestamps.
	 */
	private static class SqlRow implements IRow {

		private final String statement;
		private final IItemHandle handle;
		private final Object[] values;

		/**
		 * Values are bound in order, starting at parameter 1; the handle is what getItemHandle
		 * returns for the row.
		 */
		SqlRow(String statement, IItemHandle handle, Object... values) {
			this.statement = statement;
			this.handle = handle;
			this.values = values;
		}

		public String getStatement() {
			return statement;
		}

		public void setParameters(PreparedStatement ps, IDbProvider provider) throws SQLException {
			// Timestamps are set through the provider and Integers as ints; any other value, null
			// included, goes through setString. For example, (itemId, 7, time, null) binds a
			// string, an int, a provider timestamp and a null string.
			for (int i = 0; i < values.length; i++) {
				Object value = values[i];
				if (value instanceof Timestamp) {
					provider.setTimestampArg(ps, i + 1, (Timestamp) value);
				} else if (value instanceof Integer) {
					ps.setInt(i + 1, ((Integer) value).intValue());
				} else {
					ps.setString(i + 1, (String) value);
				}
			}
		}

		public IItemHandle getItemHandle() {
			return handle;
		}
	}

	/**
	 * The rewrite of a stored state in place, keeping its state id.
	 */
	private static class StateValueUpdateRow implements IRow {

		private final IItemHandle originalState;
		private final Timestamp modified;
		private final byte[] value;

		/**
		 * The new document and modified time are computed once, when the row is queued. The row is
		 * matched by the original state's ids, so the state id is kept.
		 */
		StateValueUpdateRow(Item originalState, Item newState) throws InternalRepositoryException {
			this.originalState = originalState.getStateHandle();
			// A null modified time stays null.
			this.modified = newState.getModified() == null ? null : new Timestamp(newState.getModified().getTime());
			this.value = InsertLOBRow.serialize(newState, USE_GZIP);
		}

		public String getStatement() {
			return "Update {REPOSITORY.ITEM_STATES} Set {MODIFIED} = ?, {VAL_ENCODING} = ?, {ITEM_VALUE} = ? Where {KEY_UUID} = ? And {ITEM_UUID} = ?"; //$NON-NLS-1$
		}

		public void setParameters(PreparedStatement ps, IDbProvider provider) throws SQLException {
			provider.setTimestampArg(ps, 1, modified);
			// The encoding code follows USE_GZIP, the same flag used to serialize the value in the
			// constructor.
			ps.setInt(2, USE_GZIP ? InsertLOBRow.ENCODING_GZIP : InsertLOBRow.ENCODING_PLAIN);
			InsertLOBRow.setValue(ps, 3, value, provider);
			ps.setString(4, originalState.getStateId().getUuidValue());
			ps.setString(5, originalState.getItemId().getUuidValue());
		}

		public IItemHandle getItemHandle() {
			return originalState;
		}
	}
}
