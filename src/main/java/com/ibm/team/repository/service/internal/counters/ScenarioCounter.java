package com.ibm.team.repository.service.internal.counters;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds a default counter and its copies per scenario.
 *
 * @param <T> the type of the counters
 */
public class ScenarioCounter<T extends AbstractCounterImpl> implements IScenarioCounter<T> {

	/**
	 * Volatile because the default counter can be set after construction and read on other
	 * threads.
	 */
	private volatile T counter;
	private final ConcurrentMap<String, T> scenarioCounters = new ConcurrentHashMap<String, T>();

	/**
	 * Creates a holder whose default counter is set later with {@link #setCounter(AbstractCounterImpl)}.
	 */
	public ScenarioCounter() {
	}

	public ScenarioCounter(T counter) {
		this.counter = counter;
	}

	public void setCounter(T counter) {
		this.counter = counter;
	}

	public T getCounter() {
		return counter;
	}

	public T getCounter(String scenario) {
		return scenarioCounters.get(scenario);
	}

	@SuppressWarnings("unchecked")
	public T getCounter(String scenario, T defaultCounter) {
		// A null scenario means the update goes to the default counter.
		if (scenario == null) {
			return defaultCounter;
		}
		T scenarioCounter = scenarioCounters.get(scenario);
		if (scenarioCounter == null) {
			// The copy is built before putIfAbsent. If another thread stored one first, that copy
			// is kept and this one dropped, so every update for a scenario reaches a single copy.
			T created = (T) defaultCounter.createEmptyCopy();
			scenarioCounter = scenarioCounters.putIfAbsent(scenario, created);
			if (scenarioCounter == null) {
				scenarioCounter = created;
			}
		}
		return scenarioCounter;
	}

	public String getGroup() {
		// Needs the default counter to be set.
		return counter.getGroup();
	}

	public String getFacet() {
		return counter.getFacet();
	}

	public String[] getScenarios() {
		// A snapshot of the scenarios at the time of the call.
		return scenarioCounters.keySet().toArray(new String[0]);
	}

	public boolean isScenarioCounted(String scenario) {
		return scenario != null && scenarioCounters.containsKey(scenario);
	}

	/**
	 * Resets the default counter and every scenario copy.
	 */
	public void reset() {
		// Each counter resets on its own, so an update running meanwhile may land before or after
		// its counter's reset.
		counter.reset();
		for (T scenarioCounter : scenarioCounters.values()) {
			scenarioCounter.reset();
		}
	}
}
