/*
 * Holds one state of a floating-licence lease: the server, user, operation, repository and
 * application it belongs to, its start and expiry, its policy handle and any external checkout.
 * The persisted values live in model features found by name through the private get and set
 * helpers. The resolved policy object is kept separately in a plain field outside those features.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalLicenseCheckout;
import com.ibm.team.repository.common.model.FloatingLicenseLease;
import com.ibm.team.repository.common.model.FloatingLicensePolicy;
import com.ibm.team.repository.common.model.FloatingLicensePolicyHandle;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a FloatingLicenseLease; its values are the features of its class, by name.
 */
public class FloatingLicenseLeaseImpl extends SimpleItemImpl implements FloatingLicenseLease {

	public FloatingLicenseLeaseImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Looks the feature up by name on this instance's class, so each accessor's string must match
	 * a feature name of the model.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getServer() {
		return (String) get("server"); //$NON-NLS-1$
	}

	public void setServer(String value) {
		set("server", value); //$NON-NLS-1$
	}

	public String getUserId() {
		return (String) get("userId"); //$NON-NLS-1$
	}

	public void setUserId(String value) {
		set("userId", value); //$NON-NLS-1$
	}

	public String getOperationId() {
		return (String) get("operationId"); //$NON-NLS-1$
	}

	public void setOperationId(String value) {
		set("operationId", value); //$NON-NLS-1$
	}

	public String getRepoRootId() {
		return (String) get("repoRootId"); //$NON-NLS-1$
	}

	public void setRepoRootId(String value) {
		set("repoRootId", value); //$NON-NLS-1$
	}

	public String getApplication() {
		return (String) get("application"); //$NON-NLS-1$
	}

	public void setApplication(String value) {
		set("application", value); //$NON-NLS-1$
	}

	public Timestamp getStartDate() {
		return (Timestamp) get("startDate"); //$NON-NLS-1$
	}

	public void setStartDate(Timestamp value) {
		set("startDate", value); //$NON-NLS-1$
	}

	public Timestamp getExpirationDate() {
		return (Timestamp) get("expirationDate"); //$NON-NLS-1$
	}

	public void setExpirationDate(Timestamp value) {
		set("expirationDate", value); //$NON-NLS-1$
	}

	/**
	 * Returns only a handle to the policy; the full policy object, when a caller has supplied it,
	 * is the cached one below.
	 */
	public FloatingLicensePolicyHandle getPolicy() {
		return (FloatingLicensePolicyHandle) get("policy"); //$NON-NLS-1$
	}

	public void setPolicy(FloatingLicensePolicyHandle value) {
		set("policy", value); //$NON-NLS-1$
	}

	public ExternalLicenseCheckout getExternalCheckout() {
		return (ExternalLicenseCheckout) get("externalCheckout"); //$NON-NLS-1$
	}

	public void setExternalCheckout(ExternalLicenseCheckout value) {
		set("externalCheckout", value); //$NON-NLS-1$
	}

	/**
	 * A plain Java field rather than a model feature, so EcoreUtil.copy, which copies only
	 * features, leaves a copy of this lease without it.
	 */
	private FloatingLicensePolicy cachedPolicy;

	/**
	 * Returns what setCachedPolicy last stored, or null if it was never set; the value is not
	 * derived from getPolicy.
	 */
	public FloatingLicensePolicy getCachedPolicy() {
		return cachedPolicy;
	}

	public void setCachedPolicy(FloatingLicensePolicy policy) {
		this.cachedPolicy = policy;
	}
}
