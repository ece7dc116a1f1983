package com.ibm.team.process.internal.service.web;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.rest.TeamInvitationVariableDTO;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IXMLConverter;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.impl.ItemHandleImpl;
import com.ibm.team.repository.service.AbstractService;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.IConfigurationElement;

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {
	
    @Override
	public String getConfigurationDataDeclarations() throws TeamRepositoryException {
		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(null, null);
		List configurationPointsExtensions = processExtensions.getConfigurationElements ("configurationPoints");
		
		JSONArray categoryJsonArray = new JSONArray();
		JSONArray configDataJsonArray = new JSONArray();
		
		// Only "staticConfigurationData" and "category" elements are emitted. Any other element
		// name from the extension point is skipped silently.
		if (configurationPointsExtensions != null && configurationPointsExtensions.size() > 0) {
			for (int i=0; i < configurationPointsExtensions.size(); i++) {
				IConfigurationElement element = (IConfigurationElement) configurationPointsExtensions.get(i);
				if ("staticConfigurationData".equals(element.getName())) {
				  JSONObject configDataJson = new JSONObject();
				  configDataJson.put("id", element.getAttribute("id"));
				  configDataJson.put("categoryId", element.getAttribute("categoryId"));
				  configDataJson.put("name", element.getAttribute("name"));
				  
				  // Only the first "description" child is used. If there is none, the JSON value
				  // stays null.
				  String description = null;
				  IConfigurationElement[] children = element.getChildren();
				  if (children != null && children.length > 0) {
					  for (int k=0; k < children.length; k++) {						 
						  if ("description".equals(children[k].getName())) {
							  description = children[k].getValue();
							  break;
						  }
					  }
				  }
				  configDataJson.put("description", description);				  
				  configDataJsonArray.add(configDataJson);
				} else if ("category".equals(element.getName())) {
					JSONObject categoryJson = new JSONObject();
					categoryJson.put("id", element.getAttribute("id"));
					categoryJson.put("name", element.getAttribute("name"));
					
					String description = null;
					IConfigurationElement[] children = element.getChildren();
					 if (children != null && children.length > 0) {
						  for (int k=0; k < children.length; k++) {						 
							  if ("description".equals(children[k].getName())) {
								  description = children[k].getValue();
								  break;
							  }
						  }
					  }
					categoryJson.put("description", description);
					categoryJsonArray.add(categoryJson);
				}
			}			
		}
		JSONObject rtnValue = new JSONObject();
		rtnValue.put("categories", categoryJsonArray);
		rtnValue.put("configurationDataElements", configDataJsonArray);
		
		return rtnValue.toString();
	}
  
  @Override
	public String getApplicationPublisher(ParmsGetApplicationPublisher parms) throws TeamRepositoryException {
		
		// Both null and empty keys are rejected before any root services lookup.
		if ( (parms.owningApplicationKey == null) || (parms.owningApplicationKey.length() == 0)) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "owningApplicationKey")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		RootServicesUtil appRootServicesUtil = getRootServicesUtil(parms.owningApplicationKey);
		
	    String publisher = appRootServicesUtil.getService("http://open-services.net/ns/core#", "publisher");
		
		// A missing publisher is returned as an empty string, so callers never receive null.
		if (publisher == null)
			publisher = "";
		
		return publisher;
	}
	

	@Override
	public ResultSetDTO getTeamAreasForUsers(ParmsGetTeamAreasForUsers parms) throws TeamRepositoryException {
		
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		
		// A null id array yields an empty result set with no count set.
		if (parms.userItemIds != null) {
			resultSet.setCount(parms.userItemIds.length);
			for (int i=0; i < parms.userItemIds.length; i++) {
				// Only the item id is set on a fresh contributor item, which is enough for
				// contribToDTO to resolve the user and their team areas.
				IContributor user = (IContributor) IContributor.ITEM_TYPE.createItem();
				UUID itemId = UUID.valueOf(parms.userItemIds[i]);		
				((ItemHandleImpl) user).setItemId(itemId);
				resultSet.getElements().add(contribToDTO(user, true)); // include team areas
			} 
			return resultSet;
		}		
		return resultSet;
	}    
  
    /**
     * Each behavior kind is applied in a fixed order: project, team, development line, iteration
     * type, then iteration. The XML from each step feeds the next. The change type numbers 0 to 4
     * must match the switch in the worker overload.
     */
    private String changeOperationBehavior(
			IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea,
			String specificationXML)
			throws TeamRepositoryException {
		String contentKey = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
		if (hasChanges(projectAreaParms.jsonProjectConfigurationBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonProjectConfigurationBehavior"; //$NON-NLS-1$
			specificationXML = changeOperationBehavior(projectAreaParms.jsonProjectConfigurationBehavior, projectArea, errorMessageBinding, 0, contentKey, specificationXML);
		}
		if (hasChanges(projectAreaParms.jsonTeamConfigurationBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonTeamConfigurationBehavior"; //$NON-NLS-1$
			specificationXML = changeOperationBehavior(projectAreaParms.jsonTeamConfigurationBehavior, projectArea, errorMessageBinding, 1, contentKey, specificationXML);
		}
		if (hasChanges(projectAreaParms.jsonDevelopmentLineBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonDevelopmentLineBehavior"; //$NON-NLS-1$
			specificationXML = changeOperationBehavior(projectAreaParms.jsonDevelopmentLineBehavior, projectArea, errorMessageBinding, 2, contentKey, specificationXML);
		}		
		if (hasChanges(projectAreaParms.jsonIterationTypeBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonIterationTypeBehavior"; //$NON-NLS-1$ 
			specificationXML = changeOperationBehavior(projectAreaParms.jsonIterationTypeBehavior, projectArea, errorMessageBinding, 3, contentKey, specificationXML);
		}		
		if (hasChanges(projectAreaParms.jsonIterationBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonIterationBehavior"; //$NON-NLS-1$
			specificationXML = changeOperationBehavior(projectAreaParms.jsonIterationBehavior, projectArea, errorMessageBinding, 4, contentKey, specificationXML);
		}
		return specificationXML;
	}

	/**
	 * A team area has no project configuration or development line behavior, so only change types
	 * 1, 3 and 4 apply. The edits go against the settings content rather than the compiled
	 * specification.
	 */
	private String changeOperationBehavior(
			IProcessRestService.ParmsPostTeamArea teamAreaParms, ITeamArea teamArea,
			String customizationXML)
			throws TeamRepositoryException {
		String contentKey = "com.ibm.team.internal.process.settings.xml"; //$NON-NLS-1$
		if (hasChanges(teamAreaParms.jsonTeamConfigurationBehavior)) {
			String errorMessageBinding = "teamAreaParms.jsonTeamConfigurationBehavior"; //$NON-NLS-1$
			customizationXML = changeOperationBehavior(teamAreaParms.jsonTeamConfigurationBehavior, teamArea, errorMessageBinding, 1, contentKey, customizationXML);
		}
		if (hasChanges(teamAreaParms.jsonIterationTypeBehavior)) {
			String errorMessageBinding = "teamAreaParms.jsonIterationTypeBehavior"; //$NON-NLS-1$ 
			customizationXML = changeOperationBehavior(teamAreaParms.jsonIterationTypeBehavior, teamArea, errorMessageBinding, 3, contentKey, customizationXML);
		}
		if (hasChanges(teamAreaParms.jsonIterationBehavior)) {
			String errorMessageBinding = "teamAreaParms.jsonIterationBehavior"; //$NON-NLS-1$
			customizationXML = changeOperationBehavior(teamAreaParms.jsonIterationBehavior, teamArea, errorMessageBinding, 4, contentKey, customizationXML);
		}
		return customizationXML;
	}

	private String changeOperationBehavior(
			String[] jsonArray,
			IProcessArea processArea, 
			String errorMessageBinding,
			int changeType,
			String contentKey,
			String xmlSource) throws TeamRepositoryException {
		// A null source means no earlier step has changed anything yet, so the stored process data
		// under contentKey is read. Otherwise the chained result from the previous call is kept.
		if (xmlSource == null) {
			IContent customization = (IContent)processArea.getProcessData().get(contentKey);
			xmlSource = createStringFromContent(customization);
		}
		StringBuffer changedSpec = new StringBuffer(xmlSource);
		for (String json : jsonArray) {
			JSONObject object;
			try {
				object = JSONObject.parse(new StringReader(json));
			} catch (IOException e) {
				throw new TeamRepositoryException(
						NLS.bind(
							Messages.getClientString("ProcessWebUIService.UnreadableParameter"), //$NON-NLS-1$
							errorMessageBinding),
						e);
			}
			String contextId = (String)object.get("contextId"); //$NON-NLS-1$
			// Every JSON entry must carry an "updated" object keyed by role id. If it is missing,
			// a NullPointerException is thrown here.
			@SuppressWarnings("unchecked") Set roleIds = ((JSONObject)object.get("updated")).keySet(); //$NON-NLS-1$
			for (Iterator roleIterator = roleIds.iterator(); roleIterator.hasNext(); ) {
				String roleId = (String)roleIterator.next();
				JSONObject updated = (JSONObject)object.get("updated"); //$NON-NLS-1$
				JSONObject role = (JSONObject)updated.get(roleId);
				@SuppressWarnings("unchecked") Set operationIds = role.keySet();
				for (Iterator operationIterator = operationIds.iterator(); operationIterator.hasNext(); ) {
					String operationId = (String)operationIterator.next();
					JSONObject operation = (JSONObject)role.get(operationId);
					
					Boolean enabled = (Boolean)operation.get("configured"); //$NON-NLS-1$
					Boolean isFinal = (Boolean)operation.get("finalOp");//implied adjective "operation"
					
					List<ConfigurationPath> pathList = new ArrayList<ConfigurationPath>();
					List<String> nameList = new ArrayList<String>();
					List<String> descriptionList = new ArrayList<String>();
					List<Boolean> optionalList = new ArrayList<Boolean>();
					List<String> namespaceList = new ArrayList<String>();
					List<String> xmlContentList = new ArrayList<String>();

					JSONArray preconditions = (JSONArray)operation.get("preconditions"); //$NON-NLS-1$				
					// Path segments are joined with "~#_~#". For operationId "op" this gives
					// "op~#_~#preconditions", and each configuration then appends "~#_~#" plus its
					// own id.
					String preconditionPath = new StringBuilder().append(operationId).append("~#_~#").append("preconditions").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					processOperationBehaviorConfiguration(preconditions, preconditionPath, pathList, nameList, descriptionList, optionalList, namespaceList, xmlContentList);
					
					JSONArray followups = (JSONArray)operation.get("followup-actions"); //$NON-NLS-1$
					String followupPath = new StringBuilder().append(operationId).append("~#_~#").append("followup-actions").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					processOperationBehaviorConfiguration(followups, followupPath, pathList, nameList, descriptionList, optionalList, namespaceList, xmlContentList);
					
					// An operation with neither preconditions nor followups still gets one path,
					// the bare operation id, so the update call always receives at least one path.
					if (pathList.isEmpty()) {
						pathList.add(new ConfigurationPath(operationId));
					}
					
					ConfigurationPath[] paths = pathList.toArray(new ConfigurationPath[pathList.size()]);
					String[] names = nameList.toArray(new String[nameList.size()]);
					String[] descriptions = descriptionList.toArray(new String[descriptionList.size()]);
					Boolean[] optionals = optionalList.toArray(new Boolean[optionalList.size()]);
					String[] namespaces = namespaceList.toArray(new String[namespaceList.size()]);
					String[] xmlContents = xmlContentList.toArray(new String[xmlContentList.size()]);
					
					// The model is built from the specification as changed so far.
					AbstractModel model = createModel(processArea instanceof IProjectArea, changedSpec);
					
					ProcessModelChange[] changes = new ProcessModelChange[0];
					switch (changeType) {
					// Project configuration updates exist only on the writeable specification
					// model. This cast holds only when createModel returns that type for a project
					// area.
					case 0:
						changes = ((WriteableProcessSpecificationModel)model).updateProjectConfigurationBehavior(roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					case 1:
						changes = model.updateTeamConfigurationBehavior(roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					case 2:
						// Development line, iteration type and iteration updates are scoped by
						// contextId. Project and team configuration ignore it.
						changes = model.updateDevelopmentLineBehavior(contextId, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					case 3:
						changes = model.updateIterationTypeBehavior(contextId, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					case 4:
						changes = model.updateIterationBehavior(contextId, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					}
					// Only the first returned change is applied, and only when it is non-null. A
					// change type outside 0 to 4 leaves the empty array, and the spec is not
					// touched.
					if (changes.length > 0 && changes[0] != null) {
						// The edit is applied in place over the range from start offset to end
						// offset. The next iteration's model then sees the new text.
						changedSpec.replace(changes[0].getStartOffset(), changes[0].getEndOffset(), changes[0].getXMLSourceChange());
					}
				}
			}
		}
		return changedSpec.toString();
	}

	/**
	 * All six lists grow together by exactly one entry per configuration, so their indexes stay
	 * aligned for the update call.
	 */
	private void processOperationBehaviorConfiguration(JSONArray configurations,
			String configurationPath, List paths, List names,
			List descriptions, List optionals, List namespaces, List xmlContents) throws TeamRepositoryException {
		if (configurations == null)
			return;
		for (JSONObject configuration : (List<JSONObject>)configurations) {
			String id = (String)configuration.get("id"); //$NON-NLS-1$
			paths.add(new ConfigurationPath(new StringBuilder().append(configurationPath).append("~#_~#").append(id).toString()));  //$NON-NLS-1$
			names.add(configuration.get("name")); //$NON-NLS-1$
			descriptions.add(configuration.get("description")); //$NON-NLS-1$
			Boolean notOptional = (Boolean)configuration.get("notOptional");//$NON-NLS-1$
			// The client sends "notOptional", which is inverted here into "optional". A missing
			// flag stays null instead of defaulting.
			optionals.add(notOptional == null ? null : Boolean.valueOf(!notOptional.booleanValue()));
			String namespace = (String)configuration.get("namespace");//$NON-NLS-1$
			namespaces.add(namespace == null ? null : namespace);
			String content = (String)configuration.get("content");//$NON-NLS-1$
			// A converter registered for the configuration id turns the client content into XML.
			// Without one, the content is passed through unchanged.
			IXMLConverter converter = OperationBehaviorConverterRegistry.INSTANCE.getConverter(id);
			if (converter != null)
				content = converter.convertToXml(content);
			xmlContents.add(content);
		}
		// An empty but present array still records its parent path with null details. This differs
		// from a missing array, which adds nothing.
		if (configurations.isEmpty()) {
			paths.add(new ConfigurationPath(configurationPath));
			names.add(null);
			descriptions.add(null);
			optionals.add(null);
			namespaces.add(null);
			xmlContents.add(null);
		}
	}

	@Override
	public TeamInvitationVariableDTO[] getTeamInvitationPredefinedVariables() throws TeamRepositoryException {
		
		String[] variableKeys = TeamInvitationPredefinedVariablesUtil.getAllVariableKeys();
		
		// The result has exactly one entry per variable key, in the same order as the keys.
		TeamInvitationVariableDTO returnValue[] = new TeamInvitationVariableDTO[variableKeys.length];
		TeamInvitationVariableDTO variableDTO = null;
		
		for (int i = 0; i < variableKeys.length; i++) {
			variableDTO = RestFactory.eINSTANCE.createTeamInvitationVariableDTO();
			variableDTO.setVariableKey(variableKeys[i]);
			variableDTO.setVariableLabel(TeamInvitationPredefinedVariablesUtil.getVariableLabel(variableKeys[i]));
			variableDTO.setVariableDescription(TeamInvitationPredefinedVariablesUtil.getVariableDescription(variableKeys[i]));
			returnValue[i] = variableDTO;
		}
		
		return returnValue;
	}

	@Override
	public InheritedPermissionsDTO getInheritedPermissions(ParmsGetInheritedPermissions parms) throws TeamRepositoryException {
		InheritedPermissionsCalculator permissionsCalculator = new InheritedPermissionsCalculator(parms, this);
		
		return permissionsCalculator.getInheritedPermissionResult();
	}

	@Override
	public <T> T getPeerService(Class<T> clazz) {
		return (T) getService(clazz);
	}

	public String getTeamRepositoryURL() {
		return getRequestRepositoryURL();
	}

	@Override
	public IServiceContext getServiceContext() {
		return this;
	}
	
}
