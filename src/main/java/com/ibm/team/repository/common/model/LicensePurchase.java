package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

/**
 * The count of licences bought with a key.
 */
public interface LicensePurchase extends EObject {

	/**
	 * Contained in a LicenseType's purchases list.
	 */
	String getId();

	void setId(String value);

	int getPurchased();

	/**
	 * Plain int with no default, so a new purchase reads 0.
	 */
	void setPurchased(int value);
}
