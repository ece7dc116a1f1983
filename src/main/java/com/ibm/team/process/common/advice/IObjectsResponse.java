package com.ibm.team.process.common.advice;

/**
 * The objects an operation gives back to the client, with its report.
 */
public interface IObjectsResponse {

	/**
	 * Unlike IItemsResponse, the results need not be IItem.
	 */
	Object[] getClientObjects();

	void setClientObjects(Object[] value);

	IOperationReport getOperationReport();

	void setOperationReport(IOperationReport value);
}
