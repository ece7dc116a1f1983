package com.ibm.team.repository.common;

/**
 * Refers to an item by its id, and to one of its states when the state id is set.
 */
public interface IItemHandle {

	UUID getItemId();

	UUID getStateId();

	IItemType getItemType();

	/**
	 * The item this handle was taken from, or null if the handle carries no state.
	 */
	IItem getFullState();
}
