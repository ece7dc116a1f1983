package com.ibm.rational.datacollection.model;

/**
 * One value of a resource as the fetcher read it.
 */
public class InColumn {
	/**
	 * Null until set, and toString returns it, so toString may return null.
	 */
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
