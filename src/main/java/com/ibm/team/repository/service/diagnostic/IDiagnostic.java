package com.ibm.team.repository.service.diagnostic;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A check of the server's health, contributed to the extension point
 * com.ibm.team.repository.service.diagnostics.
 */
public interface IDiagnostic {

	/**
	 * Runs the check.
	 *
	 * @param monitor takes the progress of the run and tells whether it was cancelled
	 * @return the result, or null if the check has nothing to report
	 */
	IDiagnosticTestResult execute(IProgressMonitor monitor);

	/**
	 * @return whether the check applies to this server; a check that does not is not shown
	 */
	boolean isEnabled();

	/**
	 * @return whether an administrator turned the check off
	 */
	boolean isDisabledByUser();

	/**
	 * Records an administrator's choice, which isDisabledByUser reports. It is separate from
	 * isEnabled, which says whether the check applies to this server at all.
	 */
	void setDisabledByUser(boolean disabled);
}
