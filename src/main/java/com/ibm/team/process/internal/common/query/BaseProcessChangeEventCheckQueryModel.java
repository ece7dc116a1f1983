/*
 * Declares a single queryable property of process change event checks, the next check time as a
 * date-time field, plus the ROOT instance where queries over these checks start.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.ProcessChangeEventCheckQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * The query model of process change event checks.
 */
public interface BaseProcessChangeEventCheckQueryModel extends BaseItemQueryModel {

	IDateTimeField nextCheckTime();

	public interface ProcessChangeEventCheckQueryModel extends BaseProcessChangeEventCheckQueryModel, IDynamicItemQueryModel {

		/**
		 * No parent and no feature name.
		 */
		public static final ProcessChangeEventCheckQueryModel ROOT = new ProcessChangeEventCheckQueryModelImpl(null, null);
	}
}
