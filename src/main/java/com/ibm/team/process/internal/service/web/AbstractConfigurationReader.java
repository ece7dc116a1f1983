package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationsForRoleDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopeDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the permissions and operation behavior a process area's specification or customization
 * configures, for the web UI. A context names the scope read: see {@link Context}.
 */
public abstract class AbstractConfigurationReader {

	/**
	 * The scopes of a configuration.
	 */
	public interface Context {
		/**
		 * These numbers arrive as parms.context and go out through setContext, so renumbering
		 * changes what clients send and receive.
		 */
		int PROJECT = 1;
		int TEAM = 2;
		/** a development line (timeline), by its id */
		int DEVELOPMENT_LINE = 3;
		int ITERATION_TYPE = 4;
		/** an iteration, by its development line's id and iteration ids joined as a ConfigurationPath */
		int ITERATION = 5;
		/** the project configuration of the process provider the project area's process is shared from */
		int REMOTE_PROVIDER = 6;
	}

	private final ProcessExtensionDataReader fExtensions;
	private final IServiceContext fServiceContext;

	protected AbstractConfigurationReader(IProcessExtensionData extensionData, IServiceContext serviceContext) {
		fExtensions = new ProcessExtensionDataReader(extensionData, null, serviceContext);
		fServiceContext = serviceContext;
	}

	/**
	 * @return the model of the area's configuration, or null when it has none
	 */
	protected abstract AbstractModel getModel(String processAreaItemId) throws TeamRepositoryException;

	/**
	 * @return the scopes of the model's configuration this reader lists, outermost first
	 */
	protected abstract int[] getScopes();

	/**
	 * getModel may return null; the overload then returns an empty array.
	 */
	public PermissionConfigurationDTO[] getPermissions(IProcessWebUIService.ParmsGetConfiguration parms) throws TeamRepositoryException {
		return getPermissions(getModel(parms.processAreaItemId), parms.context, parms.contextId, parms.roleId);
	}

	/**
	 * @return one enabled entry per path the role is granted in the scope
	 */
	public PermissionConfigurationDTO[] getPermissions(AbstractModel model, int context, String contextId, String roleId) {
		// REMOTE_PROVIDER reads the project scope. No model, or no permissions for the role, gives
		// an empty array, never null.
		List<ConfigurationPath> paths = model != null ? model.getPermissions(scope(context), contextId, roleId) : null;
		if (paths == null) {
			return new PermissionConfigurationDTO[0];
		}
		PermissionConfigurationDTO[] result = new PermissionConfigurationDTO[paths.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = RestFactory.eINSTANCE.createPermissionConfigurationDTO();
			result[i].setId(paths.get(i).toString());
			// A path with no contributed name keeps the DTO's default name.
			String name = fExtensions.getName(paths.get(i));
			if (name != null) {
				result[i].setName(name);
			}
			// Only granted paths are listed, so every entry is enabled.
			result[i].setEnabled(true);
		}
		return result;
	}

	public PermissionConfigurationsForRoleDTO[] getPermissionsForAllRoles(IProcessWebUIService.ParmsGetConfiguration parms) throws TeamRepositoryException {
		return getPermissionsForAllRoles(getModel(parms.processAreaItemId), parms.context, parms.contextId);
	}

	/**
	 * @return one entry per role, in the order of the role definitions, that has permissions in
	 *         the scope
	 */
	public PermissionConfigurationsForRoleDTO[] getPermissionsForAllRoles(AbstractModel model, int context, String contextId) {
		List<PermissionConfigurationsForRoleDTO> result = new ArrayList<PermissionConfigurationsForRoleDTO>();
		// getRoleIds always includes the default role, so it is asked even when no definition
		// names it.
		for (String roleId : getRoleIds(model)) {
			PermissionConfigurationDTO[] permissions = getPermissions(model, context, contextId, roleId);
			// Roles with no permissions in the scope are left out.
			if (permissions.length > 0) {
				PermissionConfigurationsForRoleDTO dto = RestFactory.eINSTANCE.createPermissionConfigurationsForRoleDTO();
				dto.setRoleId(roleId);
				for (PermissionConfigurationDTO permission : permissions) {
					dto.getPermissions().add(permission);
				}
				result.add(dto);
			}
		}
		return result.toArray(new PermissionConfigurationsForRoleDTO[result.size()]);
	}

	public PermissionsScopesForRoleDTO[] getConfiguredPermissionsScopes(IProcessWebUIService.ParmsGetConfiguredPermissionsScopes parms) throws TeamRepositoryException {
		return getConfiguredPermissionsScopes(getModel(parms.processAreaItemId));
	}

	/**
	 * @return per role, the scopes whose permissions name the role: the project and team
	 *         configurations, then the development lines, the iteration types and the iterations
	 */
	public PermissionsScopesForRoleDTO[] getConfiguredPermissionsScopes(AbstractModel model) {
		// LinkedHashMap keeps defined roles first, in definition order, then roles found only in
		// permissions, in order of discovery.
		Map<String, PermissionsScopesForRoleDTO> result = new LinkedHashMap<String, PermissionsScopesForRoleDTO>();
		for (String roleId : getRoleIds(model)) {
			PermissionsScopesForRoleDTO dto = RestFactory.eINSTANCE.createPermissionsScopesForRoleDTO();
			dto.setRoleId(roleId);
			result.put(roleId, dto);
		}
		// Without a model every role ends with no scopes and is filtered out below, so the result
		// is empty.
		if (model != null) {
			for (int scope : getScopes()) {
				for (String scopeId : getScopeIds(model, scope)) {
					Element permissions = model.findElement(AbstractModel.getScopeChain(scope, scopeId));
					// A scope without a permissions child contributes nothing.
					permissions = permissions != null ? child(permissions, "permissions") : null; //$NON-NLS-1$
					for (Node node = permissions != null ? permissions.getFirstChild() : null; node != null; node = node.getNextSibling()) {
						if (node instanceof Element && "role".equals(((Element) node).getTagName())) { //$NON-NLS-1$
							String roleId = ((Element) node).getAttribute("id"); //$NON-NLS-1$
							// A role named in permissions but not defined still gets an entry.
							if (!result.containsKey(roleId)) {
								PermissionsScopesForRoleDTO dto = RestFactory.eINSTANCE.createPermissionsScopesForRoleDTO();
								dto.setRoleId(roleId);
								result.put(roleId, dto);
							}
							PermissionsScopeDTO scopeDTO = RestFactory.eINSTANCE.createPermissionsScopeDTO();
							scopeDTO.setContext(scope);
							// Project and team scopes have a null id, so their DTOs carry no
							// context id.
							if (scopeId != null) {
								scopeDTO.setContextId(scopeId);
							}
							// A role listed twice in one scope gets that scope twice.
							result.get(roleId).getPermissionScopes().add(scopeDTO);
						}
					}
				}
			}
		}
		// Roles with no scope are dropped, the default role included when no permissions name it.
		List<PermissionsScopesForRoleDTO> configured = new ArrayList<PermissionsScopesForRoleDTO>();
		for (PermissionsScopesForRoleDTO dto : result.values()) {
			if (!dto.getPermissionScopes().isEmpty()) {
				configured.add(dto);
			}
		}
		return configured.toArray(new PermissionsScopesForRoleDTO[configured.size()]);
	}

	public OperationBehaviorConfigurationDTO[] getOperationBehavior(IProcessWebUIService.ParmsGetConfiguration parms) throws TeamRepositoryException {
		return getOperationBehavior(getModel(parms.processAreaItemId), parms.context, parms.contextId, parms.roleId);
	}

	/**
	 * @return per operation the role's behavior configures: the operation, then its
	 *         preconditions and follow-up actions, each by its path
	 */
	public OperationBehaviorConfigurationDTO[] getOperationBehavior(AbstractModel model, int context, String contextId, String roleId) {
		List<OperationBehaviorConfigurationDTO> result = new ArrayList<OperationBehaviorConfigurationDTO>();
		// role first holds the scope's element, then its behavior child; the roles are that
		// child's children.
		Element role = model != null ? model.findElement(AbstractModel.getScopeChain(scope(context), contextId)) : null;
		role = role != null ? child(role, "behavior") : null; //$NON-NLS-1$
		for (Node operation = role != null ? role.getFirstChild() : null; operation != null; operation = operation.getNextSibling()) {
			// A null roleId matches no role, since getAttribute returns an empty string for a
			// missing id.
			if (!(operation instanceof Element) || !"role".equals(((Element) operation).getTagName()) || !((Element) operation).getAttribute("id").equals(roleId)) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			for (Node node = operation.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && "operation".equals(((Element) node).getTagName())) { //$NON-NLS-1$
					Element element = (Element) node;
					ConfigurationPath path = new ConfigurationPath(element.getAttribute("id")); //$NON-NLS-1$
					String name = fExtensions.getName(path);
					// The operation's contributed name wins over its name attribute; the entries
					// below use only their attribute.
					result.add(createBehavior(path, name != null ? name : element.getAttribute("name"), element, roleId)); //$NON-NLS-1$
					for (Node group = element.getFirstChild(); group != null; group = group.getNextSibling()) {
						// Each element child of the operation is a group, such as preconditions,
						// and its element children are entries; entry p1 in group preconditions
						// gets the operation's path with preconditions and p1 appended.
						for (Node entry = group.getFirstChild(); group instanceof Element && entry != null; entry = entry.getNextSibling()) {
							if (entry instanceof Element) {
								ConfigurationPath entryPath = path.append(((Element) group).getTagName()).append(((Element) entry).getAttribute("id")); //$NON-NLS-1$
								result.add(createBehavior(entryPath, ((Element) entry).getAttribute("name"), (Element) entry, roleId)); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}
		return result.toArray(new OperationBehaviorConfigurationDTO[result.size()]);
	}

	private static OperationBehaviorConfigurationDTO createBehavior(ConfigurationPath path, String name, Element element, String roleId) {
		OperationBehaviorConfigurationDTO dto = RestFactory.eINSTANCE.createOperationBehaviorConfigurationDTO();
		dto.setId(path.toString());
		dto.setName(name);
		// Set only when present, because getAttribute would turn a missing description into an
		// empty string.
		if (element.hasAttribute("description")) { //$NON-NLS-1$
			dto.setDescription(element.getAttribute("description")); //$NON-NLS-1$
		}
		dto.setRoleId(roleId);
		dto.setEnabled(true);
		// Only the exact value "true" marks the entry final; a missing attribute gives false.
		dto.setFinal("true".equals(element.getAttribute("final"))); //$NON-NLS-1$ //$NON-NLS-2$
		return dto;
	}

	/**
	 * @return the model's scope of the context; the remote provider's is its project
	 *         configuration
	 */
	private static int scope(int context) {
		return context == Context.REMOTE_PROVIDER ? Context.PROJECT : context;
	}

	/**
	 * @return the ids of the model's scopes of the kind: null for the project and team
	 *         configurations, the ids of development lines and iteration types, the paths of
	 *         iterations
	 */
	private static List<String> getScopeIds(AbstractModel model, int scope) {
		List<String> result = new ArrayList<String>();
		// Development lines and iteration types are looked up as direct children of the team
		// configuration element.
		Element team = model.findElement(AbstractModel.getScopeChain(Context.TEAM, null));
		switch (scope) {
		case Context.PROJECT:
		case Context.TEAM:
			// A single null id stands for the one configuration of the scope.
			result.add(null);
			break;
		case Context.DEVELOPMENT_LINE:
		case Context.ITERATION_TYPE:
			for (Node node = team != null ? team.getFirstChild() : null; node != null; node = node.getNextSibling()) {
				if (node instanceof Element && ((Element) node).getTagName().equals(scope == Context.DEVELOPMENT_LINE ? "development-line" : "iteration-type")) { //$NON-NLS-1$ //$NON-NLS-2$
					result.add(((Element) node).getAttribute("id")); //$NON-NLS-1$
				}
			}
			break;
		case Context.ITERATION:
			// Iteration paths start with their development line's id.
			for (String line : getScopeIds(model, Context.DEVELOPMENT_LINE)) {
				addIterationPaths(model.findElement(AbstractModel.getScopeChain(Context.DEVELOPMENT_LINE, line)), new ConfigurationPath(line), result);
			}
			break;
		}
		return result;
	}

	private static void addIterationPaths(Element parent, ConfigurationPath path, List<String> result) {
		// Depth first: each iteration's path is listed before those of the iterations nested in
		// it.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "iteration".equals(((Element) node).getTagName())) { //$NON-NLS-1$
				ConfigurationPath iterationPath = path.append(((Element) node).getAttribute("id")); //$NON-NLS-1$
				result.add(iterationPath.toString());
				addIterationPaths((Element) node, iterationPath, result);
			}
		}
	}

	/**
	 * Returns only the first matching direct child; deeper descendants are not searched.
	 */
	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName())) {
				return (Element) node;
			}
		}
		return null;
	}

	private static List<String> getRoleIds(AbstractModel model) {
		List<String> result = new ArrayList<String>();
		for (IRole2 role : model != null ? model.getRoleDefinitions() : new IRole2[0]) {
			result.add(role.getId());
		}
		// The default role is always listed, last unless a definition already names it.
		if (!result.contains(AbstractModel.DEFAULT_ROLE)) {
			result.add(AbstractModel.DEFAULT_ROLE);
		}
		return result;
	}

	/**
	 * @return the text of the area's process data under the key, or null when it has none
	 */
	protected String getProcessData(IItemHandle processAreaHandle, String key) throws TeamRepositoryException {
		// Fetches the complete item on each call.
		IProcessArea area = (IProcessArea) fServiceContext.getPeerService(IRepositoryItemService.class).fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
		IContent content = (IContent) area.getProcessData().get(key);
		// A missing key gives null rather than an exception.
		if (content == null) {
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The whole content is buffered in memory before decoding.
		fServiceContext.getPeerService(IContentService.class).retrieveContent(content, stream);
		try {
			// Decodes with the content's own encoding; an unsupported encoding becomes a
			// TeamRepositoryException.
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}
}
