package com.ibm.team.process.internal.common.advice.runtime;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Runs process runnables and gives the report of their run.
 */
public class OperationAdviceManager {

	/**
	 * @return the runnable's report, or an empty report of a run when it gives none
	 */
	public IOperationReport execute(ProcessRunnable runnable, String name, IProgressMonitor monitor) throws TeamRepositoryException {
		// A null monitor is replaced, so the runnable never receives null.
		IOperationReport report = runnable.run(monitor != null ? monitor : new NullProgressMonitor());
		// When the runnable gives no report, one is made that names the operation and records it
		// as run, so callers always get a report.
		if (report == null) {
			OperationReport operationReport = (OperationReport) AdvicePackage.eINSTANCE.getAdviceFactory().create(AdvicePackage.eINSTANCE.getOperationReport());
			operationReport.setSummary(name);
			operationReport.setRun(true);
			report = operationReport;
		}
		return report;
	}

	/**
	 * @return the cancellation of an operation whose licence was refused, carrying the report and
	 *         the refusal as its cause
	 */
	public TeamOperationCanceledException convertToTeamOperationCanceledException(LicenseNotGrantedException exception, OperationReport report) {
		// The constructor takes only the message and the report, so the refusal is attached as the
		// cause afterwards.
		TeamOperationCanceledException canceled = new TeamOperationCanceledException(exception.getMessage(), report);
		canceled.initCause(exception);
		return canceled;
	}
}
