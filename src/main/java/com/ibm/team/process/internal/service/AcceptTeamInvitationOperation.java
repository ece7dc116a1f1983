package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The acceptance of an invitation to a team area: the process advises on it; the membership was
 * saved with the invitation, so running it changes nothing.
 */
public class AcceptTeamInvitationOperation extends AdvisableOperation {

	public static final String OPERATION_ID = "com.ibm.team.process.server.acceptTeamInvitation"; //$NON-NLS-1$

	public AcceptTeamInvitationOperation(ITeamArea teamArea) {
		super(OPERATION_ID, teamArea);
	}

	/**
	 * There is nothing to save here, because the membership already went with the invitation. Only
	 * the advice on this operation id has an effect.
	 */
	public void run(IOperationReport report, IProgressMonitor monitor) throws TeamRepositoryException {
	}
}
