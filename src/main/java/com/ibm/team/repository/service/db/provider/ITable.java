package com.ibm.team.repository.service.db.provider;

import java.util.List;

/**
 * A table of a schema: its columns in order, the columns of its primary key (none if it has
 * none) and its indices.
 */
public interface ITable {

	String getName();

	ISchema getSchema();

	List<? extends IColumn> getColumns();

	/**
	 * Listed in key order, with no columns when the table has no primary key.
	 */
	List<? extends IColumn> getPrimaryKeyColumns();

	List<? extends IIndex> getIndices();
}
