/*
 * Reports licence use as two counts and a list of active leases, all kept in the EMF store and
 * reached by feature name.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * The licences in use: assigned and leased. Its values are the features of its class, by name.
 */
public class UsedLicenseInfoDTOImpl extends ModelObjectImpl implements UsedLicenseInfoDTO {

	public UsedLicenseInfoDTOImpl(EClass eClass) {
		super(eClass);
	}

	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	/**
	 * The unboxing throws if the feature holds null, and so does getCountedActiveLeases.
	 */
	public int getTotalUsedCount() {
		return ((Integer) get("totalUsedCount")).intValue(); //$NON-NLS-1$
	}

	public void setTotalUsedCount(int value) {
		set("totalUsedCount", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public int getCountedActiveLeases() {
		return ((Integer) get("countedActiveLeases")).intValue(); //$NON-NLS-1$
	}

	public void setCountedActiveLeases(int value) {
		set("countedActiveLeases", Integer.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * There is no setter, so callers change this list in place while the object is mutable; once
	 * it is immutable, each call returns a fresh unmodifiable snapshot.
	 */
	public List getActiveLeases() {
		return (List) get("activeLeases"); //$NON-NLS-1$
	}
}
