package com.ibm.team.process.common;

/**
 * Thrown when a team area hierarchy is asked about, or told to move, a team area it does not hold.
 */
public class TeamAreaHierarchyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so hierarchy methods need not declare it.
	 */
	public TeamAreaHierarchyException(String message) {
		super(message);
	}
}
