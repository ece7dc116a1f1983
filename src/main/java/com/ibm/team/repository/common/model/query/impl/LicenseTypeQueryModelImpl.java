package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseLicenseTypeQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The licence types' query model: as ROOT, the types; nested, the type a property refers to.
 */
public class LicenseTypeQueryModelImpl extends AstItemQueryModel implements BaseLicenseTypeQueryModel.LicenseTypeQueryModel {

	/**
	 * Parent and featureName are null for ROOT; nested, they name the property that refers to the
	 * type.
	 */
	public LicenseTypeQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, RepositoryPackage.eINSTANCE.getLicenseType());
	}

	public IStringField id() {
		return stringField("id"); //$NON-NLS-1$
	}
}
