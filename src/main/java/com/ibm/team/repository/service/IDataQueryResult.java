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
}
