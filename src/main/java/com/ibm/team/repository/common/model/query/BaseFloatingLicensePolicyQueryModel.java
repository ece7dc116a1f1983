/*
 * Declares the queryable fields of floating licence policies: the item fields plus one string
 * identifier. ROOT starts policy queries.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.FloatingLicensePolicyQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of floating licence policies.
 */
public interface BaseFloatingLicensePolicyQueryModel extends BaseItemQueryModel {

	IStringField policyId();

	public interface FloatingLicensePolicyQueryModel extends BaseFloatingLicensePolicyQueryModel, IDynamicItemQueryModel {

		/**
		 * A null parent and property name make this the top-level model, not a lease's nested
		 * policy.
		 */
		public static final FloatingLicensePolicyQueryModel ROOT = new FloatingLicensePolicyQueryModelImpl(null, null);
	}
}
