package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;

/**
 * Reads and writes the items and contents of the repository for one transaction. Saves and
 * deletes are deferred until just before the commit; the reads of the transaction see them at
 * once.
 */
public interface IRepositoryDataMediator {

	/**
	 * The properties argument that asks for every property.
	 */
	String[] COMPLETE = IRepositoryItemService.COMPLETE;

	/**
	 * Visits the changes deferred in the transaction.
	 */
	interface PendingChangesVisitor {

		/**
		 * @param handle an item that is to be deleted
		 */
		void acceptDelete(ItemHandle handle);

		/**
		 * @param isFinal whether the state is the last of its item in the transaction
		 */
		void acceptState(Item state, boolean isFinal);
	}

	/**
	 * Receives the contents read.
	 */
	interface IContentReceiver {

		/**
		 * @param content the content, whose stored bytes can only be read during the call
		 */
		void receiveContent(StoredContent content) throws TeamRepositoryException;
	}

	/**
	 * @return the current state of the item as the transaction sees it, or null if it has none
	 */
	Item fetchItem(ItemHandle itemHandle, String[] properties) throws TeamRepositoryException;

	/**
	 * @return the state, or null if it does not exist
	 */
	IItem fetchState(ItemHandle stateHandle, String[] properties) throws TeamRepositoryException;

	/**
	 * Saves a working copy when the transaction commits.
	 *
	 * @param contentSvc the content service that claims the contents of the new state
	 * @return the state id of the new state
	 * @throws com.ibm.team.repository.common.StaleDataException if the working copy is not taken
	 *             from the current state
	 */
	UUID saveItemInTxn(IItem workingCopy, IContributorHandle contrib, IInternalContentService contentSvc) throws TeamRepositoryException;

	/**
	 * Deletes an item when the transaction commits.
	 */
	void deleteItemInTxn(IItemHandle handle, IContributorHandle contrib) throws TeamRepositoryException;

	/**
	 * Claims the content for the item, or confirms the claim.
	 */
	void claimOrConfirmContent(Item item, Content content, boolean isImport) throws TeamRepositoryException;
}
