package com.ibm.team.repository.service.internal.counters.rest;

import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.IScenarioCounter;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The counters of a group by facet.
 */
public class CounterGroup {

	private final String name;
	private final CounterFacet[] facets;

	/**
	 * Groups the counters by facet: the default counters as the facets of scenario "*", and each
	 * scenario's copies as the facets of the scenario.
	 *
	 * @param name the group
	 * @param counters the counters of the group
	 * @param scenarios the scenarios to show the copies of
	 */
	public CounterGroup(String name, IScenarioCounter[] counters, String[] scenarios) {
		this.name = name;
		// Keyed by facet and scenario, so one counter facet collects every counter of the same
		// facet and scenario.
		Map<String, CounterFacet> facetMap = new TreeMap<String, CounterFacet>();
		for (IScenarioCounter counter : counters) {
			// Every counter appears under "*" through its default counter.
			add(facetMap, counter.getFacet(), "*", (ICounter) counter.getCounter()); //$NON-NLS-1$
			for (String scenario : scenarios) {
				// Only scenarios the counter has a copy for are shown; the others are skipped.
				if (counter.isScenarioCounted(scenario)) {
					add(facetMap, counter.getFacet(), scenario, (ICounter) counter.getCounter(scenario));
				}
			}
		}
		this.facets = facetMap.values().toArray(new CounterFacet[facetMap.size()]);
		// Sorted by name, then scenario, so the result does not depend on the map's key order.
		Arrays.sort(this.facets, CounterFacet.getComparator());
	}

	public CounterGroup(String name, CounterFacet[] facets) {
		this.name = name;
		// The array is kept as given and is not sorted.
		this.facets = facets;
	}

	private static void add(Map<String, CounterFacet> facetMap, String facetName, String scenario, ICounter counter) {
		// The newline keeps facet "a" with scenario "bc" apart from facet "ab" with scenario "c".
		String key = facetName + '\n' + scenario;
		CounterFacet facet = facetMap.get(key);
		if (facet == null) {
			facet = new CounterFacet(facetName, scenario);
			facetMap.put(key, facet);
		}
		facet.addCounter(counter);
	}

	public String getName() {
		return name;
	}

	public CounterFacet[] getFacets() {
		return facets;
	}
}
