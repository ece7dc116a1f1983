package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

/**
 * Runs the diagnostics, when asked and every period their declarations give, and keeps their
 * results in the {@link IDiagnosticResultService}.
 */
public interface IDiagnosticExecutionService {

	/**
	 * Runs the diagnostic now and keeps its result.
	 *
	 * @return the result, or null if the diagnostic reported none
	 */
	IDiagnosticTestResult execute(IDiagnostic test);

	/**
	 * @return the percent done of a run of the diagnostic in progress, or null if none runs
	 */
	Integer getExecutionProgress(String id);

	/**
	 * Waits until a run of the diagnostic in progress is done.
	 */
	void joinWithDiagnosticInProgress(String id);

	/**
	 * Asks a run of the diagnostic in progress to stop.
	 */
	void cancel(String id);
}
