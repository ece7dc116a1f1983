package com.ibm.team.repository.service.internal.counters;

import com.ibm.team.repository.service.AbstractService;

import java.io.PrintWriter;

public class CounterService extends AbstractService implements ICounterService {
	
	private static final String SCENARIO_COUNTER_SERVICE = "CounterService.scenariosEnabled";

	protected CounterManager manager;

	/**
	 * The manager is fixed at construction through the overridable getManager, so a subclass can
	 * point the service at another manager instance.
	 */
	public CounterService() {
		this.manager = getManager();
	}
	
	@Override
	protected void activate() {
		// Scenario tracking is read from configuration only at activation; changing the property
		// takes effect on the next activation.
		manager.setScenariosEnabled(getBooleanConfigProperty(SCENARIO_COUNTER_SERVICE));
	}

	/**
	 * Defaults to the shared singleton, so every service instance using this default sees the same
	 * counters.
	 */
	protected CounterManager getManager() {
		return CounterManager.INSTANCE;
	}
	
	/**
	 * Create a new range counter in the given group and facet.
	 * @param group Group of counter.
	 * @param name Name of counter.
	 * @param facet Facet of counter.
	 */
	@Override
	public IRangeCounter createRangeCounter(String group, String name, String facet) {
		return manager.createRangeCounter(group,name,facet);
	}

	/**
	 * Create a new integral range counter in the given group and facet.
	 * @param group Group of counter.
	 * @param name Name of counter.
	 * @param facet Facet of counter.
	 */
	public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet) {
		return manager.createIntegralRangeCounter(group,name,facet);
	}

	/**
	 * Create a new scalar counter in the given group and facet.
	 * @param group Group of counter.
	 * @param name Name of counter.
	 * @param facet Facet of counter.
	 * @return 
	 */
	@Override
	public IScalarCounter createScalarCounter(String group, String name, String facet) { 
		return manager.createScalarCounter(group,name,facet);
	}
	
	/**
	 * Decrement scalar counter instance with given count.
	 */
	@Override
	public void decrementCounter(IScalarCounter counter, long count) {
		manager.decrementCounter(counter,count);
	}
	
	/**
	 * Delete given counter instance.
	 */
	public void deleteCounter(ICounter counter) {
		manager.deleteCounter(counter);
	}
	
	@Override
	public String[] getScenarios() { 
		return manager.getScenarios();
	}
	
	public IScenarioCounter getScenarioCounter(String group, String name, String facet) {
		return manager.getScenarioCounter(group,name,facet);
	}
	
	/**
	 * Return all counters. 'getAllCounters' has been deprecated  
	 * @return
	 */
	public IScenarioCounter[] getScenarioCounters() {
		return manager.getScenarioCounters();
	}
	
	public ICounter getCounterByScenario(String group, String name, String facet, String scenario) {
		return manager.getCounter(group,name,facet,scenario);
	}
	
	/**
	 * Return all scenario counters in a group
	 * @return
	 */
	@Override
	public IScenarioCounter[] getScenarioCountersByGroup(String group) {
		return manager.getScenarioCountersByGroup(group);
	}

	/**
	 * Return all counters in a group for the given scenario.  
	 * @return
	 */
	@Override
	public ICounter[] getCountersByGroupAndScenario(String name, String scenario) {
		// The first argument is the group; a null or "*" scenario returns default counters for the
		// group.
		return manager.getCountersByGroup(name,scenario);
	}

	
	/**
	 * Return all counters.
	 */
	public ICounter[] getAllCounters() {
		// Default counters only, sorted by key.
		return manager.getAllCounters();
	}

	/**
	 * Return counter with given group, name, and facet. The return value will be null if not found.
	 */
	public ICounter getCounter(String group, String name, String facet) {
		return manager.getCounter(group, name, facet);
	}

	/**
	 * Return counters in given group. 
	 */
	public ICounter[] getCountersByGroup(String name) {
		return manager.getCountersByGroup(name);
	}

	/**
	 * Return all counter group names.
	 */
	@Override
	public String[] getGroups() {
		return manager.getGroups();
	}

	/**
	 * Increment scalar counter instance with given count.
	 */
	@Override
	public void incrementCounter(IScalarCounter counter, long count) {
		manager.incrementCounter(counter,count);
	}

	public void resetAllCounters() {
		manager.resetAllCounters();
	}
	
	public void resetCounter(ICounter counter) {
		manager.resetCounter(counter);
	}
	
	/**
	 * Update given range counter instance with given value. In normal use this should be an integer value.
	 */
	@Override
	public void updateCounter(IRangeCounter counter, double value) {
		manager.updateCounter(counter,value);
	}
	
	/**
	 * Update given range counter instance with given value.
	 */
	public void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value) {
		// A separate name from updateCounter keeps the long overload from being confused with the
		// double one for range counters.
		manager.updateCounter(counter,value);
	}

	public void writeCounterDataOn(PrintWriter writer) {
		// Writes each group on its own line, followed by one tab-indented "name.facet : data" line
		// per counter. Groups come from a hash set, so group order can differ between runs.
		for (String group: getGroups()) {
			writer.append(group).append('\n');
			for (ICounter counter: getCountersByGroup(group)) {
				writer.append('\t').append(counter.getName()).append(".").append(counter.getFacet()).append(" : ");
				counter.writeCounterDataOn(writer);
				writer.append('\n');
			}
		}
	}

}
