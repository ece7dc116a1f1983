/*
 * Holds a contributor for transfer as a dynamic EMF object. Each property is read or written by
 * feature name through eGet and eSet on the EClass given to the protected constructor. Two lists,
 * process areas and process roles, have getters only.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ContributorDTO extends ModelObjectImpl {

	protected ContributorDTO(EClass eClass) {
		super(eClass);
	}

	public String getItemId() {
		return (String) eGet(eClass().getEStructuralFeature("itemId")); //$NON-NLS-1$
	}

	public void setItemId(String value) {
		eSet(eClass().getEStructuralFeature("itemId"), value); //$NON-NLS-1$
	}

	public String getUserId() {
		return (String) eGet(eClass().getEStructuralFeature("userId")); //$NON-NLS-1$
	}

	public void setUserId(String value) {
		eSet(eClass().getEStructuralFeature("userId"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public String getEmailAddress() {
		return (String) eGet(eClass().getEStructuralFeature("emailAddress")); //$NON-NLS-1$
	}

	public void setEmailAddress(String value) {
		eSet(eClass().getEStructuralFeature("emailAddress"), value); //$NON-NLS-1$
	}

	public boolean isArchived() {
		// Casts and unboxes directly, so the archived feature must hold a Boolean; unlike
		// AccessGroupDTO.isArchived, a null value throws NullPointerException instead of reading
		// as false.
		return ((Boolean) eGet(eClass().getEStructuralFeature("archived"))).booleanValue(); //$NON-NLS-1$
	}

	public void setArchived(boolean value) {
		eSet(eClass().getEStructuralFeature("archived"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public List getProcessAreas() {
		// Raw List, so callers cast the elements themselves.
		return (List) eGet(eClass().getEStructuralFeature("processAreas")); //$NON-NLS-1$
	}

	public List getProcessRoles() {
		return (List) eGet(eClass().getEStructuralFeature("processRoles")); //$NON-NLS-1$
	}

}
