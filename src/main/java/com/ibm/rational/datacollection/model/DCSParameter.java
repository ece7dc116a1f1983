package com.ibm.rational.datacollection.model;

/**
 * A named parameter of a resource group or SQL map group, with its value or the transformation
 * that gives it; parameters are equal by name.
 */
public class DCSParameter {

	private final String name;
	/**
	 * The only mutable field; volatile so a value set later is seen by other threads.
	 */
	private volatile String value;
	private final Transformation transformation;

	public DCSParameter(String name, String value, Transformation transformation) {
		this.name = name;
		this.value = value;
		this.transformation = transformation;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Transformation getTransformation() {
		return transformation;
	}

	/**
	 * Only the name counts, so contains or remove on a list finds a parameter whatever its value
	 * or transformation.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof DCSParameter && name.equals(((DCSParameter) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
