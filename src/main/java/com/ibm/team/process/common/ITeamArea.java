/*
 * Adds to the process area contract only its own ITEM_TYPE, found in the item type registry by EMF
 * class name and package namespace URI.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;

/**
 * A team area of a project area.
 */
public interface ITeamArea extends IProcessArea, ITeamAreaHandle {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getTeamArea().getName(), ProcessPackage.eNS_URI);
}
