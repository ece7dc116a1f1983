package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IContributorHandle;

/**
 * The model of an item: a licence type assigned to a contributor.
 */
public interface LicenseAssignment extends SimpleItem, LicenseAssignmentHandle {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getLicenseAssignment().getName(), RepositoryPackage.eNS_URI);

	/**
	 * A handle reference, so the assignment does not own the contributor.
	 */
	IContributorHandle getContributor();

	void setContributor(IContributorHandle value);

	/**
	 * A handle reference to the licence type this assignment counts against.
	 */
	LicenseTypeHandle getLicense();

	void setLicense(LicenseTypeHandle value);
}
