package com.ibm.team.datawarehouse.common;

/**
 * How a field's values are aggregated over a group of rows; the name is the SQL function's.
 */
public enum AggregationKind {
	/**
	 * NONE leaves values unaggregated, and FieldDescriptorImpl also returns it when no kind was
	 * set.
	 */
	NONE, AVG, MAX, MIN, SUM, COUNT, COUNT_DISTINCT
}
