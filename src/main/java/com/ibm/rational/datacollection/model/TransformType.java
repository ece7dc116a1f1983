package com.ibm.rational.datacollection.model;

/**
 * Where a transformation runs: in the collector (a function) or in the database (an SQL statement).
 */
public enum TransformType {
	/**
	 * For DB, the column's value in OutRow is a list of place holder values.
	 */
	LOCAL, DB
}
