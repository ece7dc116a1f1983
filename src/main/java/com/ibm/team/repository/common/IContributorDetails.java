package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * What a contributor shows of itself beside its name: its photo.
 */
public interface IContributorDetails extends IAuditable, IContributorDetailsHandle {

	/**
	 * Null if the model package has no ContributorDetails class, as the registry lookup returns
	 * null then.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getContributorDetails().getName(), RepositoryPackage.eNS_URI);

	/**
	 * The photo, or null for none.
	 */
	IContent getPhoto();

	/**
	 * Null leaves the details without a photo.
	 */
	void setPhoto(IContent photo);
}
