package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * Reads a team area's customization: its team configuration with its development lines,
 * iteration types and iterations.
 */
public class TeamAreaConfigurationReader extends AbstractConfigurationReader {

	private final String fTeamAreaItemId;

	public TeamAreaConfigurationReader(IProcessExtensionData extensionData, IServiceContext serviceContext, String teamAreaItemId) {
		super(extensionData, serviceContext);
		fTeamAreaItemId = teamAreaItemId;
	}

	/**
	 * @param processAreaItemId ignored: the reader reads the team area it was made for
	 */
	protected AbstractModel getModel(String processAreaItemId) throws TeamRepositoryException {
		// The id passed to getModel is ignored. The constructor's team area decides what is read,
		// and it reads the team settings, not the compiled project specification.
		String xml = getProcessData(ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fTeamAreaItemId), null), "com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
		// Missing or empty settings give null, which callers treat as no configuration.
		return xml != null && xml.length() > 0 ? ModelGenerator.createTeamCustomizationModel(xml) : null;
	}

	protected int[] getScopes() {
		// There is no PROJECT scope, because a team area's customization holds nothing above the
		// team level.
		return new int[] { Context.TEAM, Context.DEVELOPMENT_LINE, Context.ITERATION_TYPE, Context.ITERATION };
	}
}
