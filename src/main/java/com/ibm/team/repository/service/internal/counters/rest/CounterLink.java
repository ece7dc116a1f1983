package com.ibm.team.repository.service.internal.counters.rest;

import java.util.Comparator;

/**
 * A link to the counters of a group: the group's name and the link's path.
 */
public class CounterLink {

	private static final Comparator<CounterLink> COMPARATOR = new Comparator<CounterLink>() {
		public int compare(CounterLink l1, CounterLink l2) {
			// Orders by name only; links with equal names compare as equal.
			return l1.name.compareTo(l2.name);
		}
	};

	private final String name;
	private final String href;

	public CounterLink(String name, String href) {
		this.name = name;
		this.href = href;
	}

	public String getName() {
		return name;
	}

	public String getHref() {
		return href;
	}

	/**
	 * @return the order of the links by name
	 */
	public static Comparator<CounterLink> getComparator() {
		return COMPARATOR;
	}
}
