/*
 * Pairs a column of the referred table with the source predicate compared against it, plus
 * optional filters, a transformation and a not-match setting. Name and predicate are fixed at
 * construction; the filter list is returned live for callers to fill.
 */
package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One key of a lookup: the referred table's column, and the predicate of the source whose value
 * it must equal.
 */
public class LookupKey {

	private final String name;
	private final Predicate predicate;
	private final List<DataFilter> dataFilters = new ArrayList<DataFilter>();
	private Transformation transformation;
	/**
	 * Null until setNotMatchType is called; kept separately from the not-match type of the lookup
	 * column.
	 */
	private NotMatchType notMatchType;
	private boolean needLock;

	public LookupKey(String name, Predicate predicate) {
		this.name = name;
		this.predicate = predicate;
	}

	public String getName() {
		return name;
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public List<DataFilter> getDataFilters() {
		return dataFilters;
	}

	public Transformation getTransformation() {
		return transformation;
	}

	public void setTransformation(Transformation transformation) {
		this.transformation = transformation;
	}

	public NotMatchType getNotMatchType() {
		return notMatchType;
	}

	public void setNotMatchType(NotMatchType notMatchType) {
		this.notMatchType = notMatchType;
	}

	public void setNeedLock(boolean needLock) {
		this.needLock = needLock;
	}
}
