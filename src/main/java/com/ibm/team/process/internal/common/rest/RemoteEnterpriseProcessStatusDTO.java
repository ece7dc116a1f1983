package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class RemoteEnterpriseProcessStatusDTO extends ModelObjectImpl {

	protected RemoteEnterpriseProcessStatusDTO(EClass eClass) {
		super(eClass);
	}

	public int getUpdateStatus() {
		// updateStatus is an EInt feature, and this unboxes the stored value, so it must hold an
		// Integer. The setter below always stores a boxed one.
		return ((Integer) eGet(eClass().getEStructuralFeature("updateStatus"))).intValue(); //$NON-NLS-1$
	}

	public void setUpdateStatus(int value) {
		eSet(eClass().getEStructuralFeature("updateStatus"), Integer.valueOf(value)); //$NON-NLS-1$
	}

	public String getErrorMessage() {
		return (String) eGet(eClass().getEStructuralFeature("errorMessage")); //$NON-NLS-1$
	}

	public void setErrorMessage(String value) {
		eSet(eClass().getEStructuralFeature("errorMessage"), value); //$NON-NLS-1$
	}

}
