package com.ibm.team.repository.migration.internal.export;

import com.ibm.team.repository.common.model.Item;

/**
 * An item state as an export carries it: the state, and whether it was the current state of its
 * item in the repository it was exported from.
 */
public class ExportedItem {

	/**
	 * The state as it was exported.
	 */
	private final Item item;
	/**
	 * True only for the state that was the current state of its item where it was exported; older
	 * states of the item carry false.
	 */
	private final boolean current;

	public ExportedItem(Item item, boolean current) {
		this.item = item;
		this.current = current;
	}
}
