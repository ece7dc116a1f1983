package com.ibm.team.repository.service.internal.counters;

/**
 * Keeps the server's counters by group, name and facet. A counter created twice with the same
 * names is the same counter. Counters can also count per scenario: while scenarios are enabled,
 * an update made for a request of a named scenario also goes to that scenario's copy.
 */
public interface ICounterService {

	IRangeCounter createRangeCounter(String group, String name, String facet);

	IScalarCounter createScalarCounter(String group, String name, String facet);

	/**
	 * Counts whole values, where the range counter counts decimal ones.
	 */
	IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet);

	/**
	 * Adds a whole value to a range counter.
	 */
	void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value);

	/**
	 * Does nothing for a null counter.
	 */
	void incrementCounter(IScalarCounter counter, long count);

	/**
	 * Does nothing for a null counter.
	 */
	void decrementCounter(IScalarCounter counter, long count);

	/**
	 * Adds a value to a range counter; does nothing for a null counter.
	 */
	void updateCounter(IRangeCounter counter, double value);

	/**
	 * @return the counter of the group, name and facet, or null if none was created
	 */
	ICounter getCounter(String group, String name, String facet);

	String[] getGroups();

	/**
	 * @return the default counters of the group
	 */
	ICounter[] getCountersByGroup(String group);

	void deleteCounter(ICounter counter);

	/**
	 * @return the names of the scenarios any counter has counted in
	 */
	String[] getScenarios();

	/**
	 * Each holds one counter of the group together with its scenario copies.
	 */
	IScenarioCounter[] getScenarioCountersByGroup(String group);

	/**
	 * @param group the group
	 * @param scenario a scenario, or null or "*" for the default counters
	 * @return the counters of the group for the scenario
	 */
	ICounter[] getCountersByGroupAndScenario(String group, String scenario);
}
