package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.AuditableHandle;

/**
 * The model of a handle to a version.
 */
public interface VersionHandle extends AuditableHandle {
}
