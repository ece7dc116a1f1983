package com.ibm.team.datawarehouse.common;

/**
 * How a table's rows are ordered by a field.
 */
public enum OrderKind {
	/**
	 * getOrderKind returns NONE for a field the rows are not ordered by.
	 */
	NONE, ASCENDING, DESCENDING
}
