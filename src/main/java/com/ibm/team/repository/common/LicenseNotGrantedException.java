package com.ibm.team.repository.common;

public class LicenseNotGrantedException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether a licence was refused because the contributor lacked an assignment: TRUE, FALSE, or
	 * UNKNOWN when the refusal does not say.
	 */
	public enum TriBoolean {
		TRUE, FALSE, UNKNOWN
	}

	private final TriBoolean missingAssignments;

	/**
	 * Without a stated reason, whether an assignment was missing is UNKNOWN.
	 */
	public LicenseNotGrantedException(String message) {
		this(message, TriBoolean.UNKNOWN);
	}

	public LicenseNotGrantedException(String message, Throwable cause) {
		super(message, cause);
		// A refusal with a cause never says whether an assignment was missing.
		this.missingAssignments = TriBoolean.UNKNOWN;
	}

	public LicenseNotGrantedException(String message, TriBoolean missingAssignments) {
		super(message);
		// Stored as given: a null passed here is returned as null, not UNKNOWN.
		this.missingAssignments = missingAssignments;
	}

	/**
	 * @return whether the licence was refused for want of an assignment
	 */
	public TriBoolean hadMissingAssignments() {
		return missingAssignments;
	}
}
