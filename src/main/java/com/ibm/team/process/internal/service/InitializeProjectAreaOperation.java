/*
 * Sets a project area's initialized flag as an advisable operation. run takes a working copy of
 * the operation's area, marks it initialized and saves it through the process service.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Marks a project area initialized and saves it.
 */
public class InitializeProjectAreaOperation extends AdvisableOperation {

	public static final String OPERATION_ID = "com.ibm.team.process.server.initializeProjectArea"; //$NON-NLS-1$

	private final ProcessService fProcessService;

	public InitializeProjectAreaOperation(IProjectArea projectArea, ProcessService processService) {
		super(OPERATION_ID, projectArea);
		fProcessService = processService;
	}

	public void run(IOperationReport report, IProgressMonitor monitor) throws TeamRepositoryException {
		// The change goes to a working copy; the area that the operation holds is not edited.
		IProjectArea workingCopy = (IProjectArea) getProcessArea().getWorkingCopy();
		workingCopy.setInitialized(true);
		fProcessService.doSaveProcessItem(workingCopy, false);
	}
}
