package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The kinds of configuration: a stream (workspace), a baseline (snapshot) of a stream, and a
 * change set on a stream, open or made immutable. The literals are the type strings of the
 * configuration cache service.
 */
public enum ConfigurationType implements Enumerator {

	/**
	 * The literal is what get looks up and toString gives; the value becomes the model literal's
	 * value.
	 */
	WORKSPACE_LITERAL(0, "WORKSPACE", "workspace"), //$NON-NLS-1$ //$NON-NLS-2$
	SNAPSHOT_LITERAL(1, "SNAPSHOT", "snapshot"), //$NON-NLS-1$ //$NON-NLS-2$
	CHANGE_SET_LITERAL(2, "CHANGE_SET", "changeSet"), //$NON-NLS-1$ //$NON-NLS-2$
	CHANGE_SET_IMMUTABLE_LITERAL(3, "CHANGE_SET_IMMUTABLE", "changeSetImmutable"); //$NON-NLS-1$ //$NON-NLS-2$

	private final int value;
	private final String name;
	private final String literal;

	/**
	 * The name field holds the model name, e.g. "WORKSPACE"; Enum.name() gives
	 * "WORKSPACE_LITERAL".
	 */
	private ConfigurationType(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/**
	 * The type with this literal, or null if there is none.
	 */
	public static ConfigurationType get(String literal) {
		// Compares each literal with the argument, so a null literal gives null rather than an
		// exception.
		for (ConfigurationType type : values()) {
			if (type.literal.equals(literal)) {
				return type;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getLiteral() {
		return literal;
	}

	/**
	 * The literal, as the model stores it.
	 */
	@Override
	public String toString() {
		// Returns the literal, e.g. "changeSet", rather than the constant name.
		return literal;
	}
}
