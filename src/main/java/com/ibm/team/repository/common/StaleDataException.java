package com.ibm.team.repository.common;

import com.ibm.team.repository.common.util.NLS;

/**
 * Raised when a change was made to a state of an item that is no longer its current state. The
 * data of the exception is the handle of the item that was to be changed.
 */
public class StaleDataException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public StaleDataException(String message) {
		super(message);
	}

	public StaleDataException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param handle the item that was to be changed
	 */
	public StaleDataException(String message, IItemHandle handle) {
		super(message);
		// The handle becomes the exception's data, so the client can tell which item was stale.
		setData(handle);
	}

	/**
	 * @param handle the state that was to be changed or kept
	 * @param currentState the current state of the item
	 */
	public StaleDataException(IItemHandle handle, IItemHandle currentState) {
		// currentState may be null. Only its state id goes into the message, and handle becomes
		// the data.
		this(NLS.bind("Stale data: {0} is not the current state, which is {1}", handle, currentState == null ? null : currentState.getStateId()), handle); //$NON-NLS-1$
	}
}
