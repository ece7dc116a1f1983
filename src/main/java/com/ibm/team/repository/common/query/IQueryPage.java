package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.UUID;

/**
 * One page of a query's result. The token fetches other pages of the same result for as long as
 * the server keeps it.
 */
public interface IQueryPage {

	/**
	 * The number of items or rows in the whole result.
	 */
	int getResultSize();

	/**
	 * The number of items or rows on this page.
	 */
	int getSize();

	/**
	 * The token of the result this page belongs to.
	 */
	UUID getToken();

	/**
	 * The position in the whole result of the first item or row after this page.
	 */
	int getNextStartPosition();

	/**
	 * Whether the result goes on after this page.
	 */
	boolean hasNext();
}
