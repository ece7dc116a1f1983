/*
 * Hands out the rows of a list, held by reference, either one at a time or all remaining at once.
 * A cursor into the list moves forward on each single read, bulk read or close.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.IDataQueryResult;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * A data query result over rows already read.
 */
public class DataQueryResult implements IDataQueryResult {

	private final List<? extends IDataRow> rows;
	private int position;

	public DataQueryResult(List<? extends IDataRow> rows) {
		this.rows = rows;
	}

	public IDataRow[] toDataRowArray() {
		// Copies only the rows from the cursor to the end, so after every row is read the array is
		// empty. Moving the cursor to the end then makes hasNext false.
		IDataRow[] result = rows.subList(position, rows.size()).toArray(new IDataRow[rows.size() - position]);
		position = rows.size();
		return result;
	}

	public boolean hasNext() {
		return position < rows.size();
	}

	public IDataRow nextDataRow() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return rows.get(position++);
	}

	public void close() {
		// After close, nextDataRow throws NoSuchElementException and toDataRowArray returns an
		// empty array.
		position = rows.size();
	}
}
