/*
 * Carries one leased floating licence: the lease and licence ids, the licence and user names, the
 * contributor's UUID, an end date and whether the lease is counted. The values live in model
 * features looked up by name through the private get and set helpers, so the class holds no fields
 * and each accessor's string must match a feature of its class.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;

/**
 * A leased floating licence; its values are the features of its class, by name.
 */
public class LicenseLeaseDTOImpl extends ModelObjectImpl implements LicenseLeaseDTO {

	public LicenseLeaseDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Looks the feature up by name on each call; a name missing from the class yields a null
	 * feature.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getId() {
		return (String) get("id"); //$NON-NLS-1$
	}

	public void setId(String id) {
		set("id", id); //$NON-NLS-1$
	}

	public String getLicenseId() {
		return (String) get("licenseId"); //$NON-NLS-1$
	}

	public void setLicenseId(String licenseId) {
		set("licenseId", licenseId); //$NON-NLS-1$
	}

	public String getLicenseName() {
		return (String) get("licenseName"); //$NON-NLS-1$
	}

	public void setLicenseName(String licenseName) {
		set("licenseName", licenseName); //$NON-NLS-1$
	}

	public String getUserId() {
		return (String) get("userId"); //$NON-NLS-1$
	}

	public void setUserId(String userId) {
		set("userId", userId); //$NON-NLS-1$
	}

	public String getUserName() {
		return (String) get("userName"); //$NON-NLS-1$
	}

	public void setUserName(String userName) {
		set("userName", userName); //$NON-NLS-1$
	}

	public UUID getContributorUUID() {
		return (UUID) get("contributorUUID"); //$NON-NLS-1$
	}

	public void setContributorUUID(UUID contributorUUID) {
		set("contributorUUID", contributorUUID); //$NON-NLS-1$
	}

	public Timestamp getEndDate() {
		return (Timestamp) get("endDate"); //$NON-NLS-1$
	}

	public void setEndDate(Timestamp endDate) {
		set("endDate", endDate); //$NON-NLS-1$
	}

	/**
	 * Unboxing throws if the feature holds null, so this read relies on the feature having a
	 * value.
	 */
	public boolean isCounted() {
		return ((Boolean) get("counted")).booleanValue(); //$NON-NLS-1$
	}

	public void setCounted(boolean counted) {
		set("counted", Boolean.valueOf(counted)); //$NON-NLS-1$
	}
}
