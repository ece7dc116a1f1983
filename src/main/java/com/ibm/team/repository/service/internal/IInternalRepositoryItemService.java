package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;

/**
 * The item service with the calls only the server's own components make.
 */
public interface IInternalRepositoryItemService extends IRepositoryItemService {

	/**
	 * @return handles to the states of an auditable item saved after the given time
	 */
	IAuditableHandle[] fetchStatesModifiedSince(IAuditableHandle handle, Timestamp modifiedSince) throws TeamRepositoryException;
}
