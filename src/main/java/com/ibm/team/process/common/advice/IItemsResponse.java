package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.IItem;

/**
 * The items an operation gives back to the client, with its report.
 */
public interface IItemsResponse {

	IItem[] getClientItems();

	void setClientItems(IItem[] value);

	IOperationReport getOperationReport();

	void setOperationReport(IOperationReport value);
}
