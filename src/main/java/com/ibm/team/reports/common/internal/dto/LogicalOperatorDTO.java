package com.ibm.team.reports.common.internal.dto;

import java.util.List;

/**
 * "and" or "or" over operand filters.
 */
public interface LogicalOperatorDTO extends FilterDTO {

	String getOperator();

	void setOperator(String operator);

	/**
	 * The operands, {@link FilterDTO}s; a change to the list changes the filter.
	 */
	List<Object> getOperands();
}
