package com.ibm.team.repository.service.internal.counters;

/**
 * A counter that counts for all scenarios, its default counter, and also keeps a copy for each
 * scenario it has counted in.
 *
 * @param <T> the type of the counters
 */
public interface IScenarioCounter<T extends AbstractCounterImpl> extends IResettableCounter {

	/**
	 * @return the default counter, which counts for all scenarios
	 */
	T getCounter();

	/**
	 * @return the copy of the scenario, or null if the counter has not counted in it
	 */
	T getCounter(String scenario);

	/**
	 * @param scenario the name of a scenario, or null
	 * @param defaultCounter the default counter, the model of the copy
	 * @return the copy of the scenario, made now if there is none yet; the default counter when
	 *         no scenario is named
	 */
	T getCounter(String scenario, T defaultCounter);

	/**
	 * The group and facet are those of the default counter.
	 */
	String getGroup();

	String getFacet();

	/**
	 * @return the names of the scenarios the counter has counted in
	 */
	String[] getScenarios();

	/**
	 * Whether a copy exists for the scenario.
	 */
	boolean isScenarioCounted(String scenario);
}
