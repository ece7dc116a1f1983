package com.ibm.team.repository.common.model;

/**
 * The model of an item that has a current state.
 */
public interface ManagedItem extends Item, ManagedItemHandle {

	/**
	 * Whether this item was created here and has not been saved yet.
	 */
	boolean isNewItem();
}
