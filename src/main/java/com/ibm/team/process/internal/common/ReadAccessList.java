package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of the contributors who may read a project area.
 */
public interface ReadAccessList extends Auditable, IReadAccessList {
}
