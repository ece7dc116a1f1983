package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps or drops source rows by the value of a predicate.
 */
public class DataFilter {

	private final FilterType type;
	private final Predicate predicate;
	/**
	 * The values the predicate's value is compared with, as the type says. Empty until callers add
	 * to the returned list.
	 */
	private final List<String> values = new ArrayList<String>();

	public DataFilter(FilterType type, Predicate predicate) {
		this.type = type;
		this.predicate = predicate;
	}

	public FilterType getType() {
		return type;
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public List<String> getValues() {
		return values;
	}
}
