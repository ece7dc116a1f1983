package com.ibm.team.process.internal.service.web;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.LPAProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.internal.service.util.PermissionsLogUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {

	protected String changePermissions(IProcessRestService.ParmsPostTeamArea teamAreaParms,
			ITeamArea teamArea, String customizationXML ) throws TeamRepositoryException {
		// Test whether we will actually change permissions.
		if (hasChanges(teamAreaParms.jsonTeamConfigurationPermissions)
				|| hasChanges(teamAreaParms.jsonIterationTypePermissions)
				|| hasChanges(teamAreaParms.jsonIterationPermissions)) {				
			// The enter and leave logging calls surround the permission edits; an exception thrown
			// in between skips leaveRequest.
			PermissionsLogUtil logUtil = new PermissionsLogUtil(getServiceContext(), "change permissions during team save") ;
			logUtil.enterRequest();
			String contentKey = "com.ibm.team.internal.process.settings.xml";
			
			// get the process extensions of the owning project area
			IProjectArea project = (IProjectArea) getRepoItemService().fetchItem(
					teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			IProcessExtensionData processExtensions = getProcessService()
					.getProcessExtensions(project.getOwningApplicationKey(), project.getItemId().getUuidValue());
			ProcessExtensionDataReader reader =
					new ProcessExtensionDataReader(processExtensions, teamArea, this);
			
			// The three kinds of permission change are applied one after another, and each one
			// receives the XML produced by the one before it, so their edits build on each other.
			// Null means that no XML has been loaded yet.
			if (hasChanges(teamAreaParms.jsonTeamConfigurationPermissions)) {
				String errorMessageBinding = "teamAreaParms.jsonTeamConfigurationPermissions";
				customizationXML =
						changeConfigurationPermissions(teamAreaParms.jsonTeamConfigurationPermissions,
								teamArea, reader.getTeamPermissions(), errorMessageBinding,
								1,
								contentKey, customizationXML);
			}

			if (hasChanges(teamAreaParms.jsonIterationTypePermissions)) {
				String errorMessageBinding = "teamAreaParms.jsonIterationTypePermissions";
				customizationXML =
						changeIterationTypePermissions(teamAreaParms.jsonIterationTypePermissions,
								teamArea, reader.getTeamPermissions(), 
								contentKey, errorMessageBinding, customizationXML);
			}

			if (hasChanges(teamAreaParms.jsonIterationPermissions)) {
				String errorMessageBinding = "teamAreaParms.jsonIterationPermissions";
				customizationXML =
						changeIterationPermissions(teamAreaParms.jsonIterationPermissions,
								teamArea, reader.getTeamPermissions(), 
								contentKey, errorMessageBinding, customizationXML);
			}
			logUtil.leaveRequest();
		}
		// When no permissions change, the XML passed in is returned untouched.
		return customizationXML;
	}
	
	/**
	 * Tests whether there are changes.
	 */
	private boolean hasChanges(String [] changesParameter) {
		// Null and empty arrays both count as no changes.
		if (changesParameter != null && changesParameter.length > 0) {
			return true;
		}
		return false;
	}
	
	private void updateContent(IProcessArea processArea, String xmlSource, String contentKey) throws TeamRepositoryException {
		try 
		{
			// update process Data for Project or Team Area			
 			Map data = processArea.getProcessData();
 			IContent content = (IContent)data.get(contentKey);
			byte[] specificationBytes = getBytes(xmlSource);
			ByteArrayInputStream specStream = new ByteArrayInputStream(specificationBytes);
			HashCode contentHashCode = HashCode.createHashCode(specStream);
			// The hash pass has consumed the stream; resetting it back to position zero lets the
			// same bytes be stored.
			specStream.reset();
			
			// When content already exists, it is stored again under its existing content id with
			// its own type and encoding; otherwise a new UTF-8 XML content is created.
			if (content != null) {
				content = getContentService().storeContent3(content.getContentType(),
						content.getCharacterEncoding(), LineDelimiter.LINE_DELIMITER_NONE,
						specStream, specificationBytes.length, content.getContentId(), contentHashCode);
			}	
			else {		
				content = getContentService().storeContent3("text/xml", "UTF-8",
						LineDelimiter.LINE_DELIMITER_NONE, specStream, specificationBytes.length,
						null, contentHashCode);
			}			
			// The new content handle replaces the old entry under the same key in the area's
			// process data.
			processArea.getProcessData().put(contentKey, content);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	private String changePermissions(boolean grant, int changeType,
			IProcessArea processArea, ExtensionDTO[] extensionPermissions,
			JSONObject roleToOperationChanges, String itemId,
			ConfigurationPath iterationPath, String contentKey, 
			String xmlSource) throws TeamRepositoryException {
		boolean specificationChange = processArea instanceof IProjectArea;
		Set roleIds = roleToOperationChanges.keySet();
		Iterator itr = roleIds.iterator();
		while(itr.hasNext()) {
			String roleId = (String) itr.next();
			JSONObject roleOperationChanges = (JSONObject) roleToOperationChanges.get(roleId);

			Iterator operationIds = roleOperationChanges.keySet().iterator();
			while (operationIds.hasNext()) {
				// The customization XML is read lazily from the stored content, and only once
				// there is at least one operation to apply; after that, each change is applied to
				// the string returned by the previous one.
				if (xmlSource == null) {
					Map data = processArea.getProcessData();
		 			IContent customization = (IContent) data.get(contentKey);	 			
		 			xmlSource = createStringFromContent(customization);					
				}
				String operationId = (String)operationIds.next();
				JSONArray operationChanges = (JSONArray)roleOperationChanges.get(operationId);
				Iterator i = operationChanges.iterator();
				while (i.hasNext()) {
					JSONObject operationChange = (JSONObject)i.next();
					Boolean clearOverride = (Boolean)operationChange.get("overrideCleared");
					if (clearOverride == null) {
						clearOverride = Boolean.FALSE;
					}
					// The remapped value is kept in changeType itself, so for the rest of the
					// loops, including later operations and roles, it stays the override-clearing
					// value; a second mapping leaves it unchanged, because 5 to 8 fall through the
					// switch.
					if(clearOverride) {
					    changeType = getOverrideChangeType(changeType);
					}
					JSONArray actionPathsArray = (JSONArray)operationChange.get("actionPaths");
					Boolean isFinal = (Boolean)operationChange.get("final");
					String explanation = (String)operationChange.get("explanation");
					if (actionPathsArray != null) {
						String [] allActionPaths = (String[]) actionPathsArray.toArray(
								new String[actionPathsArray.size()]);
						for (int j = 0; j < allActionPaths.length; j++) {
							String [] actionPaths = processPathArg(allActionPaths[j]);
							xmlSource = processPermissionChanges(extensionPermissions,
									grant, specificationChange, changeType, itemId, roleId, iterationPath,
									operationId, actionPaths, xmlSource);
						}
					}
					// The operation-level settings (final, explanation) are applied only when the
					// override is not being cleared, and only when at least one of the two values
					// is present.
					if (!clearOverride && (isFinal != null || explanation != null)) {
						xmlSource = processOperationChange(changeType, specificationChange,
								itemId, roleId, iterationPath, operationId,
								isFinal, explanation, xmlSource);
					}
				}
			}
		}
		return xmlSource;
	}

	// Maps a change type to the change type that clears its override.
	private int getOverrideChangeType(int changeType) {
		// Change types 1 to 4 map to 5 to 8 respectively; any other value is returned as it is.
		int result = changeType;
		switch(changeType) {
			case 1:
				result = 5;
				break;
			case 2:
				result = 6;
				break;
			case 3:
				result = 7;
				break;
			case 4:
				result = 8;
				break;
		}
		return result;
	}

	private String processOperationChange(int changeType, boolean specificationChange,
			String itemId, String roleId, ConfigurationPath iterationPath,
			String operationId, Boolean isFinal, String explanation,
			String xml) throws TeamRepositoryException {
		StringBuffer changedSpec = new StringBuffer(xml);
        ProcessModelChange []changes = null;
        AbstractModel model = null;
		if (specificationChange) {
			model = createProcessSpecificationModel(xml);
		} else {
			model = createTeamCustomizationModel(xml);
		}
		// An unknown change type leaves this array empty, so the XML comes back unchanged; change
		// type 0 assumes a process specification model, because the cast fails for a team
		// customization.
		changes = new ProcessModelChange[0];
		switch (changeType) {
			case 0:
				changes = ((WriteableProcessSpecificationModel)model).changeProjectConfigurationOperation(
						roleId, operationId, isFinal, explanation);
				break;
			case 1:
				changes = model.changeTeamConfigurationOperation(roleId, operationId, isFinal, explanation);
				break;
			case 2:
				changes = model.changeDevelopmentLineOperation(
						itemId, roleId, operationId, isFinal, explanation);
				break;
			case 3:
				changes = model.changeIterationTypeOperation(
						itemId, roleId, operationId, isFinal, explanation);
				break;
			case 4:
				changes = model.changeIterationOperation(
                      itemId, iterationPath, roleId, operationId, isFinal, explanation);
				break;
		}
        for (int j = 0; j < changes.length; j++) {
        	 ProcessModelChange change = changes[j];
        	 if (change != null) {
        		String changedXML = change.getXMLSourceChange(); 
     		    // For a new team customization, the first change is applied to the default XML
     		    // rather than to the given source, and the flag is then cleared, so any later
     		    // changes in the same array are applied to that rebuilt buffer.
     		    if (!specificationChange
     		    	&& (((WriteableTeamCustomizationModel)model).isNewCustomization())) {
                    changedSpec = new StringBuffer(WriteableTeamCustomizationModel.getDefaultXML());
     			    changedSpec.replace(change.getStartOffset(),
     				    change.getEndOffset(), changedXML);
     			    ((WriteableTeamCustomizationModel)model).setNewCustomization(false);
     		    } else {
     			    changedSpec.replace(change.getStartOffset(),
     				change.getEndOffset(), changedXML);
     		    }
       	}
        }
        return changedSpec.toString();
	}
	
	/**
	 * Returns the process providers managed by the server that belong
	 * to the owning application.
	 */
	public ProcessProviderDTO[] getAllProcessProviders(IProcessRestService.ParmsGetAllProcessProviders parms) throws TeamRepositoryException {
		IProjectArea[] areas = getProcessService().getAllProcessProviders();
		List<ProcessProviderDTO> result = new ArrayList<ProcessProviderDTO>();
        String owningApplicationKey = parms.owningApplicationKey;
        // The given key may be filled in or replaced here before the providers are filtered by it;
        // providers owned by other applications are skipped.
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		for (int i = 0; i < areas.length; i++) {
			if (owningApplicationKey.equals(areas[i].getOwningApplicationKey())) {
				ProcessProviderDTO current = RestFactory.eINSTANCE.createProcessProviderDTO();
				current.setItemId(areas[i].getItemId().getUuidValue());
				current.setName(areas[i].getName());
				current.setSummary(areas[i].getDescription().getSummary());
				String locale = ((ProjectArea) areas[i]).getLocale();
				if (locale != null) {
					current.getSupportedLocales().add(locale);
					// Only the first client locale is used to render the display name, for example
					// "en_US" shown in the client's own language.
					Locale clientLocale = (Locale)getClientLocales().nextElement();
					Locale eclipseLocale = stringToLocale(locale,"_");
					current.getDisplayableLocales().add(eclipseLocale.getDisplayName(clientLocale));
				}
				result.add(current);
			}
		}
		return result.toArray(new ProcessProviderDTO[result.size()]);
	}

	public boolean getIsOslcCoreEnabled() {
		return getProcessService().isOslcCoreEnabled();
	}

	public String getEmailSubjectAndBody(IProcessRestService.ParmsGetEmailSubjectAndBody parms) throws TeamRepositoryException {
		String emailSubjectAndBody = getProcessService().generateEmailSubjectAndBodyWithInvitees(parms.processAreaId, parms.repositoryUrl, parms.invitees);
		return emailSubjectAndBody;
	}

	@Override
	public String getTeamInvitationFromGenerator(IProcessWebUIService.ParmsGetTeamInvitationFromGenerator parms) throws TeamRepositoryException {
		IProcessArea processArea = null;
		if(parms.isTeamArea){
			ITeamAreaHandle projectAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId),null);
			processArea = (ITeamArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		}
		else{
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId),null);
			processArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		}
		return getProcessService().getTeamInvitationFromGenerator(processArea, false);	
	}
	
	public String getLPACreateProjectAreaUrl()
			throws TeamRepositoryException {
		
		String serviceUrl = getServiceUriFromDiscoveryService("http://galbenia.net/xmlns/foundation/lpa/1.0/ProjectCreationUI"); //$NON-NLS-1$
		// A missing discovery entry gives an empty string rather than null.
		if(serviceUrl == null) {
			serviceUrl = ""; //$NON-NLS-1$
		}
		return serviceUrl;
	}

	public LPAProjectAreaDTO[] getLPAContainingProjectAreaUrl(
			IProcessRestService.ParmsUUID projectAreaItemIdValue)
			throws TeamRepositoryException {
		
		LPAProjectAreaDTO[] emptyResponse = new LPAProjectAreaDTO[0];

		UUID projectAreaUuid = UUID.valueOf(projectAreaItemIdValue.uuid);
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaUuid, null);
		String projectAreaUri = getProcessServerService().getURIForProcessArea(projectAreaHandle);
	
		String userProjectsServiceUri = getServiceUriFromDiscoveryService(
				"http://galbenia.net/xmlns/foundation/lpa/1.0/UserProjects"); //$NON-NLS-1$
		// With no user-projects service, or with no readable response, an empty array is returned
		// instead of an error.
		if(userProjectsServiceUri == null)
		{
			return emptyResponse;
		}
		// The project area URI is appended as it is, without query encoding.
		HttpGet request = new HttpGet(userProjectsServiceUri + "?container=" + projectAreaUri);
		Document xmlResponse = sendHttpRequest(request);
		if (xmlResponse == null) {
			return emptyResponse;
		}
		return parseUserProjectsResponse(xmlResponse, projectAreaUri);
	}
	
	private String getServiceUriFromDiscoveryService(String type) throws TeamRepositoryException {
		IServerDescriptionService serverDescriptionService = (IServerDescriptionService) getService(IServerDescriptionService.class);
		String discoveryUri = serverDescriptionService.getJazzTeamServerDiscoveryService();
		IDiscoveryHelper discoveryService = Discovery.getHelper(discoveryUri);
		
		try {
			IServiceResource serviceDescription = discoveryService.getService(type, null);
			String serviceUri = null;
			if (serviceDescription != null) {
				serviceUri = serviceDescription.getProperty(
						"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service").getResourceURI();
			}
			// The helper is released only on the success path; an IOException skips the release.
			Discovery.releaseHelper(discoveryService);
			return serviceUri;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		
	}

	private Document sendHttpRequest(HttpRequestBase request) throws TeamRepositoryException {
		// Turns off the cross-site request forgery check for this server-side call and saves the
		// previous flag; the finally block always puts the saved value back, even on an early
		// return or an exception.
		Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
		Document xmlResponse = null;
		try {
			URI uri = request.getURI();
			OAuthEnabledHttpClient httpClient = getHttpClient(uri.toString());
			if (httpClient == null) {
				return null;
			}
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(),uri.getScheme());
			HttpResponse response = httpClient.send(host,request, true);
			int status = response.getStatusLine().getStatusCode();
			// Any non-200 status, or a body that cannot be parsed, gives null and not an
			// exception.
			if (status == 200) {
				try {
					xmlResponse = XMLUtil.getXmlDocument(response.getEntity().getContent());
				} catch (TeamRepositoryException e) {
					// do nothing
				}
			}
			// The response is finalized whatever the status was.
			httpClient.finalizeResponse(response);

		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e);
		} catch (HttpException e) {
			throw new TeamRepositoryException(e);
		} finally {
			SecurityHelper.setCouldBeSCRFAttack(oldValue);
		}
		return xmlResponse;
	}

	private OAuthEnabledHttpClient getHttpClient(String serviceUri) throws TeamRepositoryException {
		IFriend friend;
		IServerDescriptionService serverDescriptionService = (IServerDescriptionService) getService(
				IServerDescriptionService.class);
		// The JTS looks up the friend entry matching the target service URI; any other server
		// looks up the entry for its configured JTS.
		if (serverDescriptionService.isThisJazzTeamServer()) {
			friend = FriendsConfig.getFriendsConfig()
					.getFriendMatchForOauthDomain(serviceUri);
		} else {
			String jtsUri = serverDescriptionService.getConfiguredJazzTeamServerURI();
			friend = FriendsConfig.getFriendsConfig()
					.getFriendMatchForOauthDomain(jtsUri);
		}
		// Without a matching friend entry, no request is sent and the callers see null.
		if (friend == null) {
			return null;
		}
		OAuthConsumerProperties consumerProperties = new OAuthConsumerProperties(
				friend.getOauthConsumerKey(), friend.getOauthConsumerSecret());
		// Empty token and secret: only the consumer key and secret from the friend entry are
		// supplied.
		return new OAuthEnabledHttpClient(consumerProperties,
				new OAuthAccessToken("", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public LPAProjectAreaDTO[] parseUserProjectsResponse(Document xmlResponse,
			String projectAreaURI) {
		String lpaNamespace = xmlResponse.lookupNamespaceURI("lpa"); //$NON-NLS-1$
		NodeList lpaProjects = xmlResponse.getElementsByTagNameNS(lpaNamespace, "Project");
		ArrayList<LPAProjectAreaDTO> result = new ArrayList<LPAProjectAreaDTO>();
		for(int i = 0; i < lpaProjects.getLength(); i++) {
			Node projectNode = lpaProjects.item(i);
			LPAProjectAreaDTO lpaProject = RestFactory.eINSTANCE.createLPAProjectAreaDTO();
			String rdfNamespace = projectNode.lookupNamespaceURI("rdf"); //$NON-NLS-1$
			NodeList children = projectNode.getChildNodes();
			// Every Project element is assumed to carry an rdf:about attribute.
			String lpaProjectUrl = projectNode.getAttributes().getNamedItemNS(rdfNamespace,"about").getTextContent();
			lpaProject.setUrl(lpaProjectUrl);
			// Only projects that have a title child are returned, and only the first title is
			// used.
			for(int j = 0; j < children.getLength();j++ ) {
				if(children.item(j).getLocalName() != null && children.item(j).getLocalName().equals("title")) {
					lpaProject.setName(children.item(j).getTextContent());
					result.add(lpaProject);
					break;
				}
			}
		}
		
		return result.toArray(new LPAProjectAreaDTO[result.size()]);
	}

	public String getApplication(IProcessRestService.ParmsGetApplication parms) throws TeamRepositoryException {
		// Null and empty keys are rejected before any lookup.
		if (parms.owningApplicationKey == null || parms.owningApplicationKey.length() == 0) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "owningApplicationKey")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		IFriend friend = friendsConfig.getFriendById(parms.owningApplicationKey);
		JSONObject object = new JSONObject();
		// An unknown application id gives an empty JSON object.
		if (friend != null) {
			object.put("title", friend.getTitle()); //$NON-NLS-1$
			object.put("rootServices", friend.getRootServicesLocation().toString()); //$NON-NLS-1$
			object.put("id", friend.getId()); //$NON-NLS-1$
		}
		return object.toString();
	}


	/**
	 * @see com.ibm.team.process.internal.service.web.IProcessWebUIService#getMailerServiceStatus()
	 */
	@Override
	public String getMailerServiceStatus() {
		JSONObject object = new JSONObject();
		IMailerService mailer = (IMailerService)getService(IMailerService.class);
		// Status 0 means mail is enabled; 1 covers both a missing mailer service and mail being
		// turned off.
		if (mailer != null && mailer.isMailEnabled()) {
			object.put("statusCode", 0); //$NON-NLS-1$
		} else {
			object.put("statusCode", 1); //$NON-NLS-1$
		}
		return object.toString();
	}	
}
