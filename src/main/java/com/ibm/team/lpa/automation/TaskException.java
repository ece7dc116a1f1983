package com.ibm.team.lpa.automation;

/**
 * A task failed; its message tells why.
 */
public class TaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskException(String message) {
		super(message);
	}

	public TaskException(Throwable cause) {
		// Falls back to toString when the cause has no message, so a failed status never shows a
		// null error.
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}
}
