/*
 * Exposes the internal counters held by ICounterService as a REST resource under
 * /internalCounters. Each GET handler asks the service for counters, optionally narrowed by group,
 * scenario and facet, and wraps them in CounterLink, CounterGroup or CounterFacet objects that the
 * framework serializes. A handler returns null when the service yields no counters or none match
 * the requested facet. All Long and Double values pass through the two filters, which share one
 * locked NumberFormat.
 */
package com.ibm.team.repository.service.internal.counters.rest;

import com.ibm.juno.core.filter.PojoFilter;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.converters.Traversable;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScenarioCounter;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The links property points the options link at ?method=OPTIONS, which relies on allowMethodParam
 * being true so that a query parameter can select the doOptions handler.
 */
@RestResource(
	messages="CountersRestService",
	path="/internalCounters",
	properties={
		@Property(name="HtmlSerializer.title", value="$L{title}"),
		@Property(name="BeanContext.beanClassVisibility", value="DEFAULT"),
		@Property(name="RestServlet.allowMethodParam", value="true"),
		@Property(name="HtmlDocSerializer.links", value="{options:'?method=OPTIONS',all:'all'}"),
	},
	converters = Traversable.class,
	filters={
		CountersRestService.LongFilter.class,
		CountersRestService.DoubleFilter.class
	}
)
@SuppressWarnings("nls")
public class CountersRestService extends JazzDefaultRestResource implements ICountersRestService {

    private static final long serialVersionUID = 1L;

    // Turns each Double into a locale-formatted string, holding the lock on FORMAT for the whole
    // format call.
    public static class DoubleFilter extends PojoFilter<Double,String> {
    	@Override public String filter(Double o) throws SerializeException {
    		synchronized (FORMAT) {
    			return FORMAT.format(o);
    		}
    	}
    }

    // Does the same as DoubleFilter for Long values, sharing both the formatter and its lock.
    public static class LongFilter extends PojoFilter<Long,String> {
    	@Override public String filter(Long o) throws SerializeException {
    		synchronized (FORMAT) {
    			return FORMAT.format(o);
    		}
    	}
    }

	// This is shared by both filters, so every Long and Double is rendered as a locale-formatted
	// string instead of a raw number. NumberFormat is not synchronized, so each use locks this
	// one instance.
	private static final NumberFormat FORMAT = NumberFormat.getInstance();

	@RestMethod(name="GET", path="/", rc={200})
	public List<CounterLink> getAllCounterLinks(RestRequest req) throws Exception {
		// The initial capacity of 1 is only a starting size, and the list grows to hold every
		// group.
		List<CounterLink> l = new ArrayList<CounterLink>(1);
		String[] groups = getCounterService().getGroups();
		for (String group : groups) {
			// The display name keeps the raw group while the link path is encoded, so a group
			// named "a b" links to internalCounters/a+b.
			String encodedGroup = URLEncoder.encode(group, "UTF-8");
			l.add(new CounterLink(group, "internalCounters/"+encodedGroup));
		}
		// Sorting by the CounterLink comparator makes the order independent of the order the
		// service returns groups in.
		Collections.sort(l, CounterLink.getComparator());
		return l;
	}

    @RestMethod(name="GET", path="/all", rc={200})
    public List<CounterGroup> getAllCounters() throws Exception {
    	String[] groups = getCounterService().getGroups();
		// The scenario list is fetched once and shared by every CounterGroup built in the loop.
		String[] scenarios = getCounterService().getScenarios();
    	List<CounterGroup> groupList = new ArrayList<CounterGroup>(groups.length);
    	for (String group : groups) {
			IScenarioCounter[] counters = getCounterService().getScenarioCountersByGroup(group);
			groupList.add( new CounterGroup(group, counters, scenarios) );
		}
    	return groupList;
    }

    @RestMethod(name="GET", path="/{group}", rc={200})
    public CounterGroup getCounterGroup(String group) throws Exception {
		IScenarioCounter[] counters = getCounterService().getScenarioCountersByGroup(group);
		// An unknown or empty group gives null instead of an empty CounterGroup.
		if (counters.length == 0) {
			return null;
		}
		return new CounterGroup(group, counters, getCounterService().getScenarios() );
    }

    @RestMethod(name="GET", path="/{group}/{facet}/*", rc={200})
    public CounterGroup getCounterFacet(String group, String facetName) throws Exception {
		IScenarioCounter[] counters = getCounterService().getScenarioCountersByGroup(group);
    	if (counters.length == 0) {
    		return null;
    	}
    	ArrayList<IScenarioCounter> filtered = new ArrayList<IScenarioCounter>();
    	for (IScenarioCounter counter : counters) {
			// Calling equals on facetName means a counter whose facet is null never matches.
			if (facetName.equals(counter.getFacet())) {
				filtered.add(counter);
			}
		}
    	// The two null returns separate an empty group from a group that has no counters in the
    	// requested facet.
    	if (filtered.isEmpty()) {
    		return null;
    	}
		return new CounterGroup(group, filtered.toArray(new IScenarioCounter[filtered.size()]), getCounterService().getScenarios());
    }

    @RestMethod(name="GET", path="/{scenario}/{group}/{facet}/*", rc={200})
    public CounterFacet getScenarioCounterFacet(String scenarioName, String group, String facetName) throws Exception {
		// Counters here are already narrowed to one scenario, so the result is a single
		// CounterFacet.
		ICounter[] counters = getCounterService().getCountersByGroupAndScenario(group, scenarioName);
    	if (counters.length == 0) {
    		return null;
    	}
    	CounterFacet facet = new CounterFacet(facetName, scenarioName);
    	for (ICounter counter : counters) {
			if (facetName.equals(counter.getFacet())) {
				facet.addCounter(counter);
			}
		}
    	if (facet.getCounters().length == 0) {
    		return null;
    	}
		return facet;
    }

    @RestMethod(name="GET", path="/{scenario}/{group}/*", rc={200})
    public CounterGroup getScenarioCounterGroup(String scenarioName, String group) throws Exception {
		ICounter[] counters = getCounterService().getCountersByGroupAndScenario(group, scenarioName);
    	if (counters.length == 0) {
    		return null;
    	}
    	// Sized so the map won't rehash at the default load factor
    	final int mapSize = counters.length * 4 / 3 + 1;
    	// For 6 counters, mapSize is 6*4/3+1 = 9; the map holds one entry per distinct facet, so
    	// it never has more entries than there are counters.
    	HashMap<String,CounterFacet> facetMap = new HashMap<String,CounterFacet>(mapSize);
    	for (ICounter counter : counters) {
			CounterFacet facet = facetMap.get(counter.getFacet());
			if (facet == null) {
				facet = new CounterFacet(counter.getFacet(), scenarioName);
				facetMap.put(counter.getFacet(), facet);
			}
			facet.addCounter(counter);
		}
    	// HashMap iteration order is unspecified, so the facets are sorted to give a stable
    	// response.
    	CounterFacet[] facets = facetMap.values().toArray(new CounterFacet[facetMap.values().size()]);
    	Arrays.sort(facets, CounterFacet.getComparator());

		return new CounterGroup(group, facets);
    }

	@RestMethod(name="OPTIONS", path="/*")
	public ResourceOptions doOptions(RestRequest req) {
		// Handles OPTIONS for any path below the resource, which the options link reaches through
		// the method parameter.
		return new ResourceOptions(this, req);
	}

	private ICounterService getCounterService() {
		// The service is looked up on every call rather than stored in a field.
		return getService(ICounterService.class);
	}

}
