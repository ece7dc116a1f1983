package com.ibm.team.repository.service.db.provider;

import java.util.List;

/**
 * An index of a table over the named columns, in order.
 */
public interface IIndex {

	String getName();

	ITable getTable();

	/**
	 * The order is the key order of the index, not sorted.
	 */
	List<String> getColumnNames();

	boolean isUnique();
}
