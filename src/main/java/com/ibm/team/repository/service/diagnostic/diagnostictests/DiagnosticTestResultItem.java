/*
 * Holds the outcome of one diagnostic run in four final fields that only the constructor sets: a
 * status string, a readable description, the execution timestamp and a duration. Each getter
 * returns its field as given.
 */
package com.ibm.team.repository.service.diagnostic.diagnostictests;

import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import java.sql.Timestamp;

/**
 * A kept result of a run of a diagnostic.
 */
public class DiagnosticTestResultItem implements IDiagnosticTestResult {

	private final String status;
	private final String longStatusDescription;
	private final Timestamp executionTime;
	private final long executionDuration;

	public DiagnosticTestResultItem(String status, String longStatusDescription, Timestamp executionTime, long executionDuration) {
		this.status = status;
		this.longStatusDescription = longStatusDescription;
		this.executionTime = executionTime;
		this.executionDuration = executionDuration;
	}

	public String getStatus() {
		return status;
	}

	public String getLongStatusDescription() {
		return longStatusDescription;
	}

	public Timestamp getExecutionTime() {
		// The Timestamp passed to the constructor is returned itself, not a copy, so changing it
		// changes this result too.
		return executionTime;
	}

	public long getExecutionDuration() {
		return executionDuration;
	}
}
