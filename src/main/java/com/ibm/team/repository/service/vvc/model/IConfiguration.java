package com.ibm.team.repository.service.vvc.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;

/**
 * A configuration: a selection of the states of configuration-aware items, whose current state
 * depends on the configuration they are read in.
 */
public interface IConfiguration extends IItem {

	/**
	 * Looked up once, when the interface is initialized, by the model's Configuration class name
	 * within the model's namespace.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getConfiguration().getName(), VvcmodelPackage.eNS_URI);
}
