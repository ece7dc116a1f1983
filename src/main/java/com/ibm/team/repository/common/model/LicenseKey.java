package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IContent;

/**
 * The model of an item: a stored licence key: its id, the kind of key, and the key jar as content.
 */
public interface LicenseKey extends SimpleItem, LicenseKeyHandle {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getLicenseKey().getName(), RepositoryPackage.eNS_URI);

	String getId();

	void setId(String value);

	String getType();

	void setType(String value);

	/**
	 * The key jar's Content is contained in the key, so setting it on another key moves it.
	 */
	IContent getContent();

	void setContent(IContent value);
}
