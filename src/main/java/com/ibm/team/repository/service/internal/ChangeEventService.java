package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * Saves change events as items, in the current transaction or in one of their own.
 */
public class ChangeEventService extends AbstractService implements IChangeEventService {

	public void save(IChangeEvent event) throws TeamRepositoryException {
		// Each event is stored as an ordinary item, under the item service's transaction rules.
		getService(IRepositoryItemService.class).saveItem(event);
	}
}
