package com.ibm.rational.datacollection.model;

/**
 * What a filter does with the rows it matches.
 */
public enum ActionType {
	/**
	 * A filter has only these two actions.
	 */
	INCLUDE, EXCLUDE
}
