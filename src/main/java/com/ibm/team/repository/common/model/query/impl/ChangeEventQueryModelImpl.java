/*
 * Maps the change event query methods onto properties of the change event model class by name.
 * Each method returns a typed field that is looked up from the string passed to the base class.
 */
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The change events' query model.
 */
public class ChangeEventQueryModelImpl extends AstItemQueryModel implements BaseChangeEventQueryModel.ChangeEventQueryModel {

	/**
	 * A null parent makes a top-level model; otherwise it is nested under the parent's named
	 * property.
	 */
	public ChangeEventQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, RepositoryPackage.eINSTANCE.getChangeEvent());
	}

	/**
	 * The method name differs from the property it reads: it returns the model's "category"
	 * property.
	 */
	public IStringField eventCategory() {
		return stringField("category"); //$NON-NLS-1$
	}

	/**
	 * The property names given here must match the attribute names of the change event class.
	 */
	public IDateTimeField eventTime() {
		return dateTimeField("eventTime"); //$NON-NLS-1$
	}

	public IDateTimeField modified() {
		return dateTimeField("modified"); //$NON-NLS-1$
	}
}
