package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class PagedMembersDTO extends ModelObjectImpl {

	protected PagedMembersDTO(EClass eClass) {
		super(eClass);
	}

	public String getResultToken() {
		return (String) eGet(eClass().getEStructuralFeature("resultToken")); //$NON-NLS-1$
	}

	public void setResultToken(String value) {
		eSet(eClass().getEStructuralFeature("resultToken"), value); //$NON-NLS-1$
	}

	/**
	 * The cast requires the members feature to hold a ResultSetDTO; any other type throws
	 * ClassCastException.
	 */
	public ResultSetDTO getMembers() {
		return (ResultSetDTO) eGet(eClass().getEStructuralFeature("members")); //$NON-NLS-1$
	}

	public void setMembers(ResultSetDTO value) {
		eSet(eClass().getEStructuralFeature("members"), value); //$NON-NLS-1$
	}

}
