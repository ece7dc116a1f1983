package com.ibm.team.repository.service;

import com.ibm.team.repository.common.query.IDataRow;

/**
 * The rows a data query found.
 */
public interface IDataQueryResult {

	/**
	 * All the rows not read yet.
	 */
	IDataRow[] toDataRowArray();

	/**
	 * Whether rows are left to read.
	 */
	boolean hasNext();

	/**
	 * The next row.
	 *
	 * @throws java.util.NoSuchElementException if none is left
	 */
	IDataRow nextDataRow();

	/**
	 * Ends the reading; no rows are left after it.
	 */
	void close();
}
