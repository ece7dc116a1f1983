/*
 * Holds the state of an iteration type, its id and its project area, as EMF features; the project
 * area is reduced to a handle on set.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.ProcessPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type IterationType.
 */
public class IterationTypeImpl extends ProcessItemImpl implements IterationType {

	public IterationTypeImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		return 7;
	}

	public String getId() {
		return (String) eGet(ProcessPackage.eINSTANCE.getIterationType_Id());
	}

	public void setId(String value) {
		eSet(ProcessPackage.eINSTANCE.getIterationType_Id(), value);
	}

	public IProjectAreaHandle getProjectArea() {
		return (IProjectAreaHandle) eGet(ProcessPackage.eINSTANCE.getIterationType_ProjectArea());
	}

	public void setProjectArea(IProjectAreaHandle value) {
		// handle() turns a full-state project area into a bare handle with the same id, while null
		// and handles pass through unchanged.
		eSet(ProcessPackage.eINSTANCE.getIterationType_ProjectArea(), handle(value));
	}
}
