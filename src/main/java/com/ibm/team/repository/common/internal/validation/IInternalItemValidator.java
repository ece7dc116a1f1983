package com.ibm.team.repository.common.internal.validation;

import com.ibm.team.repository.common.IItem;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks an item against the constraints of its properties before it is stored.
 */
public interface IInternalItemValidator {

	/**
	 * One shared instance serves every caller; the validator keeps no state between calls.
	 */
	IInternalItemValidator INSTANCE = new GenericItemValidator();

	/**
	 * @return an OK status if the item keeps every constraint; otherwise a multi-status with one
	 *         child for each broken constraint
	 */
	IStatus validateConstraints(IItem item);
}
