package com.ibm.team.process.common.advice;

import com.ibm.team.process.internal.common.advice.OperationAreaInfo;

/**
 * Where an operation takes its process configuration from.
 */
public interface IOperationConfigurationInfo {

	/**
	 * The area whose process configures the operation.
	 */
	OperationAreaInfo getPrimaryAreaInfo();

	void setPrimaryAreaInfo(OperationAreaInfo value);
}
