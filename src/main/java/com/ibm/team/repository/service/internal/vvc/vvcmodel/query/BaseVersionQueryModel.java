/*
 * Declares the fields a query over versions can filter on, and the step from a version to its
 * configuration. The nested ROOT constant starts queries whose results are versions.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.VersionQueryModelImpl;

/**
 * The query model of versions.
 */
public interface BaseVersionQueryModel extends BaseItemQueryModel {

	/**
	 * Returns the query model of the version's configuration, so that its id or archived flag can
	 * take part in a version query.
	 */
	BaseConfigurationQueryModel configuration();

	IStringField concept();

	IStringField version();

	IStringField storage();

	IBooleanField current();

	IBooleanField deleted();

	IBooleanField unreferenced();

	IDateTimeField creationTime();

	public interface VersionQueryModel extends BaseVersionQueryModel, IDynamicItemQueryModel {

		/**
		 * Has no parent and no feature name, so it queries versions directly.
		 */
		public static final VersionQueryModel ROOT = new VersionQueryModelImpl(null, null);
	}
}
