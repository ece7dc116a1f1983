package com.ibm.team.repository.common.validation;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * An item was refused because one of its properties breaks a constraint, for example a string
 * longer than its maximum. The message names every broken constraint; the data is the handle of
 * the item.
 */
public class PropertyConstraintException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept, naming each broken constraint; there is no cause.
	 */
	public PropertyConstraintException(String message) {
		super(message);
	}
}
