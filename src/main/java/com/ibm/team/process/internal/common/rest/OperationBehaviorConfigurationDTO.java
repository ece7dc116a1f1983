/*
 * Carries an id, name, description, role id, and enabled and final flags as features of an EMF
 * object. Each accessor looks its feature up by string name on eClass() and calls eGet or eSet.
 * Booleans are boxed on write and unboxed on read.
 */
package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class OperationBehaviorConfigurationDTO extends ModelObjectImpl {

	/**
	 * The EClass given here decides which of the named features exist.
	 */
	protected OperationBehaviorConfigurationDTO(EClass eClass) {
		super(eClass);
	}

	public String getId() {
		return (String) eGet(eClass().getEStructuralFeature("id")); //$NON-NLS-1$
	}

	public void setId(String value) {
		eSet(eClass().getEStructuralFeature("id"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) eGet(eClass().getEStructuralFeature("description")); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		eSet(eClass().getEStructuralFeature("description"), value); //$NON-NLS-1$
	}

	public String getRoleId() {
		return (String) eGet(eClass().getEStructuralFeature("roleId")); //$NON-NLS-1$
	}

	public void setRoleId(String value) {
		eSet(eClass().getEStructuralFeature("roleId"), value); //$NON-NLS-1$
	}

	/**
	 * Unboxing needs a non-null Boolean from eGet.
	 */
	public boolean isEnabled() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("enabled"))).booleanValue(); //$NON-NLS-1$
	}

	public void setEnabled(boolean value) {
		eSet(eClass().getEStructuralFeature("enabled"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * Java does not allow final as a method name, so the feature named final is reached through
	 * isFinal and setFinal. The string literal still has to read final to match the EClass.
	 */
	public boolean isFinal() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("final"))).booleanValue(); //$NON-NLS-1$
	}

	public void setFinal(boolean value) {
		eSet(eClass().getEStructuralFeature("final"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

}
