/*
 * Builds query fields over the configuration class, naming each field after its attribute in
 * VvcmodelPackage. Steps along references become child models.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;

/**
 * The configuration's query model: as ROOT, the configurations themselves; nested, the
 * configuration a property refers to.
 */
public class ConfigurationQueryModelImpl extends AstItemQueryModel implements BaseConfigurationQueryModel.ConfigurationQueryModel {

	public ConfigurationQueryModelImpl(AstQueryModel parent, String featureName) {
		// Ties the model to the package's configuration class, which is where the field names
		// below are resolved.
		super(parent, featureName, VvcmodelPackage.eINSTANCE.getConfiguration());
	}

	public IStringField id() {
		// The string must equal the attribute name given in VvcmodelPackage.
		return stringField("id"); //$NON-NLS-1$
	}

	public BaseConfigurationQueryModel parent() {
		// Each call makes a new nested model under the feature "parent" and passes it through
		// child(). Calls can be chained to reach grandparents.
		return (BaseConfigurationQueryModel) child(new ConfigurationQueryModelImpl(this, "parent")); //$NON-NLS-1$
	}

	public IBooleanField archived() {
		return booleanField("archived"); //$NON-NLS-1$
	}
}
