package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.IItem;

/**
 * The items an operation gives back to the client, with its report.
 */
public interface IItemsResponse {

	IItem[] getClientItems();

	/**
	 * @return the first of the client items, or null if there is none
	 */
	default IItem getFirstClientItem() {
		IItem[] items = getClientItems();
		// A null array and an empty one both give null rather than an exception.
		return items == null || items.length == 0 ? null : items[0];
	}

	void setClientItems(IItem[] value);

	IOperationReport getOperationReport();

	void setOperationReport(IOperationReport value);
}
