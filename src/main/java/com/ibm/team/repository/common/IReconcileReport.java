package com.ibm.team.repository.common;

/**
 * Describes a save that found a newer state stored: the state the save was edited from (base), the
 * state it tried to save (outgoing), the stored state (incoming) and the state that merges them.
 */
public interface IReconcileReport {

	IItem getBase();

	IItem getOutgoing();

	IItem getIncoming();

	/**
	 * The merge of incoming and outgoing; base is what both were changed from.
	 */
	IItem getMergeResult();
}
