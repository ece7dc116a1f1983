package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Mails the diagnostics' results to the administrators.
 */
public interface IDiagnosticEmailService {

	/**
	 * Mails the last results of the visible diagnostics now.
	 *
	 * @throws TeamRepositoryException if no mail server is set or the mail could not be sent
	 */
	void sendUserInitiatedAdminEmail() throws TeamRepositoryException;
}
