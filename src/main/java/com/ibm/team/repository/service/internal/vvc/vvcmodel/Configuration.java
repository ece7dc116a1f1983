package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

/**
 * The model of a configuration: an auditable item that selects the states of
 * configuration-aware items.
 */
public interface Configuration extends Auditable, IConfiguration {
}
