package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

/**
 * The model of an item: the leases a floating licence served by this server has out.
 */
public interface FloatingLicensePolicy extends SimpleItem, FloatingLicensePolicyHandle {

	/**
	 * Resolved through the registry by class name and namespace, once RepositoryPackage is built.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getFloatingLicensePolicy().getName(), RepositoryPackage.eNS_URI);

	String getPolicyId();

	void setPolicyId(String value);

	/**
	 * A long in the model, unlike the int counts of the licence DTOs.
	 */
	long getActiveLeases();

	void setActiveLeases(long value);
}
