package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class PermissionsScopeDTO extends ModelObjectImpl {

	protected PermissionsScopeDTO(EClass eClass) {
		super(eClass);
	}

	/**
	 * Unboxing assumes a non-null Integer; a null value throws NullPointerException.
	 */
	public int getContext() {
		return ((Integer) eGet(eClass().getEStructuralFeature("context"))).intValue(); //$NON-NLS-1$
	}

	public void setContext(int value) {
		eSet(eClass().getEStructuralFeature("context"), Integer.valueOf(value)); //$NON-NLS-1$
	}

	public String getContextId() {
		return (String) eGet(eClass().getEStructuralFeature("contextId")); //$NON-NLS-1$
	}

	public void setContextId(String value) {
		eSet(eClass().getEStructuralFeature("contextId"), value); //$NON-NLS-1$
	}

}
