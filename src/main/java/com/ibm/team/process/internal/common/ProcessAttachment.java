package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of content attached to a process container under a path.
 */
public interface ProcessAttachment extends Auditable, IProcessAttachment {
}
