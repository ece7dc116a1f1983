package com.ibm.team.reports.common.oda.generic;

/**
 * The kinds of a report's data sets: rows of the selected fields (NORMAL), the same with a filter
 * (ADVANCED), or the distinct values of the parameter fields (PARAMETER). The data set type names
 * of the ODA data source are these names.
 */
public enum DataSetType {
	/**
	 * GenericConnection finds these by valueOf, so a constant's name is its data set type id.
	 */
	NORMAL, ADVANCED, PARAMETER
}
