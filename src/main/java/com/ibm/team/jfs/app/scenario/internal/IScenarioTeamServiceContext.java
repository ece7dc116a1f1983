package com.ibm.team.jfs.app.scenario.internal;

/**
 * A service context that can tell the scenario its request belongs to. A client names the
 * scenario of a request in the {@link #SCENARIO_HEADER} header, so that the server's counters
 * also count the request's work for that scenario.
 */
public interface IScenarioTeamServiceContext {

	/**
	 * The request header that names the scenario of a request.
	 */
	String SCENARIO_HEADER = "X-Scenario"; //$NON-NLS-1$

	/**
	 * @return the scenario of the request, or null if it names none
	 */
	Scenario getScenario();

	/**
	 * A named scenario.
	 */
	interface Scenario {

		/**
		 * The name under which the counters record the request's work.
		 */
		String getName();
	}
}
