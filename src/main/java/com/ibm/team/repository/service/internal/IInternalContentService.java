package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;

/**
 * The content service as the data layer uses it.
 */
public interface IInternalContentService {

	/**
	 * Claims for the item the contents it holds, through the mediator of the save's transaction.
	 */
	void saveAllContent(Item item, IRepositoryDataMediator mediator) throws TeamRepositoryException;
}
