package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmodel.Table;

import org.eclipse.emf.ecore.EClass;

/**
 * The table of the items of one item class, with a row for the current state of each managed
 * item (for unmanaged items, a row for each state): its item id, its state id and its features.
 * Rows that are not of an item, such as the URL mappings added to the table of JPI mappings,
 * have no ids.
 */
public class ItemTableMap extends TableMap {

	/**
	 * The names of the id columns that SchemaMap adds and that inserts and deletes name.
	 */
	public static final String ITEM_UUID = "ITEM_UUID"; //$NON-NLS-1$
	public static final String STATE_UUID = "STATE_UUID"; //$NON-NLS-1$

	private final EClass itemClass;

	/**
	 * qualifiedName is the name as the provider qualifies it; statements use getStatementName
	 * instead.
	 */
	ItemTableMap(EClass itemClass, Table table, String qualifiedName) {
		super(table, qualifiedName);
		this.itemClass = itemClass;
	}

	public EClass getItemClass() {
		return itemClass;
	}
}
