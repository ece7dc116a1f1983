package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ProcessProviderContainerDTO extends ModelObjectImpl {

	/**
	 * Feature names below must match the supplied EClass exactly, because each accessor looks its
	 * feature up by string.
	 */
	protected ProcessProviderContainerDTO(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public String getHostName() {
		return (String) eGet(eClass().getEStructuralFeature("hostName")); //$NON-NLS-1$
	}

	public void setHostName(String value) {
		eSet(eClass().getEStructuralFeature("hostName"), value); //$NON-NLS-1$
	}

	public String getRootServicesUrl() {
		return (String) eGet(eClass().getEStructuralFeature("rootServicesUrl")); //$NON-NLS-1$
	}

	public void setRootServicesUrl(String value) {
		eSet(eClass().getEStructuralFeature("rootServicesUrl"), value); //$NON-NLS-1$
	}

	/**
	 * Unboxing throws NullPointerException if the local feature yields null instead of a Boolean.
	 */
	public boolean isLocal() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("local"))).booleanValue(); //$NON-NLS-1$
	}

	public void setLocal(boolean value) {
		eSet(eClass().getEStructuralFeature("local"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

}
