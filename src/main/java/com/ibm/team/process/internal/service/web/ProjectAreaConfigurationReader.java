/*
 * Builds the model of a project area's compiled process specification and names the scopes it
 * covers. The area's item id string is parsed as a UUID and turned into a project area handle, and
 * the compiled XML is read from that area's process data. A null id, absent XML or empty XML
 * yields null, not a model.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * Reads a project area's process specification: its project configuration and the team
 * configuration with its development lines, iteration types and iterations.
 */
public class ProjectAreaConfigurationReader extends AbstractConfigurationReader {

	public ProjectAreaConfigurationReader(IProcessExtensionData extensionData, IServiceContext serviceContext) {
		super(extensionData, serviceContext);
	}

	protected AbstractModel getModel(String processAreaItemId) throws TeamRepositoryException {
		// A null id returns null at once, so no handle or UUID parse is tried.
		if (processAreaItemId == null) {
			return null;
		}
		String xml = getProcessData(IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaItemId), null), "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		// An empty string counts the same as absent XML, so the model generator is given only
		// non-empty text.
		return xml != null && xml.length() > 0 ? ModelGenerator.createProcessSpecificationModel(xml) : null;
	}

	protected int[] getScopes() {
		// The project scope comes first, then the team scope and its development line, iteration
		// type and iteration scopes; the team area reader lists the same scopes without PROJECT.
		return new int[] { Context.PROJECT, Context.TEAM, Context.DEVELOPMENT_LINE, Context.ITERATION_TYPE, Context.ITERATION };
	}
}
