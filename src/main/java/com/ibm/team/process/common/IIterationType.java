/*
 * Declares a kind of iteration: an id and the project area that defines it, which iterations refer
 * to through their iteration type handle.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;

/**
 * A kind of iteration a project area defines.
 */
public interface IIterationType extends IProcessItem, IIterationTypeHandle {

	/**
	 * Looked up by the EMF class name of IterationType and the process package namespace URI.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getIterationType().getName(), ProcessPackage.eNS_URI);

	String getId();

	void setId(String value);

	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle value);
}
