package com.ibm.team.repository.common.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * The server's diagnostics: /allDiagnosticResults, /newDiagnosticResult?id=…,
 * /previousDiagnosticResult?id=…, /sendEmailReport, and POST /cancelDiagnostic, /disableDiagnostic,
 * /enableDiagnostic with id=….
 */
public interface IDiagnosticRestService {

	/**
	 * The id of a diagnostic.
	 */
	public static class ParamsID implements IParameterWrapper {
		/**
		 * The field's name matches the id request parameter of the calls that take one.
		 */
		public String id;
	}

	/**
	 * @return the last results of the visible diagnostics, errors and warnings first, disabled last
	 */
	DiagnosticTestResultDTO[] getAllDiagnosticResults() throws TeamServiceRegistryException, TeamRepositoryException;

	/**
	 * Runs the diagnostic now on this node.
	 */
	DiagnosticTestResultDTO getNewDiagnosticResultOnNode(ParamsID id) throws TeamServiceRegistryException, TeamRepositoryException;

	/**
	 * Runs the diagnostic now.
	 */
	DiagnosticTestResultDTO getNewDiagnosticResult(ParamsID id) throws TeamServiceRegistryException, TeamRepositoryException;

	/**
	 * @return the last result of the diagnostic, once a run in progress is done
	 */
	DiagnosticTestResultDTO getPreviousDiagnosticResult(ParamsID id) throws TeamServiceRegistryException, TeamRepositoryException;

	/**
	 * Mails the last results to the administrators.
	 */
	void getSendEmailReport() throws TeamRepositoryException;

	/**
	 * Takes the same id as the other calls.
	 */
	void postCancelDiagnostic(ParamsID id) throws TeamRepositoryException;

	/**
	 * Disabled diagnostics are listed last by getAllDiagnosticResults.
	 */
	void postDisableDiagnostic(ParamsID id) throws TeamRepositoryException, TeamServiceRegistryException;

	/**
	 * Reverses postDisableDiagnostic for the same id.
	 */
	void postEnableDiagnostic(ParamsID id) throws TeamRepositoryException, TeamServiceRegistryException;
}
