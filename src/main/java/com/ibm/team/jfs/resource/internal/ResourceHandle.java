package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.repository.common.model.AuditableHandle;

/**
 * The model of a handle to a resource.
 */
public interface ResourceHandle extends AuditableHandle, IResourceHandle {
}
