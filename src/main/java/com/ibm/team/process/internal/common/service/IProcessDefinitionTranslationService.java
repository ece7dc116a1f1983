package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Reads the translations of process definitions from their template_&lt;locale&gt;.messages
 * attachments.
 */
public interface IProcessDefinitionTranslationService {

	/**
	 * @return for each definition, in the same order, the definition and its translations
	 */
	ProcessDefinitionTranslation[] fetchWithTranslations(IProcessDefinitionHandle[] processDefinitions) throws TeamRepositoryException;
}
