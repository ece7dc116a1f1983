package com.ibm.team.repository.service.diagnostic;

import java.sql.Timestamp;

/**
 * The result of one run of a diagnostic.
 */
public interface IDiagnosticTestResult {

	/**
	 * @return OK, WARN or ERROR
	 */
	String getStatus();

	/**
	 * @return what the run found, for a reader
	 */
	String getLongStatusDescription();

	/**
	 * When the run took place; getExecutionDuration reports how long it took.
	 */
	Timestamp getExecutionTime();

	/**
	 * @return how long the run took, in milliseconds
	 */
	long getExecutionDuration();
}
