/*
 * Declares the queryable string fields of stored licence keys, on top of the item fields. ROOT
 * starts key queries.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LicenseKeyQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of stored licence keys.
 */
public interface BaseLicenseKeyQueryModel extends BaseItemQueryModel {

	IStringField id();

	IStringField type();

	public interface LicenseKeyQueryModel extends BaseLicenseKeyQueryModel, IDynamicItemQueryModel {

		/**
		 * A null parent and a null property name mark the top-level model.
		 */
		public static final LicenseKeyQueryModel ROOT = new LicenseKeyQueryModelImpl(null, null);
	}
}
