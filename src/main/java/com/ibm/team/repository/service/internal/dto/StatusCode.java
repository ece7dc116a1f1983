/*
 * Codes for how an operation ended, as an EMF Enumerator. Each constant's value is its position,
 * its name is the constant name and its literal is the given string.
 */
package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The code of a {@link StatusDTO}.
 */
public enum StatusCode implements Enumerator {
	OK("OK"), //$NON-NLS-1$
	ERROR("ERROR"), //$NON-NLS-1$
	WARNING("WARNING"); //$NON-NLS-1$

	public static final StatusCode OK_LITERAL = OK;
	public static final StatusCode ERROR_LITERAL = ERROR;
	public static final StatusCode WARNING_LITERAL = WARNING;

	private final String literal;

	private StatusCode(String literal) {
		this.literal = literal;
	}

	/**
	 * Follows declaration order: OK is 0, ERROR is 1 and WARNING is 2.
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
