package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * Ties the identities a user is known by to one record.
 */
public interface IContributorRecord extends IAuditable, IContributorRecordHandle {

	/**
	 * Looked up by the model's class name; null if the package has no such class.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getContributorRecord().getName(), RepositoryPackage.eNS_URI);

	/**
	 * The {@link IContributorIdentity identities} the user is known by.
	 */
	java.util.List getIdentities();
}
