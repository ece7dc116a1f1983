package com.ibm.team.repository.service.internal.counters;

import java.io.PrintWriter;

/**
 * A counter of the server, named by its group, name and facet.
 */
public interface ICounter {

	/**
	 * The group, name and facet together name the counter in the counter service.
	 */
	String getGroup();

	String getName();

	String getFacet();

	/**
	 * Writes what the counter has counted, on one line without its end.
	 */
	void writeCounterDataOn(PrintWriter writer);
}
