package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;

/**
 * Makes the models of specification and customization sources.
 */
public class ModelGenerator {

	public static ProcessSpecificationModel createProcessSpecificationModel(String xml) {
		return new ProcessSpecificationModel(xml);
	}

	public static TeamCustomizationModel createTeamCustomizationModel(String xml) {
		return new TeamCustomizationModel(xml);
	}
}
