package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class AccessGroupMemberDTO extends ModelObjectImpl {

	/**
	 * Features are resolved by name on the passed EClass, so it must declare each name used here.
	 */
	protected AccessGroupMemberDTO(EClass eClass) {
		super(eClass);
	}

	public String getItemId() {
		return (String) eGet(eClass().getEStructuralFeature("itemId")); //$NON-NLS-1$
	}

	public void setItemId(String value) {
		eSet(eClass().getEStructuralFeature("itemId"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public int getType() {
		// Unboxes directly, so a null value throws NullPointerException. The boolean getters of
		// AccessGroupDTO do not.
		return ((Integer) eGet(eClass().getEStructuralFeature("type"))).intValue(); //$NON-NLS-1$
	}

	public void setType(int value) {
		eSet(eClass().getEStructuralFeature("type"), Integer.valueOf(value)); //$NON-NLS-1$
	}


	public String getContextType() {
		return (String) eGet(eClass().getEStructuralFeature("contextType")); //$NON-NLS-1$
	}

	public void setContextType(String value) {
		eSet(eClass().getEStructuralFeature("contextType"), value); //$NON-NLS-1$
	}
}
