package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * A user of the repository.
 */
public interface IContributor extends IAuditable, IContributorHandle {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getContributor().getName(), RepositoryPackage.eNS_URI);

	/**
	 * The same names IExternalUser.isValidUser(Collection) checks: userId, name and emailAddress.
	 */
	String USERID_PROPERTY = "userId"; //$NON-NLS-1$
	String NAME_PROPERTY = "name"; //$NON-NLS-1$
	String EMAIL_ADDRESS_PROPERTY = "emailAddress"; //$NON-NLS-1$

	/**
	 * The id the user logs in with, unique among contributors.
	 */
	String getUserId();

	void setUserId(String userId);

	String getName();

	void setName(String name);

	String getEmailAddress();

	void setEmailAddress(String emailAddress);

	boolean isArchived();

	void setArchived(boolean archived);

	/**
	 * The contributor's details item, or null if it has none.
	 */
	IContributorDetailsHandle getDetails();

	void setDetails(IContributorDetailsHandle details);
}
