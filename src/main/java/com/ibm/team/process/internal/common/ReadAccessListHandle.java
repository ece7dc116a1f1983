package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.repository.common.model.AuditableHandle;

/**
 * The model of a handle to a read access list.
 */
public interface ReadAccessListHandle extends AuditableHandle, IReadAccessListHandle {
}
