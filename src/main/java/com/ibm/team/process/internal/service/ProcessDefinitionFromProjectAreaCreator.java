/*
 * Builds a new process definition from an existing project area. The area is fetched in full. The
 * definition takes the given name and process id, the summary as its label and the area's owning
 * application key. Each content value of the area's process data is passed through copyContent
 * under the same key. The definition is saved through the process service, and the save response
 * is returned.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Iterator;
import java.util.Map;

/**
 * Makes a process definition of a project area's process: a copy of its process data under a new
 * process id and name.
 */
public class ProcessDefinitionFromProjectAreaCreator {

	public static IItemsResponse createFrom(IProjectAreaHandle projectAreaHandle, String name, String processId, String summary, IRepositoryItemService itemService,
			IContentService contentService, ProcessService processService) throws TeamRepositoryException {
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		IProcessDefinition definition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
		definition.setName(name);
		definition.setProcessId(processId);
		definition.setLabel(summary);
		definition.setOwningApplicationKey(projectArea.getOwningApplicationKey());
		Map data = definition.getProcessData();
		for (Iterator iterator = projectArea.getProcessData().entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// Values that are not content are not carried over to the definition.
			if (entry.getValue() instanceof IContent) {
				data.put(entry.getKey(), ProcessItemSaveUtil.copyContent((IContent) entry.getValue(), contentService, null));
			}
		}
		return processService.saveProcessItem(definition);
	}
}
