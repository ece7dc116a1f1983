package com.ibm.team.repository.common;

/**
 * Refers to an item by its id, and to one of its states when the state id is set. A full item is
 * a handle too: it refers to itself.
 */
public interface IItemHandle {

	/**
	 * Use sameItemId to compare items: a handle and a full item of the same item are different
	 * objects.
	 */
	UUID getItemId();

	/**
	 * Meaningful only when hasStateId() is true.
	 */
	UUID getStateId();

	/**
	 * Whether this handle names one state of the item, not only the item.
	 */
	boolean hasStateId();

	IItemType getItemType();

	/**
	 * Whether this handle is a full item rather than a plain reference.
	 */
	boolean hasFullState();

	/**
	 * The item itself when this handle is a full item, or null for a plain handle.
	 */
	IItem getFullState();

	/**
	 * Whether both handles refer to the same item, whatever state each names.
	 */
	boolean sameItemId(IItemHandle other);

	/**
	 * Whether both handles name the same state; false when either has no state id.
	 */
	boolean sameStateId(IItemHandle other);

	/**
	 * An item whose earlier states are kept.
	 */
	boolean isAuditable();

	/**
	 * A managed item of which only the current state is kept.
	 */
	boolean isSimple();

	/**
	 * An item without a current state: each state is stored and fetched on its own.
	 */
	boolean isUnmanaged();

	/**
	 * An item whose current state depends on the configuration it is read in.
	 */
	boolean isConfigurationAware();

	/**
	 * What the handle was obtained from, carried along to the handles and copies made from it;
	 * null when it was made here.
	 */
	Object getOrigin();

	/**
	 * Once frozen by makeImmutable, the object's own properties refuse change; protect() extends
	 * this to the objects it contains.
	 */
	boolean isImmutable();

	/**
	 * Freezes this object: its own properties refuse any further change.
	 */
	void makeImmutable();

	/**
	 * Freezes every object this one contains, so it cannot be changed through them either.
	 */
	void protect();

	Object getAdapter(Class adapter);

	/**
	 * An estimate of the memory taken by this object and the objects it contains, in bytes.
	 */
	long size();
}
