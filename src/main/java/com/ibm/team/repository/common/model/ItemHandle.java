package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of an item handle: item id and, for a state handle, state id.
 */
public interface ItemHandle extends IItemHandle, EObject {

	/**
	 * Both ids are attributes of ItemHandle, so every item, which extends it, carries them too.
	 */
	void setItemId(UUID value);

	void setStateId(UUID value);
}
