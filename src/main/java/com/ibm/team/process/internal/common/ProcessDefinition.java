package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of a process definition (template) that project areas are made from.
 */
public interface ProcessDefinition extends Auditable, IProcessDefinition {
}
