package com.ibm.team.process.internal.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Mail was to be sent, and the server has no mail settings.
 */
public class MailServiceNotConfiguredException extends TeamRepositoryException {

	/**
	 * Fixed serial version; change it only when the serialized form must break.
	 */
	private static final long serialVersionUID = 1L;

	public MailServiceNotConfiguredException(String message) {
		super(message);
	}
}
