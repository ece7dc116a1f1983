package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

import java.sql.Timestamp;

/**
 * The model of an item: a floating licence leased by this server to a user of a server.
 */
public interface FloatingLicenseLease extends SimpleItem, FloatingLicenseLeaseHandle {

	/**
	 * Resolved by class name and package namespace, so RepositoryPackage must be built before this
	 * interface is initialized.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getFloatingLicenseLease().getName(), RepositoryPackage.eNS_URI);

	String getServer();

	void setServer(String value);

	String getUserId();

	void setUserId(String value);

	String getOperationId();

	void setOperationId(String value);

	String getRepoRootId();

	void setRepoRootId(String value);

	String getApplication();

	void setApplication(String value);

	Timestamp getStartDate();

	void setStartDate(Timestamp value);

	Timestamp getExpirationDate();

	void setExpirationDate(Timestamp value);

	/**
	 * A handle reference, so the lease does not own its policy.
	 */
	FloatingLicensePolicyHandle getPolicy();

	void setPolicy(FloatingLicensePolicyHandle value);

	/**
	 * Contained in the lease: setting a checkout that belongs to another lease moves it here.
	 */
	ExternalLicenseCheckout getExternalCheckout();

	void setExternalCheckout(ExternalLicenseCheckout value);

	/** The policy of the lease as fetched with it; not stored. */
	FloatingLicensePolicy getCachedPolicy();

	void setCachedPolicy(FloatingLicensePolicy policy);
}
