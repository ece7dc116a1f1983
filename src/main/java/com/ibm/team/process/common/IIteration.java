/*
 * Declares one iteration of a timeline: its id, dates, development line, iteration type and
 * deliverable flag. Parent and child handles link iterations into a tree, so each node refers to
 * its neighbours by handle.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;

import java.util.Date;

/**
 * An iteration of a timeline, with its child iterations.
 */
public interface IIteration extends IProcessItem, IIterationHandle {

	/**
	 * Found in the item type registry by the EMF class name of Iteration and the process package
	 * namespace URI, when the interface is initialized.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getIteration().getName(), ProcessPackage.eNS_URI);

	String getId();

	void setId(String value);

	Date getStartDate();

	void setStartDate(Date value);

	Date getEndDate();

	void setEndDate(Date value);

	IDevelopmentLineHandle getDevelopmentLine();

	void setDevelopmentLine(IDevelopmentLineHandle value);

	IIterationHandle getParent();

	void setParent(IIterationHandle value);

	IIterationHandle[] getChildren();

	void addChild(IIterationHandle value);

	void removeChild(IIterationHandle value);

	/**
	 * Refers to an IIterationType, which belongs to a project area.
	 */
	IIterationTypeHandle getIterationType();

	void setIterationType(IIterationTypeHandle value);

	boolean hasDeliverable();

	void setHasDeliverable(boolean value);

	void setChildren(IIterationHandle[] value);
}
