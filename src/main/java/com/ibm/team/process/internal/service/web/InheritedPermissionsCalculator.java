/*
 * Finds where a role's permissions for an operation would come from if the innermost active scope
 * did not set them. getInheritedPermissionResult fetches the area named in the parameters and
 * tests the active scopes from the inside out. It checks the area's own scopes first, then every
 * scope of each parent area (the parent team area, or else the project area). getPermissions
 * builds a configuration reader for each area, and the first scope whose model names the role
 * supplies the result. That result carries the area, the scope, the permissions for the operation
 * and whether the operation is final there.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import org.w3c.dom.Element;

/**
 * Finds the permissions a role would have for an operation if the innermost of the active
 * scopes did not configure them: the nearest of the area's outer active scopes, then of its
 * parent areas' active scopes (a team area's parent team area, then its project area), whose
 * permissions name the role.
 */
public class InheritedPermissionsCalculator {

	private final IProcessWebUIService.ParmsGetInheritedPermissions fParms;
	private final IServiceContext fServiceContext;

	public InheritedPermissionsCalculator(IProcessWebUIService.ParmsGetInheritedPermissions parms, IServiceContext serviceContext) {
		fParms = parms;
		fServiceContext = serviceContext;
	}

	public InheritedPermissionsDTO getInheritedPermissionResult() throws TeamRepositoryException {
		IRepositoryItemService items = fServiceContext.getPeerService(IRepositoryItemService.class);
		// Only a TEAM context gives a team area handle; any other value is treated as a project
		// area.
		IItemHandle handle = fParms.processAreaContext == AbstractConfigurationReader.Context.TEAM
				? ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fParms.processAreaItemId), null)
				: IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fParms.processAreaItemId), null);
		IProcessArea area = (IProcessArea) items.fetchItem(handle, IRepositoryItemService.COMPLETE);
		// the area's own scopes count from the one outside the innermost
		int innermost = fParms.activeScopeContexts.length - 2;
		// Worked example with active contexts [PROJECT, TEAM, ITERATION]: the area itself checks
		// indices 1 and then 0, and each parent checks 2, 1, 0. With a single active context,
		// innermost is -1, so the area's own scopes are skipped.
		while (area != null) {
			for (int i = innermost; i >= 0; i--) {
				InheritedPermissionsDTO result = getPermissions(area, fParms.activeScopeContexts[i], fParms.activeScopeContextIds[i]);
				if (result != null) {
					return result;
				}
			}
			innermost = fParms.activeScopeContexts.length - 1;
			area = getParent(area, items);
		}
		// When no scope names the role, an empty DTO is returned, never null.
		return RestFactory.eINSTANCE.createInheritedPermissionsDTO();
	}

	/**
	 * @return the permissions of the role for the operation in the area's scope, or null when
	 *         the scope does not name the role
	 */
	private InheritedPermissionsDTO getPermissions(IProcessArea area, int context, String contextId) throws TeamRepositoryException {
		boolean isProject = area instanceof IProjectArea;
		// A team area rejects the PROJECT context (1 < 2), so it never reads that scope, and the
		// walk goes on to the parent areas.
		if (isProject ? context < AbstractConfigurationReader.Context.PROJECT : context < AbstractConfigurationReader.Context.TEAM) {
			return null;
		}
		// An empty id is treated as absent, both for the scope lookup and in the result.
		String scopeId = contextId == null || contextId.length() == 0 ? null : contextId;
		AbstractConfigurationReader reader = isProject ? new ProjectAreaConfigurationReader(null, fServiceContext) : new TeamAreaConfigurationReader(null, fServiceContext, area.getItemId().getUuidValue());
		AbstractModel model = reader.getModel(area.getItemId().getUuidValue());
		// Only null means the scope does not name the role. An empty list still counts, and it
		// yields a result with no permissions.
		if (model == null || model.getPermissions(context, scopeId, fParms.roleId) == null) {
			return null;
		}
		InheritedPermissionsDTO result = RestFactory.eINSTANCE.createInheritedPermissionsDTO();
		result.setProcessAreaId(area.getItemId().getUuidValue());
		result.setProcessAreaName(area.getName());
		result.setProcessAreaContext(isProject ? AbstractConfigurationReader.Context.PROJECT : AbstractConfigurationReader.Context.TEAM);
		result.setContext(context);
		if (scopeId != null) {
			result.setContextId(scopeId);
		}
		for (PermissionConfigurationDTO permission : reader.getPermissions(model, context, scopeId, fParms.roleId)) {
			// Keeps the operation and the entries under it. For operation "save" this keeps "save"
			// and "save~#_~#x", but not "saveAll".
			if (permission.getId().startsWith(fParms.operationId + "~#_~#") || permission.getId().equals(fParms.operationId)) { //$NON-NLS-1$
				result.getPermissions().add(permission);
			}
		}
		// Reads permissions/role/operation under the scope. The operation is final only when its
		// final attribute is exactly "true".
		Element operation = model.findElement(AbstractModel.concat(AbstractModel.getScopeChain(context, scopeId), "permissions", null, "role", fParms.roleId, "operation", fParms.operationId)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		result.setFinalInParent(operation != null && "true".equals(operation.getAttribute("final"))); //$NON-NLS-1$ //$NON-NLS-2$
		return result;
	}

	private static IProcessArea getParent(IProcessArea area, IRepositoryItemService items) throws TeamRepositoryException {
		if (area instanceof IProjectArea) {
			return null;
		}
		// For a top-level team area the hierarchy gives no parent team area, so the project area
		// becomes the parent. After the project area, getParent returns null and the walk ends.
		IProjectArea project = (IProjectArea) items.fetchItem(area.getProjectArea(), IRepositoryItemService.COMPLETE);
		ITeamAreaHandle parent = project.getTeamAreaHierarchy().getParent((ITeamAreaHandle) area.getItemHandle());
		return parent != null ? (IProcessArea) items.fetchItem(parent, IRepositoryItemService.COMPLETE) : project;
	}
}
