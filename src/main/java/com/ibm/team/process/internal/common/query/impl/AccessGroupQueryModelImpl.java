/*
 * Implements the access-group query model on AstItemQueryModel. The constructor binds it to the
 * AccessGroup EClass from ProcessPackage, and each accessor turns a fixed feature name into a
 * typed query field. It has only the public constructor, so a subclass cannot supply another
 * EClass as the other implementations here allow.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseAccessGroupQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of access groups: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class AccessGroupQueryModelImpl extends AstItemQueryModel implements BaseAccessGroupQueryModel.AccessGroupQueryModel {

	public AccessGroupQueryModelImpl(AstQueryModel parent, String featureName) {
		// Parent and feature name are null for ROOT.
		super(parent, featureName, ProcessPackage.eINSTANCE.getAccessGroup());
	}

	public IStringField name() {
		return stringField("name"); //$NON-NLS-1$
	}

	public IStringField owningApplicationKey() {
		return stringField("owningApplicationKey"); //$NON-NLS-1$
	}

	public IBooleanField archived() {
		return booleanField("archived"); //$NON-NLS-1$
	}

	public IBooleanField privateGroup() {
		return booleanField("privateGroup"); //$NON-NLS-1$
	}
}
