/*
 * Implements the lease query model. Scalar methods resolve typed fields by property name. policy()
 * makes a nested policy model whose parent is this lease, so filters on the policy are evaluated
 * through the lease's "policy" property.
 */
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseFloatingLicenseLeaseQueryModel;
import com.ibm.team.repository.common.model.query.BaseFloatingLicensePolicyQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The floating licence leases' query model.
 */
public class FloatingLicenseLeaseQueryModelImpl extends AstItemQueryModel implements BaseFloatingLicenseLeaseQueryModel.FloatingLicenseLeaseQueryModel {

	/**
	 * Called with nulls for ROOT; a non-null parent and property name make this a nested model.
	 */
	public FloatingLicenseLeaseQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, RepositoryPackage.eINSTANCE.getFloatingLicenseLease());
	}

	/**
	 * The new model gets this lease as parent and "policy" as its property; the result of
	 * child(...) is cast back to the policy implementation.
	 */
	public BaseFloatingLicensePolicyQueryModel.FloatingLicensePolicyQueryModel policy() {
		return (FloatingLicensePolicyQueryModelImpl) child(new FloatingLicensePolicyQueryModelImpl(this, "policy")); //$NON-NLS-1$
	}

	public IDateTimeField expirationDate() {
		return dateTimeField("expirationDate"); //$NON-NLS-1$
	}

	/**
	 * String fields resolved by name, so these names must match attributes of the lease class.
	 */
	public IStringField repoRootId() {
		return stringField("repoRootId"); //$NON-NLS-1$
	}

	public IStringField userId() {
		return stringField("userId"); //$NON-NLS-1$
	}
}
