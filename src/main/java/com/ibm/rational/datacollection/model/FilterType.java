package com.ibm.rational.datacollection.model;

/**
 * How a filter compares a value with its list.
 */
public enum FilterType {
	/**
	 * EQUAL matches a value found in the filter's list, NOTEQUAL one that is not.
	 */
	EQUAL, NOTEQUAL
}
