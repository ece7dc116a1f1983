/*
 * Holds the state of an iteration on top of EMF's reflective store, so each accessor reads or
 * writes one feature of the process package through eGet and eSet. The development line, parent,
 * children and iteration type are kept as handles, through handle() or the list helpers of
 * ProcessItemImpl. An item passed in with full state is therefore stored only as a handle to its
 * id. Children added through addChild or setChildren keep at most one handle per item id.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.ProcessPackage;

import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type Iteration.
 */
public class IterationImpl extends ProcessItemImpl implements Iteration {

	public IterationImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		// Type code that sets iterations apart from the other process item classes here, each of
		// which returns a different constant.
		return 6;
	}

	public String getId() {
		return (String) eGet(ProcessPackage.eINSTANCE.getIteration_Id());
	}

	public void setId(String value) {
		eSet(ProcessPackage.eINSTANCE.getIteration_Id(), value);
	}

	public Date getStartDate() {
		return (Date) eGet(ProcessPackage.eINSTANCE.getIteration_StartDate());
	}

	public void setStartDate(Date value) {
		eSet(ProcessPackage.eINSTANCE.getIteration_StartDate(), value);
	}

	public Date getEndDate() {
		return (Date) eGet(ProcessPackage.eINSTANCE.getIteration_EndDate());
	}

	public void setEndDate(Date value) {
		eSet(ProcessPackage.eINSTANCE.getIteration_EndDate(), value);
	}

	public IDevelopmentLineHandle getDevelopmentLine() {
		return (IDevelopmentLineHandle) eGet(ProcessPackage.eINSTANCE.getIteration_InternalDevelopmentLine());
	}

	public void setDevelopmentLine(IDevelopmentLineHandle value) {
		eSet(ProcessPackage.eINSTANCE.getIteration_InternalDevelopmentLine(), handle(value));
	}

	public IIterationHandle getParent() {
		return (IIterationHandle) eGet(ProcessPackage.eINSTANCE.getIteration_Parent());
	}

	public void setParent(IIterationHandle value) {
		eSet(ProcessPackage.eINSTANCE.getIteration_Parent(), handle(value));
	}

	public IIterationHandle[] getChildren() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getIteration_Children());
		// Copies the live EMF list into a new typed array, so changing the array leaves the
		// children unchanged; an empty list gives an empty array.
		return values.toArray(new IIterationHandle[values.size()]);
	}

	public void addChild(IIterationHandle value) {
		// Does nothing when a handle to the same item id is already listed, and otherwise stores a
		// handle, never the full item.
		addHandle(ProcessPackage.eINSTANCE.getIteration_Children(), value);
	}

	public void removeChild(IIterationHandle value) {
		// Removes every listed handle whose item id matches, not just the first one.
		removeHandle(ProcessPackage.eINSTANCE.getIteration_Children(), value);
	}

	public IIterationTypeHandle getIterationType() {
		return (IIterationTypeHandle) eGet(ProcessPackage.eINSTANCE.getIteration_IterationType());
	}

	public void setIterationType(IIterationTypeHandle value) {
		eSet(ProcessPackage.eINSTANCE.getIteration_IterationType(), handle(value));
	}

	public boolean hasDeliverable() {
		return ((Boolean) eGet(ProcessPackage.eINSTANCE.getIteration_HasDeliverable())).booleanValue();
	}

	public void setHasDeliverable(boolean value) {
		eSet(ProcessPackage.eINSTANCE.getIteration_HasDeliverable(), Boolean.valueOf(value));
	}

	public void setChildren(IIterationHandle[] value) {
		// Clears the list and then adds each element through addHandle, so repeated ids in the
		// array collapse to one handle and full items become handles.
		setHandles(ProcessPackage.eINSTANCE.getIteration_Children(), value);
	}
}
