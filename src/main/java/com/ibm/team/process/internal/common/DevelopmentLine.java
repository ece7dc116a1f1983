package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of a timeline of a project area: its top-level iterations and the current one.
 */
public interface DevelopmentLine extends Auditable, IDevelopmentLine {
}
