/*
 * Extends the process-area query model with fields only project areas carry: owning application
 * key, the process definition, the process provider as another project-area model, a boolean flag,
 * and an extension map of boolean values.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.ProjectAreaQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IExtensionMap;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of project areas.
 */
public interface BaseProjectAreaQueryModel extends BaseProcessAreaQueryModel {

	IStringField owningApplicationKey();

	BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefinition();

	/**
	 * Returns the same model type, so references can be chained from a project area to its
	 * provider and onward.
	 */
	BaseProjectAreaQueryModel.ProjectAreaQueryModel internalProcessProvider();

	IBooleanField internalIsProcessProvider();

	IExtensionMap booleanExtensions();

	public interface ProjectAreaQueryModel extends BaseProjectAreaQueryModel, IDynamicItemQueryModel {

		public static final ProjectAreaQueryModel ROOT = new ProjectAreaQueryModelImpl(null, null);
	}
}
