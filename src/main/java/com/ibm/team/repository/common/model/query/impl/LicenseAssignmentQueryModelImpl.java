/*
 * Implements the licence assignment model as two navigations: contributor() and license() each
 * make a nested model whose parent is this assignment and whose property name is the one the
 * assignment uses for that reference.
 */
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseAssignmentQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseTypeQueryModel;

/**
 * The licence assignments' query model.
 */
public class LicenseAssignmentQueryModelImpl extends AstItemQueryModel implements BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel {

	/**
	 * ROOT passes nulls; the nested models made below get this instance as their parent.
	 */
	public LicenseAssignmentQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, RepositoryPackage.eINSTANCE.getLicenseAssignment());
	}

	/**
	 * Nested under "contributor"; the result of child(...) is cast back to the contributor
	 * implementation.
	 */
	public BaseContributorQueryModel.ContributorQueryModel contributor() {
		return (ContributorQueryModelImpl) child(new ContributorQueryModelImpl(this, "contributor")); //$NON-NLS-1$
	}

	/**
	 * Nested under "license", although the interface method and the type model speak of licence
	 * types.
	 */
	public BaseLicenseTypeQueryModel.LicenseTypeQueryModel license() {
		return (LicenseTypeQueryModelImpl) child(new LicenseTypeQueryModelImpl(this, "license")); //$NON-NLS-1$
	}
}
