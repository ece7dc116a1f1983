package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;

import java.util.List;

/**
 * Keeps the last result of each diagnostic.
 */
public interface IDiagnosticResultService {

	/**
	 * Holds the result as the last one of the id, in place of any earlier one.
	 */
	void addResult(String id, DiagnosticTestResultItem result);

	/**
	 * @return the kept results of the diagnostic: its last one, or none if it has not run
	 */
	List<DiagnosticTestResultItem> getAllResultsForTest(String id);
}
