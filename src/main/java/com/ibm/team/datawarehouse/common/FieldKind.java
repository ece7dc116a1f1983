package com.ibm.team.datawarehouse.common;

/**
 * The kind of a field's values. Report column types are these ordinals plus one, so the order is
 * part of the reports' format.
 */
public enum FieldKind {
	/**
	 * Add new kinds only at the end, because reordering shifts every report column type.
	 */
	BOOLEAN, STRING, INTEGER, LONG, FLOAT, DOUBLE, TIMESTAMP, UUID, BIGDECIMAL, ENUM
}
