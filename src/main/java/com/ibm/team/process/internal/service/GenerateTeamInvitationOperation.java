/*
 * Wraps sending a team invitation as an advisable operation on a process area. The constructor
 * keeps the mail's subject, text, cc line, recipients and the Eclipse-connection flag. run hands
 * these, together with the operation's process area, to the process service's sendTeamInvitation.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Mails an invitation to a process area to its recipients.
 */
public class GenerateTeamInvitationOperation extends AdvisableOperation {

	public static final String OPERATION_ID = "com.ibm.team.process.server.generateTeamInvitation"; //$NON-NLS-1$

	private final String fSubject;
	private final String fText;
	private final String fCc;
	private final IContributorHandle[] fRecipients;
	private final ProcessService fProcessService;
	private final boolean fAlwaysIncludeEclipseConnection;

	public GenerateTeamInvitationOperation(IProcessArea processArea, String subject, String text, String cc, IContributorHandle[] recipients, ProcessService processService,
			boolean alwaysIncludeEclipseConnection) {
		super(OPERATION_ID, processArea);
		fSubject = subject;
		fText = text;
		fCc = cc;
		fRecipients = recipients;
		fProcessService = processService;
		fAlwaysIncludeEclipseConnection = alwaysIncludeEclipseConnection;
	}

	/**
	 * Nothing is sent at construction. Each call to run calls the service once.
	 */
	public void run(IOperationReport report, IProgressMonitor monitor) throws TeamRepositoryException {
		fProcessService.sendTeamInvitation(fSubject, fText, fCc, getProcessArea(), fRecipients, fAlwaysIncludeEclipseConnection);
	}
}
