/*
 * Declares the properties shared by project and team areas: name, the archived flag, two
 * many-valued contributor models, and the owning project area. BaseProjectAreaQueryModel and
 * BaseTeamAreaQueryModel extend it, so every field here can also be queried on those.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.ProcessAreaQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of project areas and team areas.
 */
public interface BaseProcessAreaQueryModel extends BaseItemQueryModel {

	IStringField name();

	IBooleanField archived();

	/**
	 * Both contributor properties use the many-valued contributor model.
	 */
	BaseContributorQueryModel.ManyContributorQueryModel contributors();

	BaseContributorQueryModel.ManyContributorQueryModel internalAdmins();

	BaseProjectAreaQueryModel.ProjectAreaQueryModel projectArea();

	public interface ProcessAreaQueryModel extends BaseProcessAreaQueryModel, IDynamicItemQueryModel {

		public static final ProcessAreaQueryModel ROOT = new ProcessAreaQueryModelImpl(null, null);
	}
}
