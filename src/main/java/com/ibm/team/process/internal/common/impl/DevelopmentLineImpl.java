/*
 * Holds a development line's id, start and end dates, project area, iterations and current
 * iteration as features of ProcessPackage. Single handles are stored after passing through the
 * inherited handle(...), and the iteration list is changed only through the inherited addHandle,
 * removeHandle and setHandles, so every handle write goes through ProcessItemImpl's handle
 * methods.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.ProcessPackage;

import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type DevelopmentLine.
 */
public class DevelopmentLineImpl extends ProcessItemImpl implements DevelopmentLine {

	public DevelopmentLineImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Returns a fixed type code for this item class, with no stored state behind it.
	 */
	public int getProcessItemType() {
		return 5;
	}

	public String getId() {
		return (String) eGet(ProcessPackage.eINSTANCE.getDevelopmentLine_Id());
	}

	public void setId(String value) {
		eSet(ProcessPackage.eINSTANCE.getDevelopmentLine_Id(), value);
	}

	public Date getStartDate() {
		return (Date) eGet(ProcessPackage.eINSTANCE.getDevelopmentLine_StartDate());
	}

	public void setStartDate(Date value) {
		eSet(ProcessPackage.eINSTANCE.getDevelopmentLine_StartDate(), value);
	}

	public Date getEndDate() {
		return (Date) eGet(ProcessPackage.eINSTANCE.getDevelopmentLine_EndDate());
	}

	public void setEndDate(Date value) {
		eSet(ProcessPackage.eINSTANCE.getDevelopmentLine_EndDate(), value);
	}

	public IProjectAreaHandle getProjectArea() {
		// Reads the feature named InternalProjectArea, the one setProjectArea writes.
		return (IProjectAreaHandle) eGet(ProcessPackage.eINSTANCE.getDevelopmentLine_InternalProjectArea());
	}

	public void setProjectArea(IProjectAreaHandle value) {
		eSet(ProcessPackage.eINSTANCE.getDevelopmentLine_InternalProjectArea(), handle(value));
	}

	/**
	 * Copies the stored iteration list into a new array each call, in stored order.
	 */
	public IIterationHandle[] getIterations() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getDevelopmentLine_Iterations());
		return values.toArray(new IIterationHandle[values.size()]);
	}

	public void addIteration(IIterationHandle value) {
		addHandle(ProcessPackage.eINSTANCE.getDevelopmentLine_Iterations(), value);
	}

	public void removeIteration(IIterationHandle value) {
		removeHandle(ProcessPackage.eINSTANCE.getDevelopmentLine_Iterations(), value);
	}

	public IIterationHandle getCurrentIteration() {
		return (IIterationHandle) eGet(ProcessPackage.eINSTANCE.getDevelopmentLine_CurrentIteration());
	}

	public void setCurrentIteration(IIterationHandle value) {
		eSet(ProcessPackage.eINSTANCE.getDevelopmentLine_CurrentIteration(), handle(value));
	}

	/**
	 * Replaces the whole iteration list through the inherited setHandles, whereas addIteration and
	 * removeIteration change one handle at a time.
	 */
	public void setIterations(IIterationHandle[] value) {
		setHandles(ProcessPackage.eINSTANCE.getDevelopmentLine_Iterations(), value);
	}
}
