package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

import java.io.OutputStream;

/**
 * The content service as the data layer uses it.
 */
public interface IInternalContentService {

	/**
	 * Claims for the item the contents it holds, through the mediator of the save's transaction.
	 */
	void saveAllContent(Item item, IRepositoryDataMediator mediator) throws TeamRepositoryException;

	/**
	 * Writes the bytes of content the application manages itself (such as licence keys).
	 */
	void retrieveApplicationManagedContent(IContent content, OutputStream out) throws TeamRepositoryException;

	/**
	 * @return the descriptor of stored content no item has claimed yet, or null if there is no such content
	 * @throws TeamRepositoryException if an item has claimed the content
	 */
	IContent fetchContentDescriptor(UUID contentId) throws TeamRepositoryException;

	/**
	 * @return a handle to the item that claimed the content, or null if none has
	 */
	IItemHandle getContentOwner(UUID contentId) throws TeamRepositoryException;
}
