package com.ibm.team.repository.common.model;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * The licences in use: assigned and leased.
 */
public interface UsedLicenseInfoDTO extends EObject {

	int getTotalUsedCount();

	void setTotalUsedCount(int value);

	int getCountedActiveLeases();

	void setCountedActiveLeases(int value);

	/**
	 * Raw List with no setter, so callers must cast its elements themselves.
	 */
	List getActiveLeases();
}
