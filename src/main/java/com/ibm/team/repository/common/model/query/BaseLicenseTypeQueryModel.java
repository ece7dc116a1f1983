/*
 * Declares the one string field that licence types add to the item fields. ROOT starts queries
 * over the types.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LicenseTypeQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of the licence types' assignment counts.
 */
public interface BaseLicenseTypeQueryModel extends BaseItemQueryModel {

	IStringField id();

	public interface LicenseTypeQueryModel extends BaseLicenseTypeQueryModel, IDynamicItemQueryModel {

		/**
		 * Top-level because it has no parent; a nested instance comes from an assignment's
		 * license().
		 */
		public static final LicenseTypeQueryModel ROOT = new LicenseTypeQueryModelImpl(null, null);
	}
}
