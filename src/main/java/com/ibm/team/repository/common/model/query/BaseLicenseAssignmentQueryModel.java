/*
 * Declares how licence assignments are queried: through nested models of the assigned contributor
 * and of the licence type. ROOT starts assignment queries.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LicenseAssignmentQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * The query model of licence assignments.
 */
public interface BaseLicenseAssignmentQueryModel extends BaseItemQueryModel {

	/**
	 * Each returns the referenced item's full model, so its fields can be filtered on.
	 */
	BaseContributorQueryModel.ContributorQueryModel contributor();

	BaseLicenseTypeQueryModel.LicenseTypeQueryModel license();

	public interface LicenseAssignmentQueryModel extends BaseLicenseAssignmentQueryModel, IDynamicItemQueryModel {

		public static final LicenseAssignmentQueryModel ROOT = new LicenseAssignmentQueryModelImpl(null, null);
	}
}
