/*
 * Implements the iteration query model: three named fields, a nested development-line model, and
 * the iteration type as an ItemReferenceQueryModelImpl. Nested models take this model as parent
 * and the property name as feature name.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseDevelopmentLineQueryModel;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of iterations: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class IterationQueryModelImpl extends AstItemQueryModel implements BaseIterationQueryModel.IterationQueryModel {

	public IterationQueryModelImpl(AstQueryModel parent, String featureName) {
		// The public form binds the Iteration EClass; the protected one lets a subclass pass
		// another.
		this(parent, featureName, ProcessPackage.eINSTANCE.getIteration());
	}

	protected IterationQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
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

	public BaseDevelopmentLineQueryModel.DevelopmentLineQueryModel internalDevelopmentLine() {
		return (BaseDevelopmentLineQueryModel.DevelopmentLineQueryModel) child(new DevelopmentLineQueryModelImpl(this, "internalDevelopmentLine")); //$NON-NLS-1$
	}

	public BaseItemQueryModel iterationType() {
		// ItemReferenceQueryModelImpl reads its item class from this model's iterationType
		// feature, so that name must denote an EReference of this model's class.
		return (BaseItemQueryModel) child(new ItemReferenceQueryModelImpl(this, "iterationType")); //$NON-NLS-1$
	}
}
