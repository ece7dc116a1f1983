package com.ibm.rational.datacollection.etl.utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Copies of the name collections the tasks iterate while they change them.
 */
public class TaskUtil {

	private TaskUtil() {
	}

	/**
	 * Makes the target hold the source's names.
	 */
	public static void copyStringList(List<String> source, List<String> target) {
		copy(source, target);
	}

	public static void copyStringSet(Set<String> source, Set<String> target) {
		copy(source, target);
	}

	private static void copy(Collection<String> source, Collection<String> target) {
		// The target is cleared first, so source and target must be different collections. A null
		// source leaves the target empty.
		target.clear();
		if (source != null) {
			target.addAll(source);
		}
	}
}
