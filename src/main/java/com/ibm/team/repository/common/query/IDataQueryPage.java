package com.ibm.team.repository.common.query;

/**
 * One page of the result of a data query.
 */
public interface IDataQueryPage extends IQueryPage {

	/**
	 * The row at this index of the page, from 0 to {@link #getSize()} - 1.
	 */
	IDataRow getRow(int index);
}
