/*
 * Implements the process-definition query model as four named string-field lookups on the
 * ProcessDefinition EClass, with no nested models. ProjectAreaQueryModelImpl builds it as a child
 * under the processDefinition feature.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of process definitions: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class ProcessDefinitionQueryModelImpl extends AstItemQueryModel implements BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel {

	public ProcessDefinitionQueryModelImpl(AstQueryModel parent, String featureName) {
		// Binds ProcessDefinition for ROOT and for the nested case.
		this(parent, featureName, ProcessPackage.eINSTANCE.getProcessDefinition());
	}

	protected ProcessDefinitionQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}

	public IStringField name() {
		return stringField("name"); //$NON-NLS-1$
	}

	public IStringField processId() {
		// processId and uniqueProcessId are separate features, each queried under its own name.
		return stringField("processId"); //$NON-NLS-1$
	}

	public IStringField uniqueProcessId() {
		return stringField("uniqueProcessId"); //$NON-NLS-1$
	}

	public IStringField owningApplicationKey() {
		// Same name as the project-area field, but resolved against this model's class.
		return stringField("owningApplicationKey"); //$NON-NLS-1$
	}
}
