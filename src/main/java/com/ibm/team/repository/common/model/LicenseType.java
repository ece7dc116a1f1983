package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

import java.util.List;

/**
 * The model of an item: the count of a licence type's assignments and the purchases of its keys.
 */
public interface LicenseType extends SimpleItem, LicenseTypeHandle {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getLicenseType().getName(), RepositoryPackage.eNS_URI);

	String getId();

	void setId(String value);

	/**
	 * Plain int with no default, so a new type reads 0.
	 */
	int getUsed();

	void setUsed(int value);

	/**
	 * Contained LicensePurchases: adding one moves it out of any other type.
	 */
	List getPurchases();
}
