package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.model.AuditableHandle;

/**
 * The model of a handle to the process change event check.
 */
public interface ProcessChangeEventCheckHandle extends AuditableHandle {
}
