/*
 * Declares the fields a query over configurations can filter on. The nested ROOT constant is the
 * starting model for queries whose results are configurations.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.ConfigurationQueryModelImpl;

/**
 * The query model of configurations.
 */
public interface BaseConfigurationQueryModel extends BaseItemQueryModel {

	IStringField id();

	/**
	 * Returns the query model of the parent configuration, so that a condition can be placed on
	 * the parent's own fields.
	 */
	BaseConfigurationQueryModel parent();

	IBooleanField archived();

	public interface ConfigurationQueryModel extends BaseConfigurationQueryModel, IDynamicItemQueryModel {

		/**
		 * Has no parent and no feature name, which makes it the top of a query rather than a step
		 * along a reference.
		 */
		public static final ConfigurationQueryModel ROOT = new ConfigurationQueryModelImpl(null, null);
	}
}
