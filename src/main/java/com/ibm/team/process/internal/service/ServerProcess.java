/*
 * Decides whether the current contributor may run an advisable operation and supplies roles and
 * configuration data, all from one specification model. The model is read from the project area's
 * process data on first use and kept in fModel; fModelRead means a missing specification is looked
 * up only once, with the null result reused after that. When the model is null, every permission
 * check is skipped. validateSource checks separately that a configuration's primary area is this
 * project area or one of its team areas.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * The process of a project area: the roles, permissions per operation and configuration data of
 * its specification (its compiled specification content, read through the model cache). An area
 * without a specification permits every operation.
 */
public class ServerProcess implements IServerProcess {

	public static final String PERMISSION_DENIED_ID = "com.ibm.team.process.internal.permissionDenied"; //$NON-NLS-1$
	/**
	 * Keys are tried in this order and the first one that has content wins, so the first key takes
	 * precedence when both are present.
	 */
	private static final String[] SPECIFICATION_KEYS = { "com.ibm.team.internal.process.40.compiled.xml", "com.ibm.team.internal.process.compiled.xml" }; //$NON-NLS-1$ //$NON-NLS-2$

	private final IProjectArea fProjectArea;
	private final ServerProcessContext fContext;
	private AbstractModel fModel;
	private boolean fModelRead;

	public ServerProcess(IProjectArea projectArea, ServerProcessContext context) {
		fProjectArea = projectArea;
		fContext = context;
	}

	/**
	 * @return the specification's model, or null when the project area has none
	 */
	private AbstractModel getModel() throws TeamRepositoryException {
		if (!fModelRead) {
			IContent content = null;
			for (String key : SPECIFICATION_KEYS) {
				// With no process data, content stays null, which gives a null model, so every
				// operation is permitted.
				if (content == null && fProjectArea.getProcessData() != null) {
					content = (IContent) fProjectArea.getProcessData().get(key);
				}
			}
			if (content != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				fContext.getContentService().retrieveContent(content, out);
				String xml;
				try {
					// The text is decoded with the content's own encoding, or with UTF-8 when it
					// declares none.
					xml = out.toString(content.getCharacterEncoding() != null ? content.getCharacterEncoding() : "UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					throw new TeamRepositoryException(e);
				}
				UUID id = content.getContentId();
				// With a model cache, the model is looked up by the content id together with the
				// text; without one, the XML is parsed again for this instance.
				fModel = fContext.getModelCache() != null ? fContext.getModelCache().getProcessSpecificationModel(id, xml) : new com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel(xml);
			}
			// This is set even when no content was found, so later calls return the cached null
			// without reading the process data again.
			fModelRead = true;
		}
		return fModel;
	}

	private IRole[] getDefinedRoles() throws TeamRepositoryException {
		AbstractModel model = getModel();
		return model != null ? model.getRoles() : new IRole[0];
	}

	private String[] getRoleIds(IContributorHandle contributor, IProcessArea area) throws TeamRepositoryException {
		// Assignments are resolved against the specification's roles, so with no model there are
		// none.
		IRole[] roles = area.getRoleAssignments(contributor, getDefinedRoles());
		// The default role is always appended last, so every contributor is also checked under it:
		// two assigned roles give three ids, with the default at index 2.
		String[] ids = new String[roles.length + 1];
		for (int i = 0; i < roles.length; i++) {
			ids[i] = roles[i].getId();
		}
		ids[roles.length] = AbstractModel.DEFAULT_ROLE;
		return ids;
	}

	public IOperationReport adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException {
		// The report is created before the check so that a denial can carry it inside the
		// exception.
		OperationReport report = (OperationReport) AdvicePackage.eINSTANCE.getAdviceFactory().create(AdvicePackage.eINSTANCE.getOperationReport());
		AbstractModel model = getModel();
		// An operation that names no area is checked against the project area.
		IProcessArea area = operation.getProcessArea() != null ? operation.getProcessArea() : fProjectArea;
		// The permission question combines the operation identifier with the contributor's role
		// ids in that area.
		if (model != null && !model.isPermitted(operation.getOperationIdentifier(), getRoleIds(fContext.getContributor(), area))) {
			String message = NLS.bind(Messages.getClientString("ServerProcess.0"), operation.getOperationIdentifier(), area.getName()); //$NON-NLS-1$
			ReportInfo info = AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
			info.setIdentifier(PERMISSION_DENIED_ID);
			info.setSummary(message);
			info.setDescription(message);
			info.setSeverity(4);
			report.addInfos(new IReportInfo[] { info });
			report.setSeverity(4);
			report.setSummary(message);
			PermissionDeniedException exception = new PermissionDeniedException(message);
			// The filled report travels with the exception, so the caller sees the same summary
			// and info as a returned report would hold.
			exception.setProcessReportData(report);
			throw exception;
		}
		// The operation runs only after the check passes; setRun is reached only if run returns
		// without throwing.
		operation.run(report, null);
		report.setRun(true);
		return report;
	}

	public IOperationReport executeInitializer(AdvisableOperation operation) throws TeamRepositoryException {
		// Initializers pass through the same permission check as any other operation.
		return adviseAndExecute(operation);
	}

	public void validateInitializationSource(IOperationConfigurationInfo info) throws TeamRepositoryException {
		validateSource(info);
	}

	/**
	 * The primary area of the configuration must be this process's project area or one of its
	 * team areas.
	 */
	public void validateSource(IOperationConfigurationInfo info) throws TeamRepositoryException {
		OperationAreaInfo areaInfo = info.getPrimaryAreaInfo();
		// A missing area info or area UUID is rejected with the same message as a wrong area.
		if (areaInfo == null || areaInfo.getAreaItemUuid() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ServerProcess.1")); //$NON-NLS-1$
		}
		UUID areaId = UUID.valueOf(areaInfo.getAreaItemUuid());
		// For a project area, the UUID must equal this project area's item id.
		if (!areaInfo.isAreaIsTeamArea()) {
			if (!areaId.equals(fProjectArea.getItemId())) {
				throw new ProcessDataValidationException(Messages.getClientString("ServerProcess.1")); //$NON-NLS-1$
			}
		} else if (fProjectArea.getTeamAreaHierarchy() == null || !containsTeamArea(areaId)) {
			throw new ProcessDataValidationException(Messages.getClientString("ServerProcess.1")); //$NON-NLS-1$
		}
	}

	private boolean containsTeamArea(UUID areaId) {
		// This is a linear scan that compares item ids of the hierarchy's handles.
		for (Object handle : fProjectArea.getTeamAreaHierarchy().getTeamAreas()) {
			if (((com.ibm.team.repository.common.IItemHandle) handle).getItemId().equals(areaId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * None of the three overloads looks at its area argument; all return the specification's
	 * roles, or an empty array without one.
	 */
	public IRole[] getRoles(IProjectArea projectArea) throws TeamRepositoryException {
		return getDefinedRoles();
	}

	public IRole[] getRoles(ITeamArea teamArea) throws TeamRepositoryException {
		return getDefinedRoles();
	}

	public IRole[] getRoles(IProcessArea processArea) throws TeamRepositoryException {
		return getDefinedRoles();
	}

	public ConfigurationDataElement getProjectConfigurationData(String id) throws TeamRepositoryException {
		AbstractModel model = getModel();
		// Returns null both when there is no specification and when the model has no data under
		// the id.
		return model != null ? model.getConfigurationData(id) : null;
	}

	public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessArea area, String[] roleIds) throws TeamRepositoryException {
		// Contributors are kept in input order, and one passed twice appears twice.
		List<IContributorHandle> result = new ArrayList<IContributorHandle>();
		IRole[] defined = getDefinedRoles();
		for (IContributorHandle contributor : contributors) {
			// Only roles assigned from the specification are compared here; the default role
			// appended in getRoleIds plays no part, so an empty roleIds array gives an empty
			// result.
			IRole[] assigned = area.getRoleAssignments(contributor, defined);
			boolean found = false;
			for (IRole role : assigned) {
				for (String roleId : roleIds) {
					found |= role.getId().equals(roleId);
				}
			}
			if (found) {
				result.add(contributor);
			}
		}
		return result.toArray(new IContributorHandle[result.size()]);
	}

	/**
	 * A specification configures no handlers of change events, so an event changes nothing.
	 */
	public void handleChangeEvent(IChangeEvent event, IProcessArea area) throws TeamRepositoryException {
	}
}
