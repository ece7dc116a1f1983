package com.ibm.team.repository.service.internal.dataaccess;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The rows a query found on the server, handed out one after another: each row is an array of
 * the values of the query's columns.
 */
public class QueryFetchRows {

	private final List<Object[]> rows;
	private int next = 0;

	public QueryFetchRows(List<Object[]> rows) {
		// The list is copied, so later changes to the caller's list do not change what is handed
		// out. The row arrays themselves are shared.
		this.rows = new ArrayList<Object[]>(rows);
	}

	public boolean hasNext() {
		return next < rows.size();
	}

	/**
	 * @throws NoSuchElementException if every row was handed out
	 */
	public Object[] next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return rows.get(next++);
	}
}
