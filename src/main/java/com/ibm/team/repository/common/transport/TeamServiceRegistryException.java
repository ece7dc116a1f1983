package com.ibm.team.repository.common.transport;

/**
 * Raised when a service that is contributed through the extension registry cannot be found or
 * created.
 */
public class TeamServiceRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers of the registry must handle a missing or failing service.
	 */
	public TeamServiceRegistryException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure behind it, such as a CoreException from creating a service.
	 */
	public TeamServiceRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
