package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.util.PreSaveCopier;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Saves auditable items through the immediate writes of the data mediator, so the new state is in
 * the database before the transaction ends, with the modified time and state id the item
 * requests. Other items are saved as the item service saves them.
 */
public class UnlockedRepositoryItemService extends RepositoryItemService implements IUnlockedRepositoryItemService {

	private final PreSaveCopier copier = new PreSaveCopier();

	@Override
	public IItem saveItem(final IItem item) throws TeamRepositoryException {
		// Only auditable items take the immediate write below.
		if (!item.isAuditable()) {
			return super.saveItem(item);
		}
		// The contributor and time are taken before the transaction. Now is used only when the
		// item requests no modified time.
		final IContributorHandle contributor = getContributor();
		final Timestamp now = getService(ITimeService.class).getCurrentTimestamp();
		return getTransactionService().runInTransaction(false, new IRepositoryRunnable<IItem>() {
			public IItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The transaction's mediator must be the RDB one; another kind fails this cast.
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				Auditable workingCopy = (Auditable) item;
				// A requested time or state id wins. Otherwise the save uses now and a new UUID.
				Timestamp modified = workingCopy.getRequestedModified() == null ? now : workingCopy.getRequestedModified();
				UUID stateId = workingCopy.getRequestedStateId() == null ? UUID.generate() : workingCopy.getRequestedStateId();
				// the save follows the state the working copy was taken from; the mediator checks it is current
				IItemHandle predecessor = workingCopy.isNewItem() ? null : item.getItemType().createItemHandle(item.getItemId(), workingCopy.getWorkingCopyPredecessor());
				Collection<IContent> contents = new ArrayList<IContent>();
				// The copy fills contents, and content is saved only when it gained entries.
				Auditable state = (Auditable) copier.copyForUpdate(predecessor, item, contents, modified, contributor, stateId, false, null, null, null);
				// A new item has no predecessor and is created. Any other item is saved over its
				// predecessor.
				if (predecessor == null) {
					mediator.createAuditable(state);
				} else {
					mediator.saveAuditable(state);
				}
				if (!contents.isEmpty()) {
					getService(IInternalContentService.class).saveAllContent(state, mediator);
				}
				// The item is fetched back complete within the same transaction, so the caller
				// gets what was written.
				return mediator.fetchItem((ItemHandle) item.getItemHandle(), COMPLETE);
			}
		});
	}
}
