package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;

import org.eclipse.emf.ecore.EClass;

/**
 * Knows the components whose items the repository stores, and the mediator services that store
 * them.
 */
public interface IComponentMetadataProviderManagerService {

	/**
	 * @param itemClass the model class of an item type
	 * @return the mediator service of the item type, or null if no component stores it
	 */
	IMediatorService getMediatorService(EClass itemClass);
}
