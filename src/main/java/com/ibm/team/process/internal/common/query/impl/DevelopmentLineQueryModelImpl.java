/*
 * Implements the development-line query model. String and boolean fields come from named lookups
 * on the base class, and the project-area reference becomes a nested ProjectAreaQueryModelImpl
 * whose parent is this model. The two constructors let subclasses reuse these accessors with their
 * own EClass.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseDevelopmentLineQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of development lines: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class DevelopmentLineQueryModelImpl extends AstItemQueryModel implements BaseDevelopmentLineQueryModel.DevelopmentLineQueryModel {

	public DevelopmentLineQueryModelImpl(AstQueryModel parent, String featureName) {
		// Fixes the item class to DevelopmentLine both for ROOT and for nested uses.
		this(parent, featureName, ProcessPackage.eINSTANCE.getDevelopmentLine());
	}

	protected DevelopmentLineQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}

	public IStringField id() {
		return stringField("id"); //$NON-NLS-1$
	}

	public IStringField name() {
		return stringField("name"); //$NON-NLS-1$
	}

	public IBooleanField archived() {
		return booleanField("archived"); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel.ProjectAreaQueryModel internalProjectArea() {
		// The new model gets this model as parent and the reference's name; the cast assumes child
		// returns a model of the type passed in.
		return (BaseProjectAreaQueryModel.ProjectAreaQueryModel) child(new ProjectAreaQueryModelImpl(this, "internalProjectArea")); //$NON-NLS-1$
	}
}
