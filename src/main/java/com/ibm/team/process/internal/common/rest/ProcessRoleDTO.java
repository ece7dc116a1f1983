/*
 * Carries a role's id, label, description, a defined flag and an int cardinality as features of an
 * EMF object. Each accessor resolves its feature by name on eClass() per call. It boxes primitives
 * for eSet and unboxes what eGet returns.
 */
package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ProcessRoleDTO extends ModelObjectImpl {

	/**
	 * The EClass passed in must define every feature name used below.
	 */
	protected ProcessRoleDTO(EClass eClass) {
		super(eClass);
	}

	public String getId() {
		return (String) eGet(eClass().getEStructuralFeature("id")); //$NON-NLS-1$
	}

	public void setId(String value) {
		eSet(eClass().getEStructuralFeature("id"), value); //$NON-NLS-1$
	}

	public String getLabel() {
		return (String) eGet(eClass().getEStructuralFeature("label")); //$NON-NLS-1$
	}

	public void setLabel(String value) {
		eSet(eClass().getEStructuralFeature("label"), value); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) eGet(eClass().getEStructuralFeature("description")); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		eSet(eClass().getEStructuralFeature("description"), value); //$NON-NLS-1$
	}

	public boolean isDefined() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("defined"))).booleanValue(); //$NON-NLS-1$
	}

	public void setDefined(boolean value) {
		eSet(eClass().getEStructuralFeature("defined"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * Unboxing requires a non-null Integer. For example, setCardinality(1) stores
	 * Integer.valueOf(1), and intValue then returns 1.
	 */
	public int getCardinality() {
		return ((Integer) eGet(eClass().getEStructuralFeature("cardinality"))).intValue(); //$NON-NLS-1$
	}

	public void setCardinality(int value) {
		eSet(eClass().getEStructuralFeature("cardinality"), Integer.valueOf(value)); //$NON-NLS-1$
	}

}
