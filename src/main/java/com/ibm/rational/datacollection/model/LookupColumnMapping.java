package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A column filled with a column of the row its lookup keys find in a referred table.
 */
public class LookupColumnMapping extends ColumnMapping {

	/**
	 * Returned by getParentTableMapping: the referred table is the lookup's parent.
	 */
	private final TableMapping referredTableMapping;
	private final String parentColumn;
	private final NotMatchType notMatchType;
	private final boolean andCondition;
	/**
	 * Empty at construction, and callers add the keys. A key may also carry its own not-match type
	 * beside the column's.
	 */
	private final List<LookupKey> lookupKeys = new ArrayList<LookupKey>();

	public LookupColumnMapping(String name, boolean deliveryKey, TableMapping referredTableMapping, String parentColumn, NotMatchType notMatchType, boolean andCondition) {
		super(name, deliveryKey);
		this.referredTableMapping = referredTableMapping;
		this.parentColumn = parentColumn;
		this.notMatchType = notMatchType;
		this.andCondition = andCondition;
	}

	public TableMapping getParentTableMapping() {
		return referredTableMapping;
	}

	public String getParentColumn() {
		return parentColumn;
	}

	public NotMatchType getNotMatchType() {
		return notMatchType;
	}

	/**
	 * True when every key must match, false when the first key that matches is enough.
	 */
	public boolean isLookupAndCondition() {
		return andCondition;
	}

	public List<LookupKey> getLookupKeys() {
		return lookupKeys;
	}
}
