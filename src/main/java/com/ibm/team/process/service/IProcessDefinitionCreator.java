package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

/**
 * Creates a predefined process definition; contributed to the extension point
 * com.ibm.team.process.service.processDefinitionCreators.
 */
public interface IProcessDefinitionCreator {

	/**
	 * The services a creator uses.
	 */
	public interface ICreationContext {

		/**
		 * Supplied by the caller of create, and a creator takes its services from here.
		 */
		IProcessServerService getProcessService();

		IContentService getContentService();
	}

	/**
	 * @return the definition made and saved, or null
	 */
	IProcessDefinition create(String owningApplicationKey, ICreationContext context) throws TeamRepositoryException;
}
