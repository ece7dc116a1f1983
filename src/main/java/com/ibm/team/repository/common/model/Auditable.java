package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;

/**
 * The model of an auditable item.
 */
public interface Auditable extends ManagedItem, AuditableHandle, IAuditable {

	/**
	 * The state id of the state this one was saved over, or null for the first state.
	 */
	UUID getPredecessor();

	/**
	 * Null only for the first state of an item.
	 */
	void setPredecessor(UUID value);

	/**
	 * The state a working copy was taken from, or null.
	 */
	UUID getWorkingCopyPredecessor();
}
