package com.ibm.team.repository.common;

/**
 * An item whose earlier states are kept.
 */
public interface IAuditable extends IItem, IAuditableHandle {

	/**
	 * The state this one was saved over, or null for the first state.
	 */
	IAuditableHandle getPredecessorState();
}
