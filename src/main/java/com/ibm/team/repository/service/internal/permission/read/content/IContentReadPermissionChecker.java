package com.ibm.team.repository.service.internal.permission.read.content;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IContentClaimInfo;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;

/**
 * Decides whether the current user may read a stored content, from the item or contributor that
 * owns it.
 */
public interface IContentReadPermissionChecker {

	/**
	 * Sets the mediator of the transaction the content is read in, through which the checker
	 * reads the owner of the content.
	 */
	void setRepositoryDataMediator(IRepositoryDataMediator mediator);

	/**
	 * @throws com.ibm.team.repository.common.PermissionDeniedException if the current user may not
	 *             read the content
	 */
	void checkReadPermission(IContentClaimInfo content) throws TeamRepositoryException;
}
