package com.ibm.team.repository.service.internal.counters;

import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.contentservice.CounterKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CounterManager {
	/**
	 * The singleton instance of this manager. 
	 */
	static public final CounterManager INSTANCE = new CounterManager();
	/**
	 * A second manager with its own separate map; counters in one are never seen by the other.
	 */
	static public final CounterManager CACHE_INSTANCE = new CounterManager();
	
	
	private ConcurrentMap<CounterKey, IScenarioCounter> counters;  
	/**
	 * Starts disabled, so updates touch only default counters until enabling is configured. Read
	 * from update threads without synchronization.
	 */
	private Boolean scenariosEnabled = Boolean.FALSE;
	
	/**
	 * Construct a counter manager. 
	 */
	public CounterManager() {
		counters = new ConcurrentHashMap<CounterKey, IScenarioCounter>(); 
	}
	
	public IRangeCounter createRangeCounter(String group, String name, String facet) {
		if (group == null) {
			throw new IllegalArgumentException("group is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (facet == null) {
			throw new IllegalArgumentException("facet is null");
		}
		CounterKey counterKey = new CounterKey(group, name, facet);
		// Fast path that skips building the anonymous counter when the key is already registered.
		// The key covers group, name and facet only, so a key already held by a counter of another
		// kind is returned under this type, and the cast fails in the caller.
		IScenarioCounter<RangeCounterImpl> oldCounter = counters.get(counterKey);
		if (oldCounter != null) {
			return oldCounter.getCounter();
		}
		ScenarioCounter<RangeCounterImpl> counter = new ScenarioCounter<RangeCounterImpl>();
		counter.setCounter(new RangeCounterImpl(group, name, facet) {
			@Override
			public void update(double value) {
				super.update(value);
				// Every update lands on the default counter first; the scenario copy is fed only
				// when scenarios are enabled and the current thread carries a service context with
				// a named scenario.
				if (scenariosEnabled) {
					TeamServiceContext tsc = TeamServiceContext.getCurrent();
					if (tsc != null) {
						IScenarioTeamServiceContext.Scenario sctx = tsc.getScenario();
						if (sctx != null) {
							RangeCounterImpl scenCounter = counter.getCounter(sctx.getName(),this);
							// The scenario copy is looked up with this default counter passed in,
							// and the identity check stops a scenario lookup that yields the
							// default counter from recording the same value twice.
							if (scenCounter != null && this != scenCounter) { // no updates to default counter
								scenCounter.update(value);
							}
						}
					}
				}
			}
		});
		// Two threads can both miss the earlier lookup and build a counter; putIfAbsent keeps only
		// the first one stored, and the loser's counter is dropped so every caller gets the same
		// instance for a key.
		IScenarioCounter<RangeCounterImpl> oldValue = counters.putIfAbsent(counterKey, counter);
		if (oldValue == null) {
			return counter.getCounter();
		}
		return oldValue.getCounter();
	}

	public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet) {
		if (group == null) {
			throw new IllegalArgumentException("group is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (facet == null) {
			throw new IllegalArgumentException("facet is null");
		}
		CounterKey counterKey = new CounterKey(group, name, facet);
		IScenarioCounter<IntegralRangeCounterImpl> oldCounter = counters.get(counterKey);
		if (oldCounter != null) {
			return oldCounter.getCounter();
		}
		ScenarioCounter<IntegralRangeCounterImpl> counter = new ScenarioCounter<IntegralRangeCounterImpl>();
		counter.setCounter(new IntegralRangeCounterImpl(group, name, facet) {
			@Override
			public void update(long value) {
				super.update(value);
				if (scenariosEnabled) {
					TeamServiceContext tsc = TeamServiceContext.getCurrent();
					if (tsc != null) {
						IScenarioTeamServiceContext.Scenario sctx = tsc.getScenario();
						if (sctx != null) {
							IntegralRangeCounterImpl scenCounter = counter.getCounter(sctx.getName(),this);
							// Same rule as for range counters: skip the scenario copy when the
							// lookup hands back the default counter, so one value is never counted
							// twice.
							if (scenCounter != null && this != scenCounter) { // no updates to default counter
								scenCounter.update(value);
							}
						}
					}
				}
			}
		});
		// putIfAbsent settles races between concurrent creators; the counter built here is kept
		// only if no other thread stored one first.
		IScenarioCounter<IntegralRangeCounterImpl> oldValue = counters.putIfAbsent(counterKey, counter);
		if (oldValue == null) {
			return counter.getCounter();
		}
		return oldValue.getCounter();
	}

	public IScalarCounter createScalarCounter(String group, String name, String facet) {
		if (group == null) {
			throw new IllegalArgumentException("group is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (facet == null) {
			throw new IllegalArgumentException("facet is null");
		}
		CounterKey counterKey = new CounterKey(group, name, facet);
		IScenarioCounter<ScalarCounterImpl> oldCounter = counters.get(counterKey);
		if (oldCounter != null) {
			return oldCounter.getCounter();
		}		
		ScenarioCounter<ScalarCounterImpl> counter = new ScenarioCounter<ScalarCounterImpl>();
		counter.setCounter(new ScalarCounterImpl(group, name, facet) {
			@Override
			public void increment(long val) {
				super.increment(val);
				if (scenariosEnabled) {
					TeamServiceContext tsc = TeamServiceContext.getCurrent();
					if (tsc != null) {
						IScenarioTeamServiceContext.Scenario sctx = tsc.getScenario();
						if (sctx != null) {
							ScalarCounterImpl scenCounter = counter.getCounter(sctx.getName(),this);
							// Increments and decrements are both mirrored into the scenario copy,
							// so a scenario count moves in step with the default one while that
							// scenario is current.
							if (scenCounter != null && this != scenCounter) { // no updates to default counter
								scenCounter.increment(val);
							}
						}
					}
				}
			}
			
			@Override
			public void decrement(long val) {
				super.decrement(val);
				if (scenariosEnabled) {
					TeamServiceContext tsc = TeamServiceContext.getCurrent();
					if (tsc != null) {
						IScenarioTeamServiceContext.Scenario sctx = tsc.getScenario();
						if (sctx != null) {
							ScalarCounterImpl scenCounter = counter.getCounter(sctx.getName(),this);
							if (scenCounter != null && this != scenCounter) { // no updates to default counter
								scenCounter.decrement(val);
							}
						}
					}
				}
			}
		});
		// The counter that wins putIfAbsent is the one every caller shares, even if this thread
		// built another.
		IScenarioCounter<ScalarCounterImpl> oldValue = counters.putIfAbsent(counterKey, counter);
		if (oldValue == null) {
			return counter.getCounter();
		}
		return oldValue.getCounter();
	}
	
	/**
	 * Get and return all scenario counters in an array, sorted by key. 
	 * @return IScenarioCounter[] containing all counters. 
	 */
	public IScenarioCounter[] getScenarioCounters() {
		// The key set is copied before sorting because the concurrent map may change during
		// iteration; a key removed after the copy makes get return null, which is stored in the
		// array.
		ArrayList<CounterKey> keys = new ArrayList<CounterKey>(counters.keySet());
		Collections.sort(keys);
		IScenarioCounter[] result = new IScenarioCounter[keys.size()];
		int i=0;
		for(CounterKey key:keys) {
			result[i] = counters.get(key);
			i++;
		}
		return result;
	}
	
	private ICounter[] getCounters(String scenario) {
		// Sorted by key so output order is stable from call to call; a "*" or null scenario
		// selects default counters.
		CounterKey[] keys = counters.keySet().toArray(new CounterKey[counters.size()]);
		Arrays.sort(keys);
		ICounter[] result = new ICounter[keys.length];

		for (int i=0; i<result.length; i++) {
			// default counter if no scenario or '*' used
			if (scenario == null || scenario.equals("*")) {
				result[i] = counters.get(keys[i]).getCounter();
			} else {
				result[i] = counters.get(keys[i]).getCounter(scenario);
			}
		}		
		return result;
	}
	
	/**
	 * Return all the counter in an array of counters.
	 * @return ICounter[] Array of stored counters.
	 * @deprecated Use getScenarioCounters.
	 */	
	@Deprecated
	public ICounter[] getAllCounters() {
		CounterKey[] keys = counters.keySet().toArray(new CounterKey[counters.size()]);
		Arrays.sort(keys);
		ICounter[] result = new ICounter[keys.length];
		for (int i=0; i<result.length; i++) {
			result[i] = counters.get(keys[i]).getCounter(); 
		}		
		return result;
	}
	
	/**
	 * Return the counter given group name and facet. 
	 * Returns null if not found. 
	 * @param group
	 * @param name
	 * @param facet
	 * @return
	 */
	public ICounter getCounter(String group, String name, String facet, String scenario) {
		if (group == null) {
			throw new IllegalArgumentException("group is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (facet == null) {
			throw new IllegalArgumentException("facet is null");
		}
		CounterKey counterKey = new CounterKey(group, name, facet);
		IScenarioCounter scounter = counters.get(counterKey);
		if (scounter != null) {
			// A null or "*" scenario means the default, all-scenario counter.
			if (scenario == null || scenario.equals("*")) {
				return scounter.getCounter();
			} else {
				return scounter.getCounter(scenario);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Return the counter given group name and facet. 
	 * Returns null if not found. 
	 * @param group
	 * @param name
	 * @param facet
	 * @return
	 * @deprecated Use getScenarioCounter.
	 */
	@Deprecated
	public ICounter getCounter(String group, String name, String facet) {
		if (group == null) {
			throw new IllegalArgumentException("group is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (facet == null) {
			throw new IllegalArgumentException("facet is null");
		}
		CounterKey counterKey = new CounterKey(group, name, facet);
		IScenarioCounter scenarioCounter = counters.get(counterKey);
		if (scenarioCounter == null) { 
			return null;
		} 
		return scenarioCounter.getCounter();
	}

	
	public IScenarioCounter getScenarioCounter(String group, String name, String facet) {
		if (group == null) {
			throw new IllegalArgumentException("group is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (facet == null) {
			throw new IllegalArgumentException("facet is null");
		}
		CounterKey counterKey = new CounterKey(group, name, facet);
		return counters.get(counterKey);
	}
	
	/**
	 * Return the counters for a given group.
	 * @param group Name of group.
	 * @return ICounter[] of counters in the group.
	 */
	public ICounter[] getCountersByGroup(String group) {
		if (group == null) {
			throw new IllegalArgumentException();
		}
		// Goes through the default counters, so scenario copies are never in the result.
		ICounter[] allCounters = getAllCounters();
		List<ICounter> resultList = new ArrayList<ICounter>();
		for(int i=0; i< allCounters.length; i++) {
			if (allCounters[i].getGroup().equals(group)) {
				resultList.add(allCounters[i]);
			}
		}
		
		return (ICounter[]) resultList.toArray(new ICounter[resultList.size()]);
	}
	
	public IScenarioCounter[] getScenarioCountersByGroup(String group) {
		if (group == null) {
			throw new IllegalArgumentException();
		}
		IScenarioCounter[] allCounters = getScenarioCounters();
		List<IScenarioCounter> resultList = new ArrayList<IScenarioCounter>();
		for(int i=0; i< allCounters.length; i++) {
			if (allCounters[i].getGroup().equals(group)) {
				resultList.add(allCounters[i]);
			}
		}
		
		return (IScenarioCounter[]) resultList.toArray(new IScenarioCounter[resultList.size()]);
	}
	
	private ICounter[] OLDgetCountersByGroup(String group, String scenario) {
		if (group == null) {
			throw new IllegalArgumentException();
		}
		ICounter[] allCounters = getCounters(scenario);
		List<ICounter> resultList = new ArrayList<ICounter>();
		for(int i=0; i< allCounters.length; i++) {
			if (allCounters[i].getGroup().equals(group)) {
				resultList.add(allCounters[i]);
			}
		}
		
		return (ICounter[]) resultList.toArray(new ICounter[resultList.size()]);
	}

	
	public ICounter[] getCountersByGroup(String group, String scenario) {
		if (group == null) throw new IllegalArgumentException();
		ICounter[] result;
		// we have scenario counter objects but may need to return counters
		boolean allScenarios = (scenario == null || scenario.equals("*"));
		List<ICounter> resultList = new ArrayList<ICounter>();
		
		IScenarioCounter[] scenarioCounters = getScenarioCountersByGroup(group);
		for (IScenarioCounter c : scenarioCounters) {
			if (allScenarios) {
				resultList.add(c.getCounter());
			} else if (c.isScenarioCounted(scenario)) {
				resultList.add(c.getCounter(scenario));
			}
		}	
		result = (ICounter[]) resultList.toArray(new ICounter[resultList.size()]);
		return result;
	}
	
	public String[] getScenarios() {	
		IScenarioCounter[] allCounters = getScenarioCounters();
		Set<String> resultSet = new HashSet<String>();
		for(int i=0; i< allCounters.length; i++) {
			String[] scenarios = allCounters[i].getScenarios();
			for (int j=0; j < scenarios.length; j++) {
				// The set already drops duplicates; the contains check does not change the result.
				if (!resultSet.contains(scenarios[j]))
					resultSet.add(scenarios[j]);
			}
		}
		return (String[]) resultSet.toArray(new String[resultSet.size()]);
	}
	
	/**
	 * Return all the group names of the counters.
	 * @return String[] array of groups.
	 */
	public String[] getGroups() {
		ICounter[] allCounters = getAllCounters();
		Set<String> resultSet = new HashSet<String>();
		for(int i=0; i< allCounters.length; i++) {
			String group = allCounters[i].getGroup();
			if (!resultSet.contains(group)) {
				resultSet.add(group);
			}
		}
		return (String[]) resultSet.toArray(new String[resultSet.size()]);
	}
	
	/**
	 * Update a range counter with specified value.
	 * @param counter Range counter to be updated.
	 * @param value New value to be used for update.
	 * @see IRangeCounter Range counter implementation.
	 */
	public void updateCounter(IRangeCounter counter, double value) {
		if (counter == null) {
			return;
		}
		// The cast assumes the counter was made by this manager; a counter from another
		// implementation throws ClassCastException.
		RangeCounterImpl impl = (RangeCounterImpl) counter;
		impl.update(value);
	}

	/**
	 * Update a range counter with specified value.
	 * @param counter Range counter to be updated.
	 * @param value New value to be used for update.
	 * @see IIntegralRangeCounter Range counter implementation.
	 */
	public void updateCounter(IIntegralRangeCounter counter, long value) {
		if (counter == null) {
			return;
		}
		IntegralRangeCounterImpl impl = (IntegralRangeCounterImpl) counter;
		impl.update(value);
	}

	/**
	 * Increment a scalar counter with specified count.
	 * @param counter Scalar counter to be updated.
	 * @param count The increment amount.
	 * @see IScalarCounter Scalar counter implementation.
	 */
	public void incrementCounter(IScalarCounter counter, long count) {
		if (counter == null) {
			return;
		}
		ScalarCounterImpl impl = (ScalarCounterImpl) counter;
		impl.increment(count);
	}

	/**
	 * Decrement a scalar counter with specified count.
	 * @param counter Scalar counter to be updated.
	 * @param count The decrement amount.
	 * @see IScalarCounter Scalar counter implementation.
	 */
	public void decrementCounter(IScalarCounter counter, long count) {
		if (counter == null) {
			return;
		}
		ScalarCounterImpl impl = (ScalarCounterImpl) counter;
		impl.decrement(count);
	}
	
	/**
	 * Reset a single counter to its original state.
	 * @param counter Counter to be reset.
	 */
	public void resetCounter(ICounter counter) {
		if (counter == null) {
			return;
		}
		AbstractCounterImpl impl = (AbstractCounterImpl) counter;
		impl.reset();		
	}

	/**
	 * Reset all the counters to their initial state.
	 */
	public void resetAllCounters() {
		// Resets each scenario counter wrapper as a whole, covering any per-scenario copies it
		// holds.
		for (IResettableCounter counter : counters.values()) {
			counter.reset(); 
		}
	}
	
	
	public void deleteCounter(ICounter counter) {
		// The key is rebuilt from the counter's own fields. A null counter throws here, unlike the
		// update methods that ignore null.
		CounterKey key = new CounterKey(counter.getGroup(),counter.getName(),counter.getFacet());
		counters.remove(key);
	}
	
	public Object getCounterByKey(CounterKey counterKey) {
		IScenarioCounter<?> counter = counters.get(counterKey);
		if (counter != null) {
			return counter.getCounter();			
		}
		return null;
	}
	
	public AbstractCounterImpl addCounterIfAbsent(CounterKey counterKey, ScenarioCounter counter) {
		// Returns null when the given counter was stored, otherwise the counter already held for
		// the key.
		IScenarioCounter retVal = (IScenarioCounter) counters.putIfAbsent(counterKey, counter);
		if (retVal != null) {
			return (AbstractCounterImpl) retVal.getCounter();
		}
		return null;
	}
	
	public <T extends AbstractCounterImpl> void addNewScenarioCounter(CounterKey counterKey, IScenarioCounter<T> counter) {
		counters.putIfAbsent(counterKey, counter);		
	}
	
	/**
	 * @deprecated 
	 * @param counterKey
	 * @param counter
	 * @return
	 */
	@Deprecated
	public AbstractCounterImpl addCounterIfAbsent(CounterKey counterKey, AbstractCounterImpl counter) {
		// Get then put is not atomic: two concurrent callers can both store, and the last put
		// replaces the first.
		IScenarioCounter retVal = (IScenarioCounter) counters.get(counterKey);
		if (retVal != null) {
			return (AbstractCounterImpl) retVal.getCounter();
		}
		IScenarioCounter scounter = new ScenarioCounter(counter);
		counters.put(counterKey,scounter);
		return (AbstractCounterImpl) scounter.getCounter();
	}
	
	public void setScenariosEnabled(Boolean pScenariosEnabled) {
		// A null setting, such as an absent config property, leaves the current value as it is.
		if (pScenariosEnabled != null) {
			this.scenariosEnabled = pScenariosEnabled;
		}
	}
		
}
