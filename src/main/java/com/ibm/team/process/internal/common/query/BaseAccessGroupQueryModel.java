/*
 * Declares the queryable properties of access groups: two string fields and two boolean flags.
 * AccessGroupQueryModel adds the dynamic-model contract and a ROOT instance from which queries
 * over access groups start.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.AccessGroupQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of access groups.
 */
public interface BaseAccessGroupQueryModel extends BaseItemQueryModel {

	IStringField name();

	IStringField owningApplicationKey();

	IBooleanField archived();

	IBooleanField privateGroup();

	public interface AccessGroupQueryModel extends BaseAccessGroupQueryModel, IDynamicItemQueryModel {

		/**
		 * Built with no parent and no feature name.
		 */
		public static final AccessGroupQueryModel ROOT = new AccessGroupQueryModelImpl(null, null);
	}
}
