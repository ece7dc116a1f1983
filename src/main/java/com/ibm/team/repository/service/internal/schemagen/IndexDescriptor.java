package com.ibm.team.repository.service.internal.schemagen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shape of an index as the database holds it: its columns in order and whether it is unique.
 * Two indices of the same shape are equal whatever their names.
 */
public class IndexDescriptor {

	private final List<String> columnNames;
	private final boolean unique;

	public IndexDescriptor(List<String> columnNames, boolean unique) {
		// Copied, so later changes to the caller's list change neither equality nor the hash.
		this.columnNames = Collections.unmodifiableList(new ArrayList<String>(columnNames));
		this.unique = unique;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IndexDescriptor)) {
			return false;
		}
		IndexDescriptor other = (IndexDescriptor) obj;
		return unique == other.unique && columnNames.equals(other.columnNames);
	}

	@Override
	public int hashCode() {
		// Uniqueness sets the low bit, so the same columns hash apart when only uniqueness
		// differs. Column order counts.
		return columnNames.hashCode() * 2 + (unique ? 1 : 0);
	}
}
