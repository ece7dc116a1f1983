package com.ibm.team.repository.common;

import java.util.Date;

/**
 * A state of a repository item.
 */
public interface IItem extends IItemHandle {

	/**
	 * Property names for isPropertySet; an item fetched with only some properties may lack them.
	 */
	String ITEM_ID_PROPERTY = "itemId"; //$NON-NLS-1$

	String MODIFIED_PROPERTY = "modified"; //$NON-NLS-1$

	/**
	 * A handle to this item, without state id.
	 */
	IItemHandle getItemHandle();

	/**
	 * A handle to this state of the item: item id and state id.
	 */
	IItemHandle getStateHandle();

	/**
	 * Whether this is a copy made for changing and saving: a new item or the result of
	 * {@link #getWorkingCopy()}.
	 */
	boolean isWorkingCopy();

	/**
	 * A changeable copy of this state that remembers the state it was taken from.
	 */
	IItem getWorkingCopy();

	/**
	 * Whether all properties were fetched; false for an item reduced to some properties.
	 */
	boolean isComplete();

	Date modified();

	/**
	 * Whether this state holds a value of the named property.
	 */
	boolean isPropertySet(String property);

	/**
	 * The read-access context the item belongs to, or null.
	 */
	UUID getContextId();
}
