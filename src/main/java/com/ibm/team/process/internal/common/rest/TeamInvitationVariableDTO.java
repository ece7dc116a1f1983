package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class TeamInvitationVariableDTO extends ModelObjectImpl {

	protected TeamInvitationVariableDTO(EClass eClass) {
		super(eClass);
	}

	public String getVariableKey() {
		return (String) eGet(eClass().getEStructuralFeature("variableKey")); //$NON-NLS-1$
	}

	public void setVariableKey(String value) {
		eSet(eClass().getEStructuralFeature("variableKey"), value); //$NON-NLS-1$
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

}
