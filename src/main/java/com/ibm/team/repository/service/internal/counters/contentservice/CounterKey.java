/*
 * Identifies a counter by group, name and facet, with equality, hash and order all taken from the
 * three strings in that order; none may be null, since each method dereferences them.
 */
package com.ibm.team.repository.service.internal.counters.contentservice;

/**
 * The names of a counter, ordered by group, then name, then facet.
 */
public class CounterKey implements Comparable<CounterKey> {

	private final String group;
	private final String name;
	private final String facet;

	public CounterKey(String group, String name, String facet) {
		this.group = group;
		this.name = name;
		this.facet = facet;
	}

	public int compareTo(CounterKey other) {
		int result = group.compareTo(other.group);
		if (result == 0) {
			result = name.compareTo(other.name);
		}
		if (result == 0) {
			result = facet.compareTo(other.facet);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CounterKey)) {
			return false;
		}
		CounterKey other = (CounterKey) obj;
		return group.equals(other.group) && name.equals(other.name) && facet.equals(other.facet);
	}

	@Override
	public int hashCode() {
		// Combines the three hashes as (group*31 + name)*31 + facet, so keys that are equal by
		// equals get equal hashes.
		return (group.hashCode() * 31 + name.hashCode()) * 31 + facet.hashCode();
	}

	@Override
	public String toString() {
		return group + '/' + name + '/' + facet;
	}
}
