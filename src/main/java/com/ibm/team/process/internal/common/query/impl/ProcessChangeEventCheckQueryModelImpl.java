/*
 * Implements the change-event-check query model with one date-time field, looked up by name on the
 * ProcessChangeEventCheck EClass. As in the other implementations, a protected constructor takes
 * any EClass, for subclasses.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProcessChangeEventCheckQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of process change event checks: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class ProcessChangeEventCheckQueryModelImpl extends AstItemQueryModel implements BaseProcessChangeEventCheckQueryModel.ProcessChangeEventCheckQueryModel {

	public ProcessChangeEventCheckQueryModelImpl(AstQueryModel parent, String featureName) {
		this(parent, featureName, ProcessPackage.eINSTANCE.getProcessChangeEventCheck());
	}

	protected ProcessChangeEventCheckQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}

	public IDateTimeField nextCheckTime() {
		// The field name must stay in step with the feature it queries; a mismatch is not caught
		// at compile time.
		return dateTimeField("nextCheckTime"); //$NON-NLS-1$
	}
}
