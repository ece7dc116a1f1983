package com.ibm.team.datawarehouse.common;

/**
 * A table that is a view: a SELECT over other tables.
 */
public interface IViewDescriptor extends ITableDescriptor {

	/**
	 * The view's SELECT; any text up to the first '@' is not part of it.
	 */
	String getSelect();

	/**
	 * The whole text is stored, including any part before the first '@'.
	 */
	void setSelect(String select);
}
