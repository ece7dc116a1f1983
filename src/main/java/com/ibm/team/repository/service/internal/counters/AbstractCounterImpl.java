package com.ibm.team.repository.service.internal.counters;

/**
 * The base of the counters: their names.
 */
public abstract class AbstractCounterImpl implements ICounter, IResettableCounter {

	private final String group;
	private final String name;
	private final String facet;

	protected AbstractCounterImpl(String group, String name, String facet) {
		this.group = group;
		this.name = name;
		this.facet = facet;
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	public String getFacet() {
		return facet;
	}

	/**
	 * @return a new counter of the same kind and names that has counted nothing
	 */
	protected abstract AbstractCounterImpl createEmptyCopy();

	@Override
	public String toString() {
		// For example "group/name/facet".
		return group + '/' + name + '/' + facet;
	}
}
