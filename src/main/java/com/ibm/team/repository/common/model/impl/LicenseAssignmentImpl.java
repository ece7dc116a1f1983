/*
 * Holds one state of a licence assignment, pairing a contributor handle with a licence type
 * handle. Both are model features found by name on each access, so the class keeps no fields of
 * its own.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseAssignment;
import com.ibm.team.repository.common.model.LicenseTypeHandle;
import com.ibm.team.repository.common.IContributorHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a LicenseAssignment; its values are the features of its class, by name.
 */
public class LicenseAssignmentImpl extends SimpleItemImpl implements LicenseAssignment {

	public LicenseAssignmentImpl(EClass eClass) {
		super(eClass);
	}

	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	/**
	 * Returns only the contributor handle; nothing here resolves it to a full contributor.
	 */
	public IContributorHandle getContributor() {
		return (IContributorHandle) get("contributor"); //$NON-NLS-1$
	}

	public void setContributor(IContributorHandle value) {
		set("contributor", value); //$NON-NLS-1$
	}

	public LicenseTypeHandle getLicense() {
		return (LicenseTypeHandle) get("license"); //$NON-NLS-1$
	}

	public void setLicense(LicenseTypeHandle value) {
		set("license", value); //$NON-NLS-1$
	}
}
