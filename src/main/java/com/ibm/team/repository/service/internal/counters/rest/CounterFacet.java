package com.ibm.team.repository.service.internal.counters.rest;

import com.ibm.team.repository.service.internal.counters.ICounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The counters of one facet of a group, counted for a scenario, or for all scenarios when the
 * scenario is null or "*".
 */
public class CounterFacet {

	private static final Comparator<CounterFacet> COMPARATOR = new Comparator<CounterFacet>() {
		public int compare(CounterFacet f1, CounterFacet f2) {
			int result = f1.name.compareTo(f2.name);
			if (result != 0) {
				return result;
			}
			// String.valueOf turns a null scenario into "null", so comparing never throws. "*"
			// sorts before letters and digits, so a facet's default counters come first.
			return String.valueOf(f1.scenario).compareTo(String.valueOf(f2.scenario));
		}
	};

	private final String name;
	private final String scenario;
	private final List<ICounter> counters = new ArrayList<ICounter>();

	public CounterFacet(String name, String scenario) {
		this.name = name;
		this.scenario = scenario;
	}

	public String getName() {
		return name;
	}

	public String getScenario() {
		return scenario;
	}

	public void addCounter(ICounter counter) {
		counters.add(counter);
	}

	public ICounter[] getCounters() {
		// Returns a new array, so callers cannot change the list.
		return counters.toArray(new ICounter[counters.size()]);
	}

	/**
	 * @return the order of the facets by name, then scenario
	 */
	public static Comparator<CounterFacet> getComparator() {
		return COMPARATOR;
	}
}
