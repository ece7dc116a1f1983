package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ProcessProviderContainerInfoDTO extends ModelObjectImpl {

	protected ProcessProviderContainerInfoDTO(EClass eClass) {
		super(eClass);
	}

	public String getProvidersServiceUrl() {
		return (String) eGet(eClass().getEStructuralFeature("providersServiceUrl")); //$NON-NLS-1$
	}

	public void setProvidersServiceUrl(String value) {
		eSet(eClass().getEStructuralFeature("providersServiceUrl"), value); //$NON-NLS-1$
	}

	/**
	 * The status code is stored as an int feature; unboxing throws NullPointerException if it
	 * holds null.
	 */
	public int getStatusCode() {
		return ((Integer) eGet(eClass().getEStructuralFeature("statusCode"))).intValue(); //$NON-NLS-1$
	}

	/**
	 * Boxed with Integer.valueOf because eSet takes an Object.
	 */
	public void setStatusCode(int value) {
		eSet(eClass().getEStructuralFeature("statusCode"), Integer.valueOf(value)); //$NON-NLS-1$
	}

	public String getStatusMessage() {
		return (String) eGet(eClass().getEStructuralFeature("statusMessage")); //$NON-NLS-1$
	}

	public void setStatusMessage(String value) {
		eSet(eClass().getEStructuralFeature("statusMessage"), value); //$NON-NLS-1$
	}

}
