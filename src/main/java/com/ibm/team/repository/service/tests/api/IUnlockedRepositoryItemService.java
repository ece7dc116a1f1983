package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * The item service of the tests: its save of an auditable item writes the new state at once, in
 * the current transaction, with the modified time and state id the item requests
 * ({@link com.ibm.team.repository.common.model.Item#setRequestedModified(java.sql.Timestamp)},
 * {@link com.ibm.team.repository.common.model.Item#setRequestedStateId(com.ibm.team.repository.common.UUID)}),
 * or the current time and a new state id.
 */
public interface IUnlockedRepositoryItemService extends IRepositoryItemService {
}
