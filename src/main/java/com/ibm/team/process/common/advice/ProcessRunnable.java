package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Work run as one process operation.
 */
public interface ProcessRunnable {

	/**
	 * @return the report of the work, or null
	 */
	IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException;
}
