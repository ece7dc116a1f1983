package com.ibm.team.repository.common;

/**
 * A failure of the database that the same transaction may not meet again, such as a deadlock or a
 * lock timeout: the transaction can be run again.
 */
public class RetryableDatabaseException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public RetryableDatabaseException(Throwable cause) {
		// Exception takes the message from the cause's toString, or null when the cause is null.
		super(cause);
	}
}
