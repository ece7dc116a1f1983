package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmodel.Table;

/**
 * The table of the values of a many-valued feature. Each row holds the item id and state id of
 * the item the value belongs to, the position of the value, and the value: for an attribute or
 * item reference in one column, for a helper in the columns of the helper's features.
 */
public class ChildTableMap extends TableMap {

	/**
	 * Column names shared by every child table.
	 */
	public static final String PARENT_KEY = "PARENT_KEY"; //$NON-NLS-1$
	public static final String PARENT_STATE = "PARENT_STATE"; //$NON-NLS-1$
	public static final String POSITION = "POSITION"; //$NON-NLS-1$

	private final ColumnMap parentKeyColumn;
	private final ColumnMap positionColumn;
	/**
	 * Decides whether a value spreads over several columns or sits in one.
	 */
	private final boolean helperValues;

	/**
	 * Package-private, so child tables are made only within rdbmap.
	 */
	ChildTableMap(Table table, String qualifiedName, ColumnMap parentKeyColumn, ColumnMap positionColumn, boolean helperValues) {
		super(table, qualifiedName);
		this.parentKeyColumn = parentKeyColumn;
		this.positionColumn = positionColumn;
		this.helperValues = helperValues;
	}

	/**
	 * @return the column of the id of the item the value belongs to
	 */
	public ColumnMap getParentKeyColumn() {
		return parentKeyColumn;
	}

	/**
	 * @return the column of the position of the value in its feature, from 0
	 */
	public ColumnMap getPositionColumn() {
		return positionColumn;
	}

	/**
	 * @return whether the values are helper objects, stored in the columns of their features;
	 *         else the one feature map of the table stores each value
	 */
	boolean hasHelperValues() {
		return helperValues;
	}
}
