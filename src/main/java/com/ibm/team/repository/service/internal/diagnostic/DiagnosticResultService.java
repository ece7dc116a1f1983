/*
 * Holds one result per diagnostic id in a concurrent map, so execution threads can record results
 * while mail and scheduling code read them.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last result of each diagnostic in memory.
 */
public class DiagnosticResultService extends AbstractService implements IDiagnosticResultService {

	private final Map<String, DiagnosticTestResultItem> results = new ConcurrentHashMap<String, DiagnosticTestResultItem>();

	/**
	 * Replaces any earlier result, so only the latest is kept.
	 */
	public void addResult(String id, DiagnosticTestResultItem result) {
		results.put(id, result);
	}

	public List<DiagnosticTestResultItem> getAllResultsForTest(String id) {
		DiagnosticTestResultItem result = results.get(id);
		// Returns an immutable empty or one-element list; callers read index 0 as the latest
		// result.
		return result == null ? Collections.<DiagnosticTestResultItem>emptyList() : Collections.singletonList(result);
	}
}
