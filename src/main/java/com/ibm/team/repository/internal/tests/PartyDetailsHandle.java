package com.ibm.team.repository.internal.tests;

import com.ibm.team.repository.common.model.AuditableHandle;

/**
 * The model of a handle to party details.
 */
public interface PartyDetailsHandle extends AuditableHandle {
}
