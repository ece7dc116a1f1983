package com.ibm.team.repository.internal.tests;

import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of the party details, an auditable item of the tests.
 */
public interface PartyDetails extends Auditable, PartyDetailsHandle {
}
