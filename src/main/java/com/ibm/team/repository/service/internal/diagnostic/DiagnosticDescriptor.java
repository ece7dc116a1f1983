package com.ibm.team.repository.service.internal.diagnostic;

/**
 * A diagnostic as its extension declares it.
 */
public class DiagnosticDescriptor {

	private final String id;
	private final String title;
	private final String description;
	private final int period;
	/**
	 * Only visible diagnostics go into the administrators' mail.
	 */
	private final boolean visible;

	/**
	 * @param period the minutes between periodic runs, -1 if the diagnostic runs only when asked
	 */
	public DiagnosticDescriptor(String id, String title, String description, int period, boolean visible) {
		this.id = id;
		this.title = title;
		this.description = description;
		// Zero or below means no periodic runs: the execution service skips any period of 0 or
		// less.
		this.period = period;
		this.visible = visible;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getPeriod() {
		return period;
	}

	public boolean isVisible() {
		return visible;
	}
}
