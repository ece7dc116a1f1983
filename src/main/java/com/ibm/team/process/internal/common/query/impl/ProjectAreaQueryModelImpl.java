/*
 * Implements project-area queries by extending ProcessAreaQueryModelImpl with the ProjectArea
 * EClass, so inherited accessors resolve against project areas and the additions here cover
 * definition, provider and extension data. Child models are built with this model as parent, which
 * lets a query walk from a project area into its process definition, or into the project area
 * acting as its process provider.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstExtensionMap;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IExtensionMap;
import com.ibm.team.repository.common.query.ast.IStringField;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of project areas: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class ProjectAreaQueryModelImpl extends ProcessAreaQueryModelImpl implements BaseProjectAreaQueryModel.ProjectAreaQueryModel {

	public ProjectAreaQueryModelImpl(AstQueryModel parent, String featureName) {
		this(parent, featureName, ProcessPackage.eINSTANCE.getProjectArea());
	}

	protected ProjectAreaQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}

	public IStringField owningApplicationKey() {
		return stringField("owningApplicationKey"); //$NON-NLS-1$
	}

	public BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefinition() {
		return (BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel) child(new ProcessDefinitionQueryModelImpl(this, "processDefinition")); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel.ProjectAreaQueryModel internalProcessProvider() {
		// Recursive: the provider model offers the same accessors, so provider chains can be
		// followed.
		return (BaseProjectAreaQueryModel.ProjectAreaQueryModel) child(new ProjectAreaQueryModelImpl(this, "internalProcessProvider")); //$NON-NLS-1$
	}

	public IBooleanField internalIsProcessProvider() {
		return booleanField("internalIsProcessProvider"); //$NON-NLS-1$
	}

	public IExtensionMap booleanExtensions() {
		// AstExtensionMap gets the StringToBooleanMap EClass alongside the feature name, unlike
		// the item children above.
		return (IExtensionMap) child(new AstExtensionMap(this, "booleanExtensions", ProcessPackage.eINSTANCE.getStringToBooleanMap())); //$NON-NLS-1$
	}
}
