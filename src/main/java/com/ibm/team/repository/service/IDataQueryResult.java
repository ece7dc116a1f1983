package com.ibm.team.repository.service;

import com.ibm.team.repository.common.query.IDataRow;

/**
 * The rows a data query found, read one after another. Close it when done.
 */
public interface IDataQueryResult {

	boolean hasNext();

	/**
	 * The next row.
	 * 
	 * @throws java.util.NoSuchElementException when there is none
	 */
	IDataRow nextDataRow();

	/**
	 * All the rows not read yet.
	 */
	IDataRow[] toDataRowArray();

	/**
	 * Releases the result; nothing more is read from it.
	 */
	void close();
}
