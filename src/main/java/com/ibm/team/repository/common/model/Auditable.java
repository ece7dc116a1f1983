package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;

/**
 * The model of an auditable item.
 */
public interface Auditable extends IAuditable {

	/**
	 * The state a working copy was taken from, or null.
	 */
	UUID getWorkingCopyPredecessor();
}
