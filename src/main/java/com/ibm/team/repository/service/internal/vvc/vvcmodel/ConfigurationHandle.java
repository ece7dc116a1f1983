package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.AuditableHandle;

/**
 * The model of a handle to a configuration.
 */
public interface ConfigurationHandle extends AuditableHandle {
}
