/*
 * Implements the licence key model: two string fields resolved by name against the licence key
 * class, with no nested models.
 */
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseLicenseKeyQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The stored licence keys' query model.
 */
public class LicenseKeyQueryModelImpl extends AstItemQueryModel implements BaseLicenseKeyQueryModel.LicenseKeyQueryModel {

	/**
	 * ROOT passes null for both parent and property name.
	 */
	public LicenseKeyQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, RepositoryPackage.eINSTANCE.getLicenseKey());
	}

	/**
	 * Both names must be attributes of the licence key class.
	 */
	public IStringField id() {
		return stringField("id"); //$NON-NLS-1$
	}

	public IStringField type() {
		return stringField("type"); //$NON-NLS-1$
	}
}
