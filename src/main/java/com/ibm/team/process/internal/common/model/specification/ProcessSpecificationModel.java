package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.AbstractModel;

/**
 * A project area's process specification: its roles and its project configuration.
 */
public class ProcessSpecificationModel extends AbstractModel {

	public ProcessSpecificationModel(String xml) {
		super(xml);
	}

	protected String getConfigurationElementName() {
		return "project-configuration"; //$NON-NLS-1$
	}
}
