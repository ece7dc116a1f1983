/*
 * Declares what can be queried on floating licence leases: the lease's policy as a nested policy
 * model, its expiration date and two string fields. ROOT is the model that lease queries start
 * from.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.FloatingLicenseLeaseQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of floating licence leases.
 */
public interface BaseFloatingLicenseLeaseQueryModel extends BaseItemQueryModel {

	/**
	 * Returns a full policy model, so filters can reach into the lease's policy's own fields.
	 */
	BaseFloatingLicensePolicyQueryModel.FloatingLicensePolicyQueryModel policy();

	IDateTimeField expirationDate();

	IStringField repoRootId();

	IStringField userId();

	public interface FloatingLicenseLeaseQueryModel extends BaseFloatingLicenseLeaseQueryModel, IDynamicItemQueryModel {

		/**
		 * Built with no parent and no property name, which makes it a top-level model.
		 */
		public static final FloatingLicenseLeaseQueryModel ROOT = new FloatingLicenseLeaseQueryModelImpl(null, null);
	}
}
