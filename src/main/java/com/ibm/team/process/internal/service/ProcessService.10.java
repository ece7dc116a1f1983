package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.rest.representations.security.OperationActionsRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationCategoriesRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationDeclarationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationDeclarationsRepresentation;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService,
		IServiceContext, IProcessInternalServerService {

	public IProcessAttachment getProcessAttachment(IProcessContainerHandle containerHandle, String attachmentPath)
			throws TeamRepositoryException {
		// Looks up the attachment by its owning container's id and its path, asking for at most
		// one result.
		BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel queryModel = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate itemIdPredicate = queryModel.internalOwningItem().itemId()
				._eq(query.newUUIDArg());
		IPredicate pathPredicate = queryModel.path()._eq(query.newStringArg());
		query.filter(itemIdPredicate._and(pathPredicate));
		// The arguments must follow the order in which the query args were created: the UUID
		// first, then the path string.
		IItemQueryPage page = getService(IQueryService.class).queryItems(query,
				new Object[] { containerHandle.getItemId(), attachmentPath }, 1);
		// When nothing matches, null is returned. Otherwise only the first match is fetched, with
		// all its properties.
		if (page.getResultSize() > 0) {
			IRepositoryItemService irs = getService(IRepositoryItemService.class);
			return (IProcessAttachment) irs.fetchItem((IItemHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
		}
		return null;
	}

	@Override
	public IProcessExtensionData getProcessExtensions(String owningApplicationKey, String projectUUID)
			throws TeamRepositoryException {
		// The four local extension lists must be set before the front-app elements are added.
		// Those elements are appended onto the "configurationPoints" list already stored in
		// rtnValue.
		IProcessExtensionData rtnValue = AdvicePackage.eINSTANCE.getAdviceFactory().createProcessExtensionData();

		/**
		 * pre-populate the elements structure for this data transfer object
		 */
	
		/**
		 * configurationPoints are extension points defined in this service, or any other service that implements 
		 * an operation, event, etc. that supports extension of advice or configuration points that this service provides 
		 */
		rtnValue.setConfigurationElements("configurationPoints", getConfigurationElements("configurationPoints"));

		/**
		 * operationParticipants are extension points represent participants (implementors or advisors) that 
		 * participate in operations defined by this service
		 */
		rtnValue.setConfigurationElements("operationParticipants", getConfigurationElements("operationParticipants"));
		
		/**
		 * operationAdvisors are extension points that represent advisors that will offer advice in the course of 
		 * an operation defined by this service
		 */

		rtnValue.setConfigurationElements("operationAdvisors", getConfigurationElements("operationAdvisors"));

		/**
		 * eventHandlers are extension points that represent handlers of events that are 
		 * published by this service
		 */
		rtnValue.setConfigurationElements("eventHandlers", getConfigurationElements("eventHandlers"));
		
		/*
		 * the code below adds operation extensions from other registered front-end
		 * applications (aka front apps, friends, fronting apps) to the available
		 * operations defined by the process service.
		 */
		rtnValue.getConfigurationElements("configurationPoints").addAll(
					getOperationConfigurationElementsFromFrontApps(owningApplicationKey, projectUUID));

		return rtnValue;
	}
	
	/**
	 * Finds the extension point, and returns a list of DTO IConfigurationElements
	 * 
	 * @param extensionPointId
	 * @return a list of configuration elements
	 */
	private List getConfigurationElements(String extensionPointId) throws TeamRepositoryException {
		List dtoConfigurationElements = new ArrayList();
		// An extension point with no contributions gives an empty array and so an empty list.
		// Nothing here returns null.
		IConfigurationElement[] configurationElements = ClientLocalizingExtensionRegistry.getDefault().
				getConfigurationElementsFor("com.ibm.team.process.service", extensionPointId); 
		for (int i=0; i<configurationElements.length; ++i) {
			dtoConfigurationElements.add(createConfigurationElementDTO(configurationElements[i]));
		}
		return dtoConfigurationElements;
	}
	
	/**
	 * Fetches and converts service descriptions of process operations from other front apps.
	 * 
	 * @return Process operation extension point configuration elements
	 * @throws TeamRepositoryException
	 */
	private List getOperationConfigurationElementsFromFrontApps(String owningApplicationKey, String projectUUID)
			throws TeamRepositoryException {
		List rtnValue = new ArrayList();
		List<IFriend> friends = null;
		// The key is normalized before the comparison below, so the friend id is matched against
		// the populated value, not the raw argument.
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		if (friendsConfig != null) {
			// Retrieve all available friends
			friends = friendsConfig.getFriends(true);	
		}
		
		// No friends config, or an empty friends list, returns an empty list. The caller then
		// keeps only the locally registered extensions.
		if (friends != null && friends.size() > 0) {
			// Iterate over friends
			int friendsIndex = 0;
			while (friendsIndex < friends.size()) {
				IFriend friend = friends.get(friendsIndex);
				/**
				 * Only return operations for the friend's whose id matches the input owningApplicationKey,
				 * which will keep the operations separated from other friend operations that may be visible in other apps.
				 */
				if (friend.isInternal() && owningApplicationKey.equals(friend.getId())) {
					//pass the project area - process area information to the fronting app
					String projectAreaUrl = null;
					// Without a project UUID no context parameter is added, and the front app's
					// URLs are called exactly as advertised.
					if (projectUUID != null) {
						IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectUUID), null);
						projectAreaUrl = PublicProcessAreaURIHelper.makeProjectAreasURI(projectAreaHandle, this);
					}
					// get the URL from friend's advertised rootservices
					RootServicesUtil friendRootServicesUtil = RootServicesUtil
							.instance(friend.getRootServicesLocation().toString());
					String operationDeclarationsServiceUrl = friendRootServicesUtil.getService(
							"http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processOperationDeclarations");
					// A missing or blank declarations URL skips only the declarations. Categories
					// are still looked up on their own below.
					if (operationDeclarationsServiceUrl != null && operationDeclarationsServiceUrl.trim().length() > 0) {
						// rewrite the request to include project and process area information
						if (projectAreaUrl != null) {
							int questionMarkIndex = operationDeclarationsServiceUrl.indexOf("?");
							if (questionMarkIndex >= 0) {
								operationDeclarationsServiceUrl = operationDeclarationsServiceUrl.replace("?", "?context=" + projectAreaUrl + "&");
							} else {
								int fragmentIndex = operationDeclarationsServiceUrl.indexOf("#");
								if (fragmentIndex >= 0) {
									operationDeclarationsServiceUrl = operationDeclarationsServiceUrl.replace("#", "?context=" + projectAreaUrl + "#");
								} else {
									// With neither a query nor a fragment, the context is appended
									// as the only parameter.
									operationDeclarationsServiceUrl = operationDeclarationsServiceUrl + "?context=" + projectAreaUrl;
								}
							}
						}
						//get the operation declarations represented and converted as operation configuration elements
						rtnValue.addAll(getOperationDeclarationsConfigurationElementsFromFrontApp(friend.getId(), operationDeclarationsServiceUrl));
					}
					// Categories are used to organize process operations in the UI
					String operationCategoriesServiceUrl = friendRootServicesUtil.getService(
							"http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processOperationCategories");
					if (operationCategoriesServiceUrl != null && operationCategoriesServiceUrl.trim().length() > 0) {
						//get the categories represented and converted as category configuration elements
						rtnValue.addAll(getOperationCategoriesConfigurationElementsFromFrontApp(friend.getId(), operationCategoriesServiceUrl));
					}
				}
				friendsIndex++;
			}
		}
		return rtnValue;
	}

	/**
	 * Fetches the fronting apps process operation declarations from the named service
	 * using OAuth and converts them to operation configuration elements
	 * 
	 * @param friendId
	 * @param operationDeclarationsServiceUrl
	 * @return
	 */
	private List getOperationDeclarationsConfigurationElementsFromFrontApp(String friendId, String operationDeclarationsServiceUrl) {
		List rtnValue = new ArrayList();

		// Any failure here (user fetch, OAuth keys, network, XML parsing) is logged, and an empty
		// list is returned for this friend. One unreachable front app therefore never fails
		// getProcessExtensions or stops the other friends.
		try {
			IContributor userContributor = (IContributor) getService(IRepositoryItemService.class).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
			IOAuthImplicitKeyService s = getService(IOAuthImplicitKeyService.class);
			// The request is signed with the key and secret for "com.ibm.team.process" paired with
			// the authenticated user's id. The token is obtained for that same key and user, so
			// the front app sees the current user.
			IOAuthImplicitKeyService.KeyAndSecret kas = s.getKeyAndSecret("com.ibm.team.process", userContributor.getUserId());
			OAuthConsumerProperties props = new OAuthConsumerProperties(kas.key, kas.secret);
			String accessToken = s.getAccessToken(kas.key, userContributor.getUserId());
			OAuthAccessToken token = new OAuthAccessToken(accessToken, kas.secret);
			OAuthEnabledHttpClient client = new OAuthEnabledHttpClient(props, token);
			HttpGet getDeclarations = new HttpGet(operationDeclarationsServiceUrl);
			// The caller's language is forwarded so the front app can localize names and
			// descriptions. A blank value sends no header at all.
			String language = getAcceptLanguage();
			if (language != null && language.trim().length() > 0) {
				getDeclarations.addHeader("Accept-Language", language);
			}
			URI scmUri = getDeclarations.getURI();
			// URI.getPort returns -1 when the URL has no explicit port, and HttpHost then falls
			// back to the scheme's default port.
			HttpHost scmHost = new HttpHost(scmUri.getHost(), scmUri.getPort(), scmUri.getScheme());
		
			HttpResponse getDeclarationsResponse = client.send(scmHost, getDeclarations, true);
			int status = getDeclarationsResponse.getStatusLine().getStatusCode();
			// A non-200 status also yields an empty list, but nothing is logged for it.
			if (status == HttpServletResponse.SC_OK) {
				OperationDeclarationsRepresentation operationsRep = new OperationDeclarationsRepresentation();
				// EntityUtils uses the charset declared by the response and falls back to UTF-8
				// only when none is given.
				operationsRep.fromXml(EntityUtils.toString(getDeclarationsResponse.getEntity(), "UTF-8"));
				if (operationsRep.operationDeclarations != null && operationsRep.operationDeclarations.length > 0) {
					for (OperationDeclarationRepresentation operationDeclarationRep: operationsRep.operationDeclarations) {
						rtnValue.add(createOperationConfigurationElementDTO(friendId, operationDeclarationRep));
					}
				}
			}
		} catch (Exception e) {
			ProcessServicePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "com.ibm.team.process.service", NLS.bind(
									Messages.getServerString("ProcessService.207"), operationDeclarationsServiceUrl), e)); //$NON-NLS-1$
		}
		
		return rtnValue;
	}
	
	/**
	 * Fetches the fronting apps process operation categories from the named service
	 * using OAuth and converts them to configuration elements
	 * 
	 * @param friendId
	 * @param operationCategoriesServiceUrl
	 * @return
	 */
	private List getOperationCategoriesConfigurationElementsFromFrontApp(String friendId, String operationCategoriesServiceUrl) {
		List rtnValue = new ArrayList();

		try {
			IContributor userContributor = (IContributor) getService(IRepositoryItemService.class).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
			IOAuthImplicitKeyService s = getService(IOAuthImplicitKeyService.class);
			IOAuthImplicitKeyService.KeyAndSecret kas = s.getKeyAndSecret("com.ibm.team.process", userContributor.getUserId());
			OAuthConsumerProperties props = new OAuthConsumerProperties(kas.key, kas.secret);
			String accessToken = s.getAccessToken(kas.key, userContributor.getUserId());
			OAuthAccessToken token = new OAuthAccessToken(accessToken, kas.secret);
			OAuthEnabledHttpClient client = new OAuthEnabledHttpClient(props, token);
			HttpGet getCategories = new HttpGet(operationCategoriesServiceUrl);
			String language = getAcceptLanguage();
			if (language != null && language.trim().length() > 0) {
				getCategories.addHeader("Accept-Language", language);
			}
			URI scmUri = getCategories.getURI();
			HttpHost scmHost = new HttpHost(scmUri.getHost(), scmUri.getPort(), scmUri.getScheme());
		
			HttpResponse getCategoriesResponse = client.send(scmHost, getCategories, true);
			int status = getCategoriesResponse.getStatusLine().getStatusCode();
			if (status == HttpServletResponse.SC_OK) {
				OperationCategoriesRepresentation categoriesRep = new OperationCategoriesRepresentation();
				categoriesRep.fromXml(EntityUtils.toString(getCategoriesResponse.getEntity(), "UTF-8"));
				if (categoriesRep.categories != null && categoriesRep.categories.length > 0) {
					for (OperationCategoriesRepresentation.CategoryRepresentation categoryRep: categoriesRep.categories) {
						rtnValue.add(createCategoryConfigurationElementDTO(friendId, categoryRep));
					}
				}
			}
		} catch (Exception e) {
			ProcessServicePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "com.ibm.team.process.service", NLS.bind(
									Messages.getServerString("ProcessService.208"), operationCategoriesServiceUrl), e)); //$NON-NLS-1$
		}
		
		return rtnValue;
	}

	/**
	 * Returns the incoming request's Accept-Language header. It falls back to the JVM default
	 * locale string (for example "en_US") when there is no current service context, no HTTP
	 * request, or no such header.
	 */
	private String getAcceptLanguage() {
		String language;
		TeamServiceContext ringServiceContext = TeamServiceContext.getCurrent();
		if (ringServiceContext == null) {
			language = Locale.getDefault().toString();
		} else {
			HttpServletRequest httpRequest = ((ITeamServiceContext)ringServiceContext).getHttpServletRequest();
			if (httpRequest == null) {
				language = Locale.getDefault().toString();
			} else {
				language = httpRequest.getHeader("Accept-Language");
				if (language == null) {
					language = Locale.getDefault().toString();
					// The default locale string needs no CR/LF stripping, so it is returned at
					// once.
					return language;
				}
				// removes invalid characters like carriage returns and new lines
				language = language.replaceAll("[\n\r]", "");
			}
		}
		return language;
	}

	/**
	 * Wraps a plain text value as a "description" child element under the given namespace.
	 */
	private ConfigurationElement createDescriptionConfigurationElementDTO(String nameSpace, String value) {
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName("description"); //$NON-NLS-1$
		dtoElement.setInternalNamespaceIdentifier(nameSpace);
		dtoElement.setValue(value);
		return dtoElement;
	}
	
	/**
	 * Builds an "action" element, with its description (if any) as the first child followed by its
	 * nested sub-actions. The method recurses for each level of nesting, keeping the order the
	 * front app sent.
	 */
	private ConfigurationElement createActionConfigurationElementDTO(String nameSpace, OperationActionsRepresentation.ActionRepresentation actionRep) {
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName("action"); //$NON-NLS-1$
		dtoElement.setInternalNamespaceIdentifier(nameSpace);
		Map attributeMap = dtoElement.getAttributes();
		attributeMap.put("id", actionRep.id); //$NON-NLS-1$
		attributeMap.put("label", actionRep.name); //$NON-NLS-1$
		List internalChildren = dtoElement.getInternalChildren();
		if (actionRep.description != null) {
			internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, actionRep.description));
		}
		if (actionRep.actions != null && actionRep.actions.actions != null) {
			for (OperationActionsRepresentation.ActionRepresentation subAction: actionRep.actions.actions) {
				internalChildren.add(createActionConfigurationElementDTO(nameSpace, subAction));
			}
		}
		return dtoElement;
	}
	

	//Categories are used to organize process operations in the UI
	private ConfigurationElement createCategoryConfigurationElementDTO(String nameSpace, com.ibm.team.process.internal.common.rest.representations.security.OperationCategoriesRepresentation.CategoryRepresentation categoryRep) {
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName("category"); //$NON-NLS-1$
		dtoElement.setInternalNamespaceIdentifier(nameSpace);
		Map attributeMap = dtoElement.getAttributes();
		attributeMap.put("id", categoryRep.id); //$NON-NLS-1$
		attributeMap.put("name", categoryRep.name); //$NON-NLS-1$
		if (categoryRep.description != null) {
			List internalChildren = dtoElement.getInternalChildren();
			internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, categoryRep.description));
		}
		return dtoElement;
	}
	

	/**
	 * Creates the operation from the OperationDeclaration
	 */
	private ConfigurationElement createOperationConfigurationElementDTO(String nameSpace, OperationDeclarationRepresentation operationDeclarationRep) {
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		// Only the exact type "project" maps to "projectOperation". Any other value, including
		// null, maps to a plain "operation".
		if ("project".equals(operationDeclarationRep.type)) { //$NON-NLS-1$
			dtoElement.setName("projectOperation"); //$NON-NLS-1$					
		} else {
			dtoElement.setName("operation"); //$NON-NLS-1$		
		}
		// The friend id is used as the namespace, which marks every generated element with the
		// front app that declared it.
		dtoElement.setInternalNamespaceIdentifier(nameSpace);
		Map attributeMap = dtoElement.getAttributes();
		attributeMap.put("id", operationDeclarationRep.id); //$NON-NLS-1$
		attributeMap.put("name", operationDeclarationRep.name); //$NON-NLS-1$
		attributeMap.put("id", operationDeclarationRep.id); //$NON-NLS-1$
		attributeMap.put("categoryId", operationDeclarationRep.categoryId); //$NON-NLS-1$
		// The flags are stored in their string form, because the attribute map holds text values
		// the way configuration element attributes do.
		attributeMap.put("allowsBehaviorSpecification", operationDeclarationRep.allowsBehaviorSpecification + ""); //$NON-NLS-1$ //$NON-NLS-2$
		attributeMap.put("allowsPermissionSpecification", operationDeclarationRep.allowsPermissionSpecification + ""); //$NON-NLS-1$ //$NON-NLS-2$

		List internalChildren = dtoElement.getInternalChildren();
		if (operationDeclarationRep.description != null) {
			internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, operationDeclarationRep.description));
		}
		if (operationDeclarationRep.actions != null && operationDeclarationRep.actions.actions != null) {
			for (OperationActionsRepresentation.ActionRepresentation actionRep: operationDeclarationRep.actions.actions) {
				internalChildren.add(createActionConfigurationElementDTO(nameSpace, actionRep));
			}
		}
		return dtoElement;
	}
	
	/**
	 * 
	 * Recursively creates the configuration element and all sub-configuration elements
	 * as DTOs.
	 * 
	 * @param element
	 * @return the configuration with namespace initialized and properties and children added
	 */
	private ConfigurationElement createConfigurationElementDTO(IConfigurationElement element) {
		// Copies name, namespace, value, every attribute and every child recursively, so the
		// element tree keeps its shape.
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName(element.getName());
		dtoElement.setInternalNamespaceIdentifier(element.getNamespaceIdentifier());
		dtoElement.setValue(element.getValue());
		String[] attributeNames = element.getAttributeNames();
		Map attributeMap = dtoElement.getAttributes();
		for (int i=0; i<attributeNames.length; ++i) {
			attributeMap.put(attributeNames[i],element.getAttribute(attributeNames[i]));
		}
		IConfigurationElement[] children = element.getChildren();
		List internalChildren = dtoElement.getInternalChildren();
		for (int i=0; i<children.length; ++i) {
			internalChildren.add(createConfigurationElementDTO(children[i]));
		}
		return dtoElement;
	}
	
	/**
	 * Returns the direct children of the given parent that have a member in their hierarchy. If
	 * the parent is a team area these are its child teams; otherwise the parent is taken as a
	 * project area and these are the root teams.
	 */
	public ITeamArea[] findTeamAreaHierarchies(IContributor user, IProcessAreaHandle parent, String[] properties)
			throws TeamRepositoryException {
		IProcessArea parentArea = (IProcessArea) getService(IRepositoryItemService.class).fetchItem(parent, computeProperties(parent));
		
		IProjectArea projectArea;
		
		if (parentArea instanceof ITeamArea) {
			IProjectAreaHandle parentProjectArea = ((ITeamArea)parentArea).getProjectArea();
			
			// The team area hierarchy lives on the project area, so a team area parent requires a
			// second fetch of its project area.
			projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(parentProjectArea, computeProperties(parentProjectArea));
		} else {
			// Any parent that is not a team area is cast to a project area here.
			projectArea = (IProjectArea) parentArea;
		}
		
		ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();
		Set<ITeamAreaHandle> children;
		
		if (parentArea instanceof ITeamArea) {
			children = teamAreaHierarchy.getChildren((ITeamArea)parentArea);
		} else {
			children = teamAreaHierarchy.getRoots();
		}
		
		// Children are fetched one at a time, and the result follows the set's iteration order.
		List<ITeamArea> filteredChildren = new ArrayList<ITeamArea>(children.size());
		
		for (Iterator<ITeamAreaHandle> childrenTeamAreas = children.iterator(); childrenTeamAreas.hasNext(); ) {
			ITeamAreaHandle childTeamAreaHandle = childrenTeamAreas.next();
			ITeamArea childTeamArea = (ITeamArea) getService(IRepositoryItemService.class).fetchItem(childTeamAreaHandle, this.computeProperties(childTeamAreaHandle));
			
			if (hasMemberInHierarchy(user, childTeamArea, teamAreaHierarchy)) {
				filteredChildren.add(childTeamArea);
			}
		}
		
		// When no child qualifies, an empty array is returned, never null.
		return filteredChildren.toArray(new ITeamArea[filteredChildren.size()]);
	}
	
}
