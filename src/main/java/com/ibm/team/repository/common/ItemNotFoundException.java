package com.ibm.team.repository.common;

import com.ibm.team.repository.common.util.NLS;

/**
 * Raised when an item does not exist, or no longer does. The data of the exception is the handle
 * of the item when it is known.
 */
public class ItemNotFoundException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException(String message) {
		super(message);
	}

	public ItemNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param handle the item that was not found
	 */
	public ItemNotFoundException(IItemHandle handle) {
		// The message holds the handle's string form; setData keeps the handle itself for callers
		// to read back.
		super(NLS.bind("Item not found: {0}", handle)); //$NON-NLS-1$
		setData(handle);
	}
}
