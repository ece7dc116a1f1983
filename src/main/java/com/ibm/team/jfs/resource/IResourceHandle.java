package com.ibm.team.jfs.resource;

import com.ibm.team.repository.common.IAuditableHandle;

/**
 * A handle to a stored resource or storage area.
 */
public interface IResourceHandle extends IAuditableHandle {
}
