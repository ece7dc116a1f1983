/*
 * EMF data object for one leased floating licence. RepositoryPackage declares its five string
 * attributes, contributorUUID with the UUID data type, endDate with the Timestamp data type and
 * counted as a boolean, all single-valued and stored.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EObject;

/**
 * A floating licence leased to a contributor, as the licence service lists it.
 */
public interface LicenseLeaseDTO extends EObject {

	String getId();

	void setId(String id);

	String getLicenseId();

	void setLicenseId(String licenseId);

	String getLicenseName();

	void setLicenseName(String licenseName);

	String getUserId();

	void setUserId(String userId);

	String getUserName();

	void setUserName(String userName);

	UUID getContributorUUID();

	void setContributorUUID(UUID contributorUUID);

	Timestamp getEndDate();

	void setEndDate(Timestamp endDate);

	boolean isCounted();

	void setCounted(boolean counted);
}
