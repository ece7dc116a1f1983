package com.ibm.team.process.common.advice;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation that the process of a process area advises on before it runs: it names the
 * operation, by the identifier the process configures it under, and the area whose process
 * applies.
 */
public abstract class AdvisableOperation {

	private final String operationIdentifier;
	private final IProcessArea processArea;

	/**
	 * Neither value is checked. The identifier selects the process configuration, and the area
	 * decides whose process advises.
	 */
	protected AdvisableOperation(String operationIdentifier, IProcessArea processArea) {
		this.operationIdentifier = operationIdentifier;
		this.processArea = processArea;
	}

	public String getOperationIdentifier() {
		return operationIdentifier;
	}

	public IProcessArea getProcessArea() {
		return processArea;
	}

	/**
	 * Does the work of the operation.
	 *
	 * @param report the report the advice made so far, or null
	 * @param monitor the progress monitor, or null
	 */
	public abstract void run(IOperationReport report, IProgressMonitor monitor) throws TeamRepositoryException;
}
