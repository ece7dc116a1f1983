package com.ibm.team.reports.common.internal.dto;

import java.util.List;

/**
 * A comparison of a field with values: the field's name in lower case, the operator (=, !=, &lt;&gt;,
 * &lt;, &gt;, &lt;=, &gt;=, in, not in, like, not like) and the values as written: quoted texts, numbers,
 * true or false, or names of filter parameters.
 */
public interface RelationalOperatorDTO extends FilterDTO {

	String getField();

	void setField(String field);

	String getOperator();

	void setOperator(String operator);

	/**
	 * The values, strings; a change to the list changes the filter.
	 */
	List<Object> getValues();
}
