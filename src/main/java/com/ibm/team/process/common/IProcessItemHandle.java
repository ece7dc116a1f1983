package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditableHandle;

/**
 * A handle to an item of type ProcessItem.
 */
public interface IProcessItemHandle extends IAuditableHandle {
}
