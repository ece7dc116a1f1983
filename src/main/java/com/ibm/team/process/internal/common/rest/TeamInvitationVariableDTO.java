package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class TeamInvitationVariableDTO extends ModelObjectImpl {

	/**
	 * The EClass given must declare variableKey, variableLabel and variableDescription as String
	 * features; each getter casts eGet's result to String.
	 */
	protected TeamInvitationVariableDTO(EClass eClass) {
		super(eClass);
	}

	/**
	 * Features are looked up by name on every call, so the spelling must match RestPackage
	 * exactly.
	 */
	public String getVariableKey() {
		return (String) eGet(eClass().getEStructuralFeature("variableKey")); //$NON-NLS-1$
	}

	public void setVariableKey(String value) {
		eSet(eClass().getEStructuralFeature("variableKey"), value); //$NON-NLS-1$
	}

	public String getVariableLabel() {
		return (String) eGet(eClass().getEStructuralFeature("variableLabel")); //$NON-NLS-1$
	}

	public void setVariableLabel(String value) {
		eSet(eClass().getEStructuralFeature("variableLabel"), value); //$NON-NLS-1$
	}

	public String getVariableDescription() {
		return (String) eGet(eClass().getEStructuralFeature("variableDescription")); //$NON-NLS-1$
	}

	public void setVariableDescription(String value) {
		eSet(eClass().getEStructuralFeature("variableDescription"), value); //$NON-NLS-1$
	}

}
