package com.ibm.rational.datacollection.model;

/**
 * How rows reach a table: appended, inserted when new, updated when present, or inserted or updated.
 */
public enum DeliveryType {
	/**
	 * INSERT_OR_UPDATE joins the INSERT and UPDATE cases for one row.
	 */
	APPEND, INSERT, UPDATE, INSERT_OR_UPDATE
}
