package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIterationType;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of a kind of iteration a project area defines.
 */
public interface IterationType extends Auditable, IIterationType {
}
