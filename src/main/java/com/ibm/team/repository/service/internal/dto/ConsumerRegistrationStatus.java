/*
 * Lists the states of an OAuth consumer's registration as an EMF Enumerator. Each constant's value
 * is its position, its name is the Java constant name and its literal is the string given to the
 * constructor.
 */
package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Where the registration of an OAuth consumer stands.
 */
public enum ConsumerRegistrationStatus implements Enumerator {
	PENDING("PENDING"), //$NON-NLS-1$
	APPROVED("APPROVED"), //$NON-NLS-1$
	REJECTED("REJECTED"), //$NON-NLS-1$
	UNKNOWN("UNKNOWN"); //$NON-NLS-1$

	public static final ConsumerRegistrationStatus PENDING_LITERAL = PENDING;
	public static final ConsumerRegistrationStatus APPROVED_LITERAL = APPROVED;
	public static final ConsumerRegistrationStatus REJECTED_LITERAL = REJECTED;
	public static final ConsumerRegistrationStatus UNKNOWN_LITERAL = UNKNOWN;

	private final String literal;

	private ConsumerRegistrationStatus(String literal) {
		this.literal = literal;
	}

	/**
	 * The value follows declaration order, so PENDING is 0 and UNKNOWN is 3, and reordering the
	 * constants changes every later value.
	 */
	public int getValue() {
		return ordinal();
	}

	public String getName() {
		return name();
	}

	public String getLiteral() {
		return literal;
	}
}
