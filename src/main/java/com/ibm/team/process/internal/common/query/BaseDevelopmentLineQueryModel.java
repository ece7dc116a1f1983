/*
 * Declares what a development-line query can test: its id, name and archived flag, and the owning
 * project area as a nested ProjectAreaQueryModel, so conditions can follow that reference into
 * project-area fields.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.DevelopmentLineQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of development lines.
 */
public interface BaseDevelopmentLineQueryModel extends BaseItemQueryModel {

	IStringField id();

	IStringField name();

	IBooleanField archived();

	BaseProjectAreaQueryModel.ProjectAreaQueryModel internalProjectArea();

	public interface DevelopmentLineQueryModel extends BaseDevelopmentLineQueryModel, IDynamicItemQueryModel {

		/**
		 * Top-level instance with no parent and no feature name.
		 */
		public static final DevelopmentLineQueryModel ROOT = new DevelopmentLineQueryModelImpl(null, null);
	}
}
