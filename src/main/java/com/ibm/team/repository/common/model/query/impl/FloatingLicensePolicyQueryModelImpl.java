/*
 * Implements the policy query model over the floating licence policy class. One class serves both
 * as ROOT and nested under a lease's "policy" property.
 */
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseFloatingLicensePolicyQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The floating licence policies' query model: as ROOT, the policies; nested, a lease's policy.
 */
public class FloatingLicensePolicyQueryModelImpl extends AstItemQueryModel implements BaseFloatingLicensePolicyQueryModel.FloatingLicensePolicyQueryModel {

	/**
	 * Which of the two roles applies depends only on the arguments: nulls for ROOT, the lease
	 * model and "policy" when nested.
	 */
	public FloatingLicensePolicyQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, RepositoryPackage.eINSTANCE.getFloatingLicensePolicy());
	}

	/**
	 * The string must be an attribute name of the policy class.
	 */
	public IStringField policyId() {
		return stringField("policyId"); //$NON-NLS-1$
	}
}
