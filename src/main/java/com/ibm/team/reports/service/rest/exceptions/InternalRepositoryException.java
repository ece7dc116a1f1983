package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A failure of the repository while reading the rows, answered as a server error.
 */
public class InternalRepositoryException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param item the item being read, or null
	 */
	public InternalRepositoryException(TeamRepositoryException e, IItemHandle item) {
		// With no item the text is the repository's message alone; otherwise the item is named
		// first. The repository's exception is kept as the cause.
		super(500, (item == null ? "" : "Failed to read " + item + ": ") + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
