package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditableHandle;

/**
 * The model of a handle to an auditable item.
 */
public interface AuditableHandle extends ManagedItemHandle, IAuditableHandle {
}
