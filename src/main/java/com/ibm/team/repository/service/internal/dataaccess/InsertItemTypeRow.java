/*
 * Builds the insert of one ITEM_TYPES row, which pairs an item id with its type number, for an
 * IRowReceiver to queue.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The row of REPOSITORY.ITEM_TYPES that records the type of a new item.
 */
public class InsertItemTypeRow implements IRow {

	/**
	 * Every row shares this one string, so consecutive rows batch, since the receiver compares
	 * statements with equals.
	 */
	private static final String STATEMENT = "Insert Into {REPOSITORY.ITEM_TYPES} ({ITEM_UUID}, {ITEM_TYPE_DBID}) Values (?, ?)"; //$NON-NLS-1$

	private final IItemHandle handle;
	private final int itemTypeDbId;

	public InsertItemTypeRow(Item item, int itemTypeDbId) {
		this.handle = item.getItemHandle();
		this.itemTypeDbId = itemTypeDbId;
	}

	public String getStatement() {
		return STATEMENT;
	}

	public void setParameters(PreparedStatement ps, IDbProvider provider) throws SQLException {
		// The item id is stored, not a state id.
		ps.setString(1, handle.getItemId().getUuidValue());
		ps.setInt(2, itemTypeDbId);
	}

	public IItemHandle getItemHandle() {
		return handle;
	}
}
