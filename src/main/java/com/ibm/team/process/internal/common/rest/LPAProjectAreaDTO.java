package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class LPAProjectAreaDTO extends ModelObjectImpl {

	/**
	 * Feature names url and name must match the supplied EClass exactly, since the lookup is by
	 * string.
	 */
	protected LPAProjectAreaDTO(EClass eClass) {
		super(eClass);
	}

	public String getUrl() {
		return (String) eGet(eClass().getEStructuralFeature("url")); //$NON-NLS-1$
	}

	public void setUrl(String value) {
		eSet(eClass().getEStructuralFeature("url"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

}
