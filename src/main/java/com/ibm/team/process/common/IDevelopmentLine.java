/*
 * Declares a project area's timeline item: its id, start and end dates, owning project area,
 * top-level iterations and current iteration. Iterations are held as handles, so the line refers
 * to them without holding their data.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;

import java.util.Date;

/**
 * A timeline of a project area: its top-level iterations and the current one.
 */
public interface IDevelopmentLine extends IProcessItem, IDevelopmentLineHandle {

	/**
	 * Looked up once, when the interface is first initialized, from the item type registry by the
	 * EMF class name of DevelopmentLine and the process package namespace URI.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getDevelopmentLine().getName(), ProcessPackage.eNS_URI);

	String getId();

	void setId(String value);

	Date getStartDate();

	void setStartDate(Date value);

	Date getEndDate();

	void setEndDate(Date value);

	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle value);

	/**
	 * addIteration and removeIteration change single entries of this array, while setIterations
	 * replaces it as a whole.
	 */
	IIterationHandle[] getIterations();

	void addIteration(IIterationHandle value);

	void removeIteration(IIterationHandle value);

	IIterationHandle getCurrentIteration();

	void setCurrentIteration(IIterationHandle value);

	void setIterations(IIterationHandle[] value);
}
