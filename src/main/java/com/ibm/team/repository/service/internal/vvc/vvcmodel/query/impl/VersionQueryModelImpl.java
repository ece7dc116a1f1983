/*
 * Builds query fields over the version class, naming each field after the matching feature in
 * VvcmodelPackage. The configuration reference leads to a child configuration model.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;

/**
 * The version's query model: as ROOT, the versions themselves; nested, the version a property
 * refers to.
 */
public class VersionQueryModelImpl extends AstItemQueryModel implements BaseVersionQueryModel.VersionQueryModel {

	public VersionQueryModelImpl(AstQueryModel parent, String featureName) {
		// Ties the model to the package's version class, so each name below must match a version
		// feature.
		super(parent, featureName, VvcmodelPackage.eINSTANCE.getVersion());
	}

	public BaseConfigurationQueryModel configuration() {
		// Nests a configuration model under the feature "configuration", which allows filtering
		// versions by their configuration's fields.
		return (BaseConfigurationQueryModel) child(new ConfigurationQueryModelImpl(this, "configuration")); //$NON-NLS-1$
	}

	public IStringField concept() {
		// The string fields match the concept, version and storage attributes declared as ESTRING.
		return stringField("concept"); //$NON-NLS-1$
	}

	public IStringField version() {
		return stringField("version"); //$NON-NLS-1$
	}

	public IStringField storage() {
		return stringField("storage"); //$NON-NLS-1$
	}

	public IBooleanField current() {
		// The flags match the three EBOOLEAN attributes of the version class.
		return booleanField("current"); //$NON-NLS-1$
	}

	public IBooleanField deleted() {
		return booleanField("deleted"); //$NON-NLS-1$
	}

	public IBooleanField unreferenced() {
		return booleanField("unreferenced"); //$NON-NLS-1$
	}

	public IDateTimeField creationTime() {
		// A date-time field, because creationTime is declared as EDATE.
		return dateTimeField("creationTime"); //$NON-NLS-1$
	}
}
