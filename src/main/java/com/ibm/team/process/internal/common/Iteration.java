package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of an iteration of a timeline, with its child iterations.
 */
public interface Iteration extends Auditable, IIteration {
}
