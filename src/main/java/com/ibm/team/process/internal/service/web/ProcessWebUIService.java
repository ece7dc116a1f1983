/*
 * Serves the web UI's requests about project areas, team areas, timelines, iterations, process
 * definitions, access groups and the permission and operation behavior settings stored in process
 * XML. Read calls fetch items through the repository item and query services, page the results by
 * token, page number and page size, and turn them into RestFactory DTOs, building nested area and
 * iteration trees by recursion. Write calls such as postProjectArea and postTeamArea parse client
 * JSON, collect working copies in one list and save them together. Role, permission and behavior
 * edits are made as text splices on the stored specification or team customization XML, with the
 * model reparsed after each splice so its offsets stay valid; the final XML is then stored back as
 * content. Provider compatibility checks and project lookups reach friend servers over HTTP, and
 * the class keeps no per-instance state, fetching each service through getService on every call.
 */
package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseReadAccessListQueryModel;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationsForRoleDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerInfoDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.representations.enterprise.ProcessAboutRepresentation;
import com.ibm.team.process.internal.common.service.IRemoteProcessProviderMatcherService;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.enterprise.ProcessSharingException;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessVersionChecker;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.ProcessDescription;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.enterprise.util.ProcessProviderCacheMessageUtil;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderDTO;
import com.ibm.team.process.internal.common.rest.ProcessRoleDTO;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Arrays;
import com.ibm.icu.text.Collator;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.process.internal.common.TranslationEntry;
import com.ibm.team.process.internal.common.rest.ProjectLinkDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.process.internal.common.util.AbstractProcess;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.service.ClientMessages;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import java.io.StringReader;
import java.util.LinkedList;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ReadAccessList;
import com.ibm.team.process.internal.common.ReadAccessListHandle;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.service.ProcessItemComparisonUtil;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.utils.HashCode;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.repository.common.IItemType;
import java.util.Map;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.repository.common.utils.DateUtils;
import java.text.ParseException;
import java.util.ListIterator;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.internal.common.service.IProcessDefinitionTranslationService;
import com.ibm.team.process.internal.service.util.PermissionsLogUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.common.rest.LPAProjectAreaDTO;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.permission.SecurityHelper;
import java.net.URI;
import java.net.URISyntaxException;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IAccessGroupMember;
import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.query.BaseAccessGroupQueryModel;
import com.ibm.team.process.internal.common.rest.AccessGroupDTO;
import com.ibm.team.process.internal.common.rest.AccessGroupMemberDTO;
import com.ibm.team.process.service.IXMLConverter;
import org.eclipse.core.runtime.CoreException;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.TeamInvitationVariableDTO;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.repository.common.model.impl.ItemHandleImpl;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Services for web UI environments, that allow to work with
 * ProjectAreas, TeamAreas and timelines.
 */
@SuppressWarnings({"nls", "restriction"})
public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {
    // Text of an empty JSON object; postTeamArea compares member and admin parameters against the
    // same literal to skip parameters that carry no change.
    private static final String fgJSONEmpty = "{}";
    private static final Log fgLog = LogFactory.getLog(ProcessWebUIService.class);

    // Item id a client sends in place of an iteration type to clear the type; configureIterations
    // tests for the same literal and sets the type to null.
    private static final String ITERATION_TYPE_NONE = "com.ibm.team.process.internal.iteration.type.none"; //$NON-NLS-1$

    // Upper bounds of 250 for query filter arguments and result counts.
    private static final int MAX_FILTER_ARGS = 250;
    private static final int MAX_RESULT_LIMIT = 250;

    // JSON keys used by the permission and behavior change payloads; the parsing methods further
    // down spell the same keys inline, so a rename here must be mirrored there.
    public static final String ACTION_PATHS = "actionPaths"; //$NON-NLS-1$
    public static final String ADD_CONST = "add"; //$NON-NLS-1$
    // User ids that getContributors leaves out when hideAdminGuest or hideUnassigned is set; that
    // method uses the same literals.
    private static final String ADMIN_USERID = "ADMIN"; //$NON-NLS-1$
    private static final String DEFINITION_ID = "definitionId"; //$NON-NLS-1$
    public static final String DEVELOPMENT_LINE_TO_ITERATION_PATHS = "developmentLineToIterationPaths"; //$NON-NLS-1$
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    private static final String EXPLANATION = "explanation"; //$NON-NLS-1$
    private static final String FINAL = "final"; //$NON-NLS-1$
    public static final String GRANTED = "granted"; //$NON-NLS-1$
    private static final String OVERIDE_CLEARED = "overrideCleared"; //$NON-NLS-1$    
    private static final String GUEST_USERID = "GUEST"; //$NON-NLS-1$
    public static final String ID_TO_ROLES_TO_OPERATIONS = "idToRolesToOperations"; //$NON-NLS-1$
    public static final String ITEM_ID = "itemId"; //$NON-NLS-1$
    public static final String STATE_ID = "stateId"; //$NON-NLS-1$
    public static final String ITERATION_PATH = "iterationPath"; //$NON-NLS-1$
    public static final String PROJECT_AREA_ITEM_ID = "projectAreaItemId"; //$NON-NLS-1$
    public static final String PROCESS_AREA_ITEM_ID = "processAreaItemId"; //$NON-NLS-1$
    // Item id value that asks a post method to create a new item instead of fetching a stored
    // state; new timelines, iterations and iteration types use ids that merely start with it.
    public static final String ITEMID_NEW = "new"; //$NON-NLS-1$
    // Declared as Object, and setProcessProvider compares incoming provider strings with it
    // through equals, so the string "none" clears a local or remote provider.
    private static final Object ITEMID_NONE = "none"; //$NON-NLS-1$
    private static final String PROJECT_AREA_CONST = "projectArea"; //$NON-NLS-1$
    public static final String REMOVE_CONST = "remove"; //$NON-NLS-1$
    public static final String REVOKED = "revoked"; //$NON-NLS-1$
    private static final String ROLES_CONST = "roles"; //$NON-NLS-1$
    public static final String ROLES_TO_OPERATIONS = "rolesToOperations"; //$NON-NLS-1$
    private static final String TYPE_CONST = "type"; //$NON-NLS-1$
    private static final String UNASSIGNED_USERID = "unassigned"; //$NON-NLS-1$
    private static final String USER_ID = "userId"; //$NON-NLS-1$
    private static final String UTF8 = "UTF-8"; //$NON-NLS-1$
    private static final String PROVIDER_ROOT_SERVICES_URL_PARAMETER = "providerRootServicesUrl"; //$NON-NLS-1$
    private static final String OWNING_APPLICATION_KEY_PARAMETER = "owningApplicationKey"; //$NON-NLS-1$
    private static final String APPLICATION_ROOT_SERVICES_URL = "applicationRootServicesUrl"; //$NON-NLS-1$
    private static final String ROOTSERVICES = "rootservices"; //$NON-NLS-1$
    public static final String DEFINED_ROLES = "definedRoles"; //$NON-NLS-1$
    public static final String ID = "id"; //$NON-NLS-1$
    public static final String LABEL = "label"; //$NON-NLS-1$
    public static final String DESCRIPTION = "description"; //$NON-NLS-1$
    public static final String CARDINALITY = "cardinality"; //$NON-NLS-1$
    
    // Built once when the class loads; the query has no filter, so getProjectAreas returns every
    // project area the caller may read.
    private static final IItemQuery ALL_PROJECT_AREAS_QUERY = createAllProjectAreasQuery();
    
    // Change-type codes for permission and behavior edits: 0 project configuration, 1 team
    // configuration, 2 development line, 3 iteration type, 4 iteration; getOverrideChangeType maps
    // 1 to 4 onto 5 to 8, and 0 has no clear-override code.
    public static final int PROJECT_CONFIGURATION_CHANGE = 0;
    public static final int TEAM_CONFIGURATION_CHANGE = 1;
    public static final int DEVELOPMENT_LINE_CHANGE = 2;
    public static final int ITERATION_TYPE_CHANGE = 3;
    public static final int ITERATION_CHANGE = 4;
    public static final int TEAM_CONFIGURATION_CLEAR_OVERRIDE = 5;
    public static final int DEVELOPMENT_LINE_CLEAR_OVERRIDE = 6;
    public static final int ITERATION_TYPE_CLEAR_OVERRIDE = 7;
    public static final int ITERATION_CLEAR_OVERRIDE = 8;

    // License operation ids checked by getProcessAuthoringLicenses in array order; each is
    // reported by the part after its last dot, such as readShared.
    private static final String PROCESS_AUTHORING_READ_SHARED_SUPPORT_ID = "com.ibm.team.processauthoring.readShared"; //$NON-NLS-1$
    private static final String PROCESS_AUTHORING_WRITE_PRIVATE_SUPPORT_ID = "com.ibm.team.processauthoring.writePrivate"; //$NON-NLS-1$
    private static final String PROCESS_AUTHORING_WRITE_SHARED_SUPPORT_ID = "com.ibm.team.processauthoring.writeShared"; //$NON-NLS-1$
    private static final String[] PROCESS_AUTHORING_OPERATION_IDS = new String[] {
        PROCESS_AUTHORING_READ_SHARED_SUPPORT_ID,
        PROCESS_AUTHORING_WRITE_PRIVATE_SUPPORT_ID,
        PROCESS_AUTHORING_WRITE_SHARED_SUPPORT_ID };

    // Service types looked up through the discovery service to find the project creation page and
    // the user-projects query of the linked-project service.
    public static final String SERVICE_TYPE_LPA_USER_PROJECTS = "http://galbenia.net/xmlns/foundation/lpa/1.0/UserProjects";  //$NON-NLS-1$
    public static final String SERVICE_TYPE_LPA_PROJECT_CREATION = "http://galbenia.net/xmlns/foundation/lpa/1.0/ProjectCreationUI";  //$NON-NLS-1$
    // Query prefix, namespace prefixes and element names that getLPAContainingProjectAreaUrl and
    // parseUserProjectsResponse use to build the request and read its RDF/XML answer.
    private static final String CONTAINER_QUERY = "?container="; //$NON-NLS-1$
    private static final String LPA_NAMESPACE = "lpa"; //$NON-NLS-1$
    private static final String LPA_PROJECT_AREA_NODE = "Project"; //$NON-NLS-1$
    private static final String RDF_NAMESPACE = "rdf"; //$NON-NLS-1$
    private static final String LPA_PROJECT_AREA_URL_ATTRIBUTE = "about"; //$NON-NLS-1$
    private static final String LPA_PROJECT_AREA_NAME_NODE = "title"; //$NON-NLS-1$

    // Codes of the member JSON sent to postAccessGroup: action 1 adds and 0 removes; type 0 is a
    // project area, 1 a team area and 2 a contributor.
    private static final int ACCESS_MEMBER_ADD_ACTION = 1;
    private static final int ACCESS_MEMBER_REMOVE_ACTION = 0;
    private static final int ACCESS_MEMBER_PROJECT_AREA_TYPE = 0;
    private static final int ACCESS_MEMBER_TEAM_AREA_TYPE = 1;
    private static final int ACCESS_MEMBER_CONTRIBUTOR_TYPE = 2;

    // Keys of the operation behavior JSON read by changeOperationBehavior and
    // processOperationBehaviorConfiguration.
    private static final String CONTEXT_ID = "contextId"; //$NON-NLS-1$
    private static final String UPDATED = "updated"; //$NON-NLS-1$
    private static final String CONFIGURED = "configured"; //$NON-NLS-1$
    private static final String FINAL_OP = "finalOp"; //$NON-NLS-1$
    private static final String PRECONDITIONS = "preconditions"; //$NON-NLS-1$
    private static final String FOLLOWUP_ACTIONS = "followup-actions"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String NOT_OPTIONAL = "notOptional"; //$NON-NLS-1$
    private static final String NAMESPACE = "namespace"; //$NON-NLS-1$
    private static final String CONTENT = "content"; //$NON-NLS-1$

    // Status codes returned in ProcessProviderContainerInfoDTO; only PROVIDER_CONTAINER_OK comes
    // with a providers service URL.
    private static final int PROVIDER_CONTAINER_OK = 0;
    private static final int PROVIDER_CONTAINER_ERROR_INCOMPATIBLE_TYPE = 1;
    private static final int PROVIDER_CONTAINER_ERROR_INCOMPATIBLE_VERSION = 2;
    private static final int PROVIDER_CONTAINER_ERROR_CONNECTION_PROBLEM = 4;
    // Provider type identifier for which the older-release compatibility check demands at least
    // version 4.01 instead of 4.0.
    private static final String APP_ID_QM = "http://galbenia.net/application/qm"; //$NON-NLS-1$

    // Returns one page of the contributors on a project area's read access list, sorted by name in
    // the client's locale, optionally narrowed by a name search with '*' and '?' wildcards. The
    // count holds the full number of matches, not the page size. A missing or blank
    // projectAreaItemId raises IllegalArgumentException.
    public ResultSetDTO getMembersWithReadAccess(IProcessRestService.ParmsGetMembersWithReadAccess parms) throws TeamRepositoryException {
        if ((parms.projectAreaItemId != null) && (parms.projectAreaItemId.trim().length() != 0)) {
            IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaItemId), null);
            BaseReadAccessListQueryModel.ReadAccessListQueryModel projectAreaModel = BaseReadAccessListQueryModel.ReadAccessListQueryModel.ROOT;

            // query with order and pagination
            IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(projectAreaModel);
            // The select order fixes the row columns read below: 0 user id, 1 name, 2 email, 3
            // archived, 4 item id.
            query.select(projectAreaModel.internalContributors().userId());
            query.select(projectAreaModel.internalContributors().name());
            query.select(projectAreaModel.internalContributors().emailAddress());
            query.select(projectAreaModel.internalContributors().archived());
            query.select(projectAreaModel.internalContributors().itemId());
            
            // Positional query arguments; they must be added in the same order as the placeholders
            // created by newItemHandleArg and newStringArg.
            ArrayList argsList = new ArrayList();

            argsList.add(projectAreaHandle);

            IPredicate filter = projectAreaModel.projectArea()._eq(query.newItemHandleArg());

            if ((parms.searchTerm != null) && (parms.searchTerm.trim().length() > 0)) {
                // Client wildcards become SQL LIKE wildcards, '*' to '%' and '?' to '_', so a
                // search for "jo*" matches any name starting with "jo", ignoring case.
                argsList.add(parms.searchTerm.replace('*', '%').replace('?', '_'));
                filter = filter._and(projectAreaModel.internalContributors().name()._ignoreCaseLike(query.newStringArg()));
            }

            query.filter(filter);
            query.orderByAscUsingLocale(projectAreaModel.internalContributors().name());

            // The first query already returns page zero, at most pageSize rows, and a token for
            // later pages.
            IDataQueryPage dataQueryPage = getQueryService().queryData(query, argsList.toArray(),
                    parms.pageSize);
            ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
            resultSet.setCount(dataQueryPage.getResultSize());
            
            // pageNum is zero based: with pageSize 10, pageNum 2 and 35 matches, fetchPage reads
            // from offset 20 and returns rows 20 to 29. When all matches fit in one page the first
            // page is kept whatever pageNum says.
            if ((dataQueryPage.getResultSize() > parms.pageSize) && (parms.pageNum > 0)) {
                dataQueryPage = (IDataQueryPage) getQueryService().fetchPage(dataQueryPage.getToken(), parms.pageNum * parms.pageSize, parms.pageSize);
            }

            for (int i = 0; i < dataQueryPage.getSize(); i++) {
                IDataRow row = dataQueryPage.getRow(i);
                ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();

                // Column indices follow the select order set above.
                contribDTO.setUserId(row.getString(0));
                contribDTO.setName(row.getString(1));
                contribDTO.setEmailAddress(row.getString(2));
                contribDTO.setArchived(row.getBoolean(3));
                contribDTO.setItemId(row.getUUID(4).getUuidValue());
                
                resultSet.getElements().add(contribDTO);
            }

            return resultSet;
        } else {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "projectAreaItemId")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    // Returns up to pageSize members of a project or team area with their role assignments, plus a
    // result token for later requests. A non-empty requestToken reuses the server-side query at
    // offset pageNum times pageSize; when the server has expired it, the query runs again. A
    // pageSize of 0 means all members.
    @Override
    public PagedMembersDTO getMembersPaged(ParmsGetMembers parms) throws TeamRepositoryException {

        if ((parms.processAreaItemId == null) || (parms.processAreaItemId.trim().length() == 0)) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "projectAreaItemId")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // Paging without a page size has no meaning, so a nonzero pageNum requires a nonzero
        // pageSize.
        if ( ( parms.pageNum != 0 ) && ( parms.pageSize == 0 ) ) {
            throw new IllegalArgumentException( Messages.getClientString( "ProcessWebUIService.IllegalPageSize2" ) ); //$NON-NLS-1$
        }
        
        // 0 becomes Integer.MAX_VALUE so the collecting loop below gathers every member; the check
        // above guarantees pageNum is 0 then, so pageNum times pageSize cannot overflow.
        parms.pageSize = parms.pageSize != 0 ? parms.pageSize : Integer.MAX_VALUE;
        
        IDataQueryPage dataQueryPage = null;
        
        if ( ( parms.requestToken != null ) && ( !parms.requestToken.equals( EMPTY_STRING ) ) ) {
            try {
                // Offset into the cached result: pageNum 3 with pageSize 20 starts at row 60.
                dataQueryPage = (IDataQueryPage) getQueryService().fetchPage( UUID.valueOf( parms.requestToken ), (parms.pageNum * parms.pageSize),
                    parms.pageSize );

            } catch (QueryExpiredException e) {
                // server expired token, fall through and construct a new token
                dataQueryPage = runMembersPagedQuery( parms );

            }
        } else {
            dataQueryPage = runMembersPagedQuery( parms );
        }
            
        // The count reports the full result size of the query, not the number of members in this
        // response.
        ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
        resultSet.setCount(dataQueryPage.getResultSize());
        PagedMembersDTO result = RestFactory.eINSTANCE.createPagedMembersDTO();
        result.setResultToken(dataQueryPage.getToken().getUuidValue());

        // The full process area and its server process are needed to resolve each member's roles.
        IRepositoryItemService itemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
        IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
        IProcessArea processArea = (IProcessArea) itemService.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = getProcessServerService().getServerProcess(processArea);
        
        // Collects rows across query pages until pageSize members are gathered or the result ends;
        // pages after the first are read 512 rows at a time from the next start position.
        int fetchedSoFar = 0;
        while (dataQueryPage != null) {
            for (int i = 0; i < dataQueryPage.getSize(); i++){
                // Rows beyond pageSize in the current page are read past but not added, so exactly
                // min(pageSize, remaining) members are returned.
                if (fetchedSoFar < parms.pageSize) {
                    IDataRow row = dataQueryPage.getRow(i);
                    ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();
    
                    contribDTO.setUserId(row.getString(0));
                    contribDTO.setName(row.getString(1));
                    contribDTO.setEmailAddress(row.getString(2));
                    contribDTO.setArchived(row.getBoolean(3));
                    contribDTO.setItemId(row.getUUID(4).getUuidValue());
                    IContributorHandle contrib = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contribDTO.getItemId()), null);
                    // Adds the member's assigned roles and then the default role.
                    addRolesToContribDTO(contribDTO, contrib, serverProcess, processArea);
                    resultSet.getElements().add(contribDTO);
                    fetchedSoFar++;
                }
            }
            
            // Another page is fetched only while the query has more rows and the quota is not yet
            // met; otherwise the loop ends by clearing the page.
            if (dataQueryPage.hasNext() && (parms.pageSize > fetchedSoFar)) {
                dataQueryPage = (IDataQueryPage) getQueryService().fetchPage(dataQueryPage.getToken(), dataQueryPage.getNextStartPosition(), 512);
            } else {
                dataQueryPage = null;
            }
        }

        result.setMembers(resultSet);
            
        return result;
    }

    // Runs the member query for a process area: contributors selected in the same column order as
    // getMembersWithReadAccess, filtered by the area's item id and sorted by name in the client's
    // locale, then positioned at the requested page when the result spans several pages.
    private IDataQueryPage runMembersPagedQuery(ParmsGetMembers parms) throws TeamRepositoryException {
        BaseProcessAreaQueryModel.ProcessAreaQueryModel model = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        query.select(model.contributors().userId());
        query.select(model.contributors().name());
        query.select(model.contributors().emailAddress());
        query.select(model.contributors().archived());
        query.select(model.contributors().itemId());

        IPredicate filter = model.itemId()._eq(query.newUUIDArg());

        query.filter( filter );
        query.orderByAscUsingLocale(model.contributors().name());
        
        IDataQueryPage dataQueryPage = getQueryService().queryData(query, new Object[] { UUID.valueOf( parms.processAreaItemId ) },
            parms.pageSize);
        
        // Same page rule as elsewhere: offset pageNum times pageSize, applied only when the
        // matches exceed one page and pageNum is above 0.
        if ((dataQueryPage.getResultSize() > parms.pageSize) && (parms.pageNum > 0)) {
            dataQueryPage = (IDataQueryPage) getQueryService().fetchPage(dataQueryPage.getToken(), (parms.pageNum * parms.pageSize), parms.pageSize);
        }
        
        return dataQueryPage;
    }

    // Reads permission configurations by context: 1 treats processAreaItemId as a project area and
    // reads its process extensions; 2 treats it as a team area and reads with the extensions of
    // the team's project area; any other value raises IllegalArgumentException.
    @Override
    public PermissionConfigurationDTO[] getPermissions(ParmsGetConfiguration parms)
    throws TeamRepositoryException
{
    switch (parms.processAreaContext)
    {
        case 1:
            return new ProjectAreaConfigurationReader(getProcessService().getProcessExtensions(parms.owningApplicationKey, parms.processAreaItemId), this).getPermissions(parms);
        case 2:
            // Extensions are registered per project area, so a team area is fetched only to learn
            // which project it belongs to.
            ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
            ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
            return new TeamAreaConfigurationReader(getProcessService().getProcessExtensions(parms.owningApplicationKey, teamArea.getProjectArea().getItemId().getUuidValue()), this, parms.processAreaItemId).getPermissions(parms);
        default:
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionContext"), Integer.valueOf(parms.processAreaContext))); //$NON-NLS-1$
    }
}

    // Reads operation behavior configurations with the same context rules as getPermissions: 1 for
    // a project area, 2 for a team area using its project's extensions, anything else rejected.
    @Override
    public OperationBehaviorConfigurationDTO[] getOperationBehavior(ParmsGetConfiguration parms)
    throws TeamRepositoryException
{
    switch (parms.processAreaContext)
    {
        case 1:
            return new ProjectAreaConfigurationReader(getProcessService().getProcessExtensions(parms.owningApplicationKey, parms.processAreaItemId), this).getOperationBehavior(parms);
        case 2:
            ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
            ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
            return new TeamAreaConfigurationReader(getProcessService().getProcessExtensions(parms.owningApplicationKey, teamArea.getProjectArea().getItemId().getUuidValue()), this, parms.processAreaItemId).getOperationBehavior(parms);
        default:
            throw new IllegalArgumentException("The operation behavior context contains invalid value: " + parms.processAreaContext); //$NON-NLS-1$
    }
}

    // Returns permission configurations grouped by role, using the same context dispatch as
    // getPermissions: 1 for a project area, 2 for a team area whose project's extensions are used.
    @Override
    public PermissionConfigurationsForRoleDTO[] getPermissionsForAllRoles(ParmsGetConfiguration parms)
        throws TeamRepositoryException {
        PermissionConfigurationsForRoleDTO[] result;
        switch (parms.processAreaContext) {
        case 1:
            result = new ProjectAreaConfigurationReader(getProcessService().getProcessExtensions(parms.owningApplicationKey, parms.processAreaItemId), this)
                    .getPermissionsForAllRoles(parms);
            break;
        case 2:
            ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
            ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);

            result = 
                new TeamAreaConfigurationReader(
                    getProcessService().getProcessExtensions(parms.owningApplicationKey, teamArea.getProjectArea().getItemId().getUuidValue()), this, parms.processAreaItemId)
                    .getPermissionsForAllRoles(parms);
            break;
        default:
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionContext"), Integer.valueOf(parms.processAreaContext))); //$NON-NLS-1$
        }
        
        return result;
    }    

    // Returns the scopes in which permissions are configured for each role; the readers are built
    // without process extension data, and context values other than 1 or 2 are rejected.
    @Override
    public PermissionsScopesForRoleDTO[] getConfiguredPermissionsScopes(ParmsGetConfiguredPermissionsScopes parms)
        throws TeamRepositoryException {

        switch(parms.processAreaContext) {

        case 1:
            return new ProjectAreaConfigurationReader(null, this).getConfiguredPermissionsScopes(parms);

        case 2:
            return new TeamAreaConfigurationReader(null, this, parms.processAreaItemId).getConfiguredPermissionsScopes(parms);

        default:
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionContext"), //$NON-NLS-1$
                                                        Integer.valueOf(parms.processAreaContext)));
        }
    }

    // Returns the user's project areas, each holding the user's non-archived team areas and their
    // ancestors. The user is named by userId or, when that is blank, by contributor itemId; if
    // both are blank the call fails, and an unknown userId raises ItemNotFoundException.
    public ProcessAreaDTO[] getProcessAreasForUser(IProcessRestService.ParmsGetProcessAreasForUser parms)
            throws TeamRepositoryException {
        if (((parms.userId == null) || (parms.userId.trim().length() == 0)) && 
                ((parms.itemId == null) || (parms.itemId.trim().length() == 0))) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameterTwo"), new String[] { "userId", "itemId" }));  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }
        
        IContributorHandle contribHandle;
        // userId takes precedence when both identifiers are given.
        if ((parms.userId != null) && (parms.userId.trim().length() > 0)) {
            // get the handle for the contributor by userId
            contribHandle = getContributorHandle(parms.userId);
        } else {
            // create the contributor handle directly from the itemId
            contribHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
        }
        
        List projectAreaDTOs = getUserProjectAreaHierarchy(contribHandle);

        return (ProcessAreaDTO[]) projectAreaDTOs.toArray(new ProcessAreaDTO[projectAreaDTOs.size()]);
    }

	/**
	 * Gets a list of ProcessAreaDTO objects for the non-archived project areas
	 * the user is a member of. For each project area the sub-tree of the user's
	 * non-archived team areas, together with their parent team areas, is added
	 * as children.
	 */	
	private List getUserProjectAreaHierarchy(
			IContributorHandle contribHandle)
			throws TeamRepositoryException
	{
		// The full contributor item is fetched because findTeamAreas below takes the contributor,
		// not its handle.
		IContributor user = (IContributor) getRepoItemService()
				.fetchItem( contribHandle, IRepositoryItemService.COMPLETE );
		
		// Add non archived project areas
		HashSet<String> userProjectAreaUUIDS = getProjectAreasUUIDsIncludeTeamAreaMembers(
				true, user ,null);

		// One handle per project id so all project areas come back in a single fetchItems call.
		IItemHandle[ ] projectAreaHandles = new IItemHandle[ userProjectAreaUUIDS
				.size() ];

		int handleIndex = 0;
		Iterator<String> uuidIterator = userProjectAreaUUIDS.iterator();

		while ( uuidIterator.hasNext() ) {
			String uuid = uuidIterator.next();
			projectAreaHandles[ handleIndex ] = IProjectArea.ITEM_TYPE
					.createItemHandle( UUID.valueOf( uuid ), null );
			handleIndex++;
		}

		// fetchItems returns items in the order of the handle array.
		IItem [] projectItems = getRepoItemService().fetchItems( projectAreaHandles,
				IRepositoryItemService.COMPLETE );

		List projectAreaDTOs = new ArrayList();
		for ( int i = 0; i < projectItems.length; i++ ) {
			IProjectArea currentProject = (IProjectArea) projectItems[ i ];

			// Team areas of this project that the user belongs to.
			ITeamArea [ ] usersTeamAreas = getProcessService().findTeamAreas( user,
					currentProject, IRepositoryItemService.COMPLETE );
			
			// Projects where the user has no team areas still appear, as nodes without children,
			// in the else branch.
			if ( usersTeamAreas.length != 0 ) {

				ProcessAreaDTO projectDTO = createProjectAreaDTO( currentProject );
				projectAreaDTOs.add( projectDTO );

				// Maps each team area already placed in the tree to its DTO, so an ancestor shared
				// by several of the user's teams is created only once.
				ItemHandleAwareHashMap placedTeamAreas = new ItemHandleAwareHashMap();

				ITeamAreaHierarchy hierarchy = currentProject
						.getTeamAreaHierarchy();

				for ( int j = 0; j < usersTeamAreas.length; j++ ) {
					ITeamArea currentTeamArea = usersTeamAreas[ j ];

					// Archived team areas and team areas already placed, for example as the
					// ancestor of an earlier team, are skipped.
					if ( !currentTeamArea.isArchived()
							&& !placedTeamAreas.containsKey( currentTeamArea ) ) {

						ProcessAreaDTO currentDTO = RestFactory.eINSTANCE
								.createProcessAreaDTO();

						// build the heirarchy
						while ( true ) {
							// Walks from the team area up through its parents. Example: user teams
							// A and B both under root team P; A creates nodes A and P and attaches
							// P to the project; B then finds P placed and attaches itself, giving
							// project, P, then A and B. Ancestors are added even when the user is
							// not a member of them.
							placedTeamAreas.put( currentTeamArea, currentDTO );
							currentDTO.setItemId( currentTeamArea.getItemId()
									.getUuidValue() );
							
							currentDTO.setName( currentTeamArea.getName() );

							// getParent returns null for a root team area, whose node hangs
							// directly under the project.
							ITeamAreaHandle parentTeamArea = hierarchy
									.getParent( currentTeamArea );

							//handle case of this being a top level team area
							if (parentTeamArea == null) {
								
								projectDTO.getChildren().add( currentDTO );
								
								break;
							} else {
							
								// The map lookup by handle finds an ancestor placed by an earlier
								// walk, which ends this walk.
								ProcessAreaDTO parentDTO = (ProcessAreaDTO) placedTeamAreas.get(parentTeamArea);
								
								if (parentDTO != null) {
									//we hit a node which has alread has parent so we are done
									parentDTO.getChildren().add( currentDTO );
									
									break;
								} else {
									//parentTeamArea has not been visited yet so create currentNode's parent in the DTO tree
									parentDTO = RestFactory.eINSTANCE
											.createProcessAreaDTO();
									
									parentDTO.getChildren().add( currentDTO );
									
									// set currentTeamArea = currentTeamArea's
									// parent
									currentTeamArea = (ITeamArea) getRepoItemService()
											.fetchItem(parentTeamArea,
													IRepositoryItemService.COMPLETE);
									currentDTO = parentDTO;
								} 
							}
						}
					}
				}
			} else {
				// projectDTO with no children add to root node list
				projectAreaDTOs.add( createProjectAreaDTO( currentProject ) );				
			}
		}
		return projectAreaDTOs;
	}

	// Builds a tree node for a project area holding only its item id and name.
	private ProcessAreaDTO createProjectAreaDTO(
			IProjectArea projectArea) {
		ProcessAreaDTO projectDTO = RestFactory.eINSTANCE
				.createProcessAreaDTO();
		projectDTO.setItemId( projectArea.getItemId().getUuidValue() );
		projectDTO.setName( projectArea.getName() );
		return projectDTO;
	}

	// Returns every readable, non-archived project area with its full team area tree, regardless
	// of owning application.
	public ProcessAreaDTO[] getProcessAreaHierarchies()
			throws TeamRepositoryException
	{
		return getProcessAreaHierarchies( null, false );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.process.internal.service.web.IProcessWebUIService#getProcessAreaHierarchiesWithApplicationContext(com.ibm.team.process.internal.service.web.IProcessWebUIService.ParmsGetProcessAreaHierarchies)
	 */
	@Override
	public ProcessAreaDTO[] getProcessAreaHierarchiesWithApplicationContext(
			ParmsGetProcessAreaHierarchies parms)
			throws TeamRepositoryException
	{
		// Resolves the owning application: an explicit key is normalized through
		// populateApplicationKey; otherwise the key is derived from applicationRootServicesUrl. If
		// neither is given the call fails, and if the URL maps to no application an empty array is
		// returned.
		String owningApplicationKey = parms.owningApplicationKey;
		if ( owningApplicationKey == null )
		{
			String applicationRootUrl = parms.applicationRootServicesUrl;
			if ( applicationRootUrl == null )
			{
				throw new IllegalArgumentException( NLS.bind( Messages
						.getClientString( "ProcessWebUIService.MissingRequiredParameterTwo" ), //$NON-NLS-1$
						"owningApplicationKey", "applicationRootServicesUrl" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			owningApplicationKey = ApplicationVisibilityUtil
					.getOwningApplicationKey( applicationRootUrl, this );
			if ( owningApplicationKey == null )
			{
				// No owning application could be determined for the given
				// root services URL
				return new ProcessAreaDTO[ 0 ];
			}
		}
		else
		{
			owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(
					owningApplicationKey, this );
		}

		return getProcessAreaHierarchies( owningApplicationKey,
				parms.includeArchived);
	}
	
	// Builds one tree per project area with its team areas nested below. Archived project and team
	// areas are dropped unless includeArchived is set, and the archived flag is written into the
	// DTOs only in that case. A null key keeps projects of every application.
	private ProcessAreaDTO[] getProcessAreaHierarchies(
			String owningApplicationKey,
			boolean includeArchived)
			throws TeamRepositoryException
	{
		// getProjectAreas fetches permission aware, so areas the caller may not read are missing
		// from the result.
		IProjectArea[] areas = getProjectAreas();
		List result = new ArrayList();
		boolean hasKey = owningApplicationKey != null;

		for ( int i = 0; i < areas.length; i++ )
		{
			if ( ( includeArchived || !areas[ i ].isArchived() )
					&& ( !hasKey || areas[ i ].getOwningApplicationKey()
							.equals( owningApplicationKey ) ) )
			{
				ProcessAreaDTO current = RestFactory.eINSTANCE
						.createProcessAreaDTO();
				current.setItemId( areas[ i ].getItemId().getUuidValue() );
				current.setName( areas[ i ].getName() );
				if ( includeArchived )
				{
				    current.setArchived( areas[ i ].isArchived() );
				}
				// Team areas are attached recursively starting from the hierarchy's root team
				// areas.
				populateChildren( current, areas[ i ].getTeamAreaHierarchy()
						.getRoots().iterator(), areas[ i ]
						.getTeamAreaHierarchy(), includeArchived );
				result.add( current );
			}
		}

		return (ProcessAreaDTO[]) result
				.toArray( new ProcessAreaDTO[ result.size() ] );
	}

	// Adds a DTO for each team area from the iterator to dto, depth first; an archived team area
	// that is filtered out also drops its whole subtree, because its children are never visited.
	private void populateChildren(
			ProcessAreaDTO dto,
			Iterator<ITeamAreaHandle> i,
			ITeamAreaHierarchy teams,
			boolean includeArchived) throws TeamRepositoryException
	{
		while ( i.hasNext() )
		{
			ProcessAreaDTO current = RestFactory.eINSTANCE
					.createProcessAreaDTO();
			ITeamAreaHandle handle = i.next();
			ITeamArea team = (ITeamArea) getRepoItemService().fetchItem(
					handle, IRepositoryItemService.COMPLETE );
			if (includeArchived || !team.isArchived())
			{

    			current.setItemId( handle.getItemId().getUuidValue() );
    			current.setName( team.getName() );
    			if ( includeArchived )
    			{
    			    current.setArchived( team.isArchived() );
    			}
    			populateChildren( current, teams.getChildren( handle ).iterator(),
    					teams, includeArchived );
    			dto.getChildren().add( current );
			}
		}
	}

	// Returns the hierarchy of the whole project area that contains the given team area, not only
	// the team's subtree.
	public ProcessAreaDTO getHierarchyForTeamArea(
			IProcessRestService.ParmsUUID teamAreaId) throws TeamRepositoryException
	{
		ITeamAreaHandle teamHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE
				.createItemHandle( UUID.valueOf( teamAreaId.uuid ), null );
		ITeamArea team = (ITeamArea) getRepoItemService().fetchItem(
				teamHandle, IRepositoryItemService.COMPLETE );
		return getHierarchyForTeamObj( team );
	}

	private ProcessAreaDTO getHierarchyForTeamObj(
			ITeamArea team) throws TeamRepositoryException
	{
		// The team area's project is fetched so the full tree can be built from its root team
		// areas.
		IProjectAreaHandle projectHandle = team.getProjectArea();
		IProjectArea project = (IProjectArea) getRepoItemService()
				.fetchItem( projectHandle, IRepositoryItemService.COMPLETE );
		return getProjectObjHierarchy( project );
	}

	// Queries every project area with an unlimited page size and fetches all pages; items the
	// caller may not read are left out.
	public IProjectArea[] getProjectAreas() throws TeamRepositoryException {
		IItemQueryPage page = getQueryService().queryItems( ALL_PROJECT_AREAS_QUERY,
				IQueryService.EMPTY_PARAMETERS, Integer.MAX_VALUE );
		List results = getAllItemsForPages( page );
		return (IProjectArea[]) results.toArray(new IProjectArea[results.size()]);
	}

	// Returns project areas of one application, optionally narrowed by name, archived state and
	// membership. The trimmed nameFilter is passed to a case-insensitive LIKE as given, so SQL
	// wildcards such as '%' apply, but '*' is not translated the way getProjectAreasPaged
	// translates it.
	public ProjectAreaDTO[] getAllProjectAreas(
			IProcessRestService.ParmsGetAllProjectAreas parms)
			throws TeamRepositoryException {
		
		IProjectArea[] allProjects = (IProjectArea[]) null;
		
		if (parms.nameFilter != null && parms.nameFilter.trim().length() > 0) {
			allProjects = getProjectAreas(parms.nameFilter.trim());						
		} else {
			allProjects = getProjectAreas();
		}


		List<ProjectAreaDTO> projectAreaDTOs = new ArrayList<ProjectAreaDTO>();
		
		String owningApplicationKey = parms.owningApplicationKey;

		// The resolved key is compared against each project's key, so only areas owned by that
		// application are kept.
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey( owningApplicationKey, this );
		
		for (IProjectArea curProject : allProjects) {
			// hideArchivedProjects drops archived areas, onlyArchivedProjects drops active ones;
			// with both set nothing is returned.
			if ( ! ( parms.hideArchivedProjects && curProject.isArchived() )
					&& ! ( parms.onlyArchivedProjects && ! curProject.isArchived() )
					&& owningApplicationKey.equals( curProject.getOwningApplicationKey() ) ) {
				projectAreaDTOs.add( projectAreaToDTO(curProject, false) );
			}
		}
		
		// Membership flags are computed only when a userId is supplied.
		if (parms.userId != null && parms.userId.length() > 0) {
			annotateMyProjectAreas(projectAreaDTOs, parms.userId, owningApplicationKey, parms.hideArchivedProjects);
		}
		
		return (ProjectAreaDTO[]) projectAreaDTOs.toArray(new ProjectAreaDTO[projectAreaDTOs.size()]);
	}

	// Lists the containers that can supply a process: the local server first, when it matches the
	// filter, and then one entry per friend server returned by the friends service for the filter.
	@Override
	public ProcessProviderContainerDTO[] getProcessProviderContainers(
			ParmsGetProcessProviderContainers parms) throws TeamRepositoryException
	{
		List<ProcessProviderContainerDTO> providerContainerDTOs = new ArrayList<ProcessProviderContainerDTO>();

		// add a dto for the local providers
		String localName = Messages.getClientString( "ProcessWebUIService.LocalApplicationName" ); //$NON-NLS-1$
		String localHostname = ""; //$NON-NLS-1$
		try
		{
			// Host of the local repository URL; it stays empty when the URL cannot be parsed.
			localHostname = new URL( getRequestRepositoryURL() ).getHost();
		}
		catch ( MalformedURLException e )
		{
			// this should not happen since we should always have a valid
			// url to the local repository
			fgLog.debug( e.getMessage(), e );
		}
		// The first client locale is used to lower-case both the name and the filter for
		// comparison.
		Locale locale = (Locale) getClientLocales().nextElement();
		// The local entry appears when there is no filter, when the filter is a case-insensitive
		// part of the localized name, or when it is a case-sensitive part of the host name.
		if ( parms.filter == null || localName.toLowerCase( locale ).contains( parms.filter.toLowerCase( locale ) ) || localHostname.contains( parms.filter ) )
		{
    		ProcessProviderContainerDTO providerContainerDTO = RestFactory.eINSTANCE.createProcessProviderContainerDTO();
    		providerContainerDTOs.add( providerContainerDTO );
    		providerContainerDTO.setLocal( true );
    		providerContainerDTO.setName( localName );
    		providerContainerDTO.setHostName( localHostname );
		}

		// add dtos for each friend
		IInternalFriendsService friendsSvc = (IInternalFriendsService) getService( IInternalFriendsService.class );
		for ( IFriend friend : friendsSvc.getFriendsWithFilter( parms.filter, true, false, false ) )
		{
    		ProcessProviderContainerDTO providerContainerDTO = RestFactory.eINSTANCE.createProcessProviderContainerDTO();
    		providerContainerDTOs.add( providerContainerDTO );
    		providerContainerDTO.setLocal( false );
    		providerContainerDTO.setName( friend.getTitle() );
    		// Host name and root services URL of the friend; a malformed URL leaves the host unset
    		// but still records the URL string.
    		String rootServicesLocation = friend.getRootServicesLocation().toString();
            try
            {
                providerContainerDTO.setHostName( new URL(rootServicesLocation).getHost() );
            }
            catch ( MalformedURLException e )
            {
                // invalid root services URL: the host name is left unset
                fgLog.debug( e.getMessage(), e );
            }
    		providerContainerDTO.setRootServicesUrl( rootServicesLocation );
		}

		return (ProcessProviderContainerDTO[]) providerContainerDTOs.toArray( new ProcessProviderContainerDTO[providerContainerDTOs.size()] );
	}

	
	// Finds the root services of the consumer application. On the team server the
	// owningApplicationKey must name a configured friend, whose root services location is used,
	// and an unknown key raises TeamRepositoryException; on other servers the server's own public
	// repository URL plus "rootservices" is used.
	private RootServicesUtil getRootServicesUtil(String owningApplicationKey)
			throws IllegalArgumentException, TeamRepositoryException
	{
		String consumerRootServicesUrl = null;
		if ( ( (IServerDescriptionService) getService( IServerDescriptionService.class ) ).isThisJazzTeamServer() )
		{
			if ( owningApplicationKey == null )
			{
				throw new IllegalArgumentException(
						NLS.bind( Messages.getClientString( "ProcessWebUIService.MissingRequiredParameter" ), //$NON-NLS-1$
								"owningApplicationKey" ) ); //$NON-NLS-1$
			}
			// The first friend whose id equals the key wins.
			for ( IFriend friend : FriendsConfig.getFriendsConfig().getFriends() )
			{
				if ( friend.getId().equals( owningApplicationKey ) )
				{
					consumerRootServicesUrl = friend.getRootServicesLocation()
							.toString();
					break;
				}
			}
			if ( consumerRootServicesUrl == null )
			{
				throw new TeamRepositoryException(NLS.bind(Messages
						.getClientString("ProcessWebUIService.0"), //$NON-NLS-1$
						owningApplicationKey));
			}
		}
		else
		{
			// Construct the root services URL from repository URL
			consumerRootServicesUrl = getPublicRepositoryURL() + "rootservices"; //$NON-NLS-1$
		}
		return RootServicesUtil.instance( consumerRootServicesUrl );
	}

	// Loads the publisher service that the root services document lists under the core namespace;
	// any failure is wrapped in TeamRepositoryException.
	private AboutServicesUtil getAboutServicesUtil(
			RootServicesUtil rootServicesUtil) throws TeamRepositoryException
	{
		try
		{
			return AboutServicesUtil.instance(rootServicesUtil.getService(
					"http://open-services.net/ns/core#", "publisher" )); //$NON-NLS-1$ //$NON-NLS-2$
		}
        catch ( Exception e)
        {
            throw new TeamRepositoryException(e);
        }
	}

	// Checks whether the friend at providerRootServicesUrl can supply a process to the consumer
	// application. The provider's product type must match the consumer's, and its process version
	// must fit, checked through its process about document or, when it has none, by a release
	// number floor. Only status 0 comes with the provider's process-providers URL.
	@Override
	public ProcessProviderContainerInfoDTO getProcessProviderContainerInfo(
			ParmsGetProcessProviderContainerInfo parms)
			throws TeamRepositoryException
	{
		if ( parms.providerRootServicesUrl == null )
		{
			throw new IllegalArgumentException(NLS.bind(Messages
					.getClientString("ProcessWebUIService.MissingRequiredParameter"), //$NON-NLS-1$
					new String[] { "providerRootServicesUrl" } )); //$NON-NLS-1$
		}
		// Only root services URLs of configured friends are accepted; any other URL is rejected
		// before a request is made.
		if ( !isFriendRootServicesUrl( parms.providerRootServicesUrl ) )
		{
			throw new TeamRepositoryException(NLS.bind(Messages
					.getClientString("ProcessWebUIService.0"), //$NON-NLS-1$
					parms.providerRootServicesUrl));
		}
		// Status stays PROVIDER_CONTAINER_OK unless a check below sets an error code and message.
		int status = PROVIDER_CONTAINER_OK;
		String statusMsg = null;

		ProcessProviderContainerInfoDTO infoDTO = RestFactory.eINSTANCE
				.createProcessProviderContainerInfoDTO();

		// Get the root services and about utils of the consumer application
		// (the owning application context) to look up its software version
		RootServicesUtil consumerRootServicesUtil = getRootServicesUtil(
				parms.owningApplicationKey );
		// Both about services are loaded up front; their identifiers and versions drive the checks
		// below.
		AboutServicesUtil consumerAboutServicesUtil = getAboutServicesUtil( consumerRootServicesUtil );
		RootServicesUtil providerRootServicesUtil = RootServicesUtil
				.instance( parms.providerRootServicesUrl );
		// We need to look up the root services URL for the application selected by the user
		// as the process provider
		AboutServicesUtil providerAboutServicesUtil = getAboutServicesUtil( providerRootServicesUtil );

		// Check that we can find both the consumer and provider about services
		// If we can't retrieve one of them for whatever reason then we can't
		// proceed any further
		if ( consumerAboutServicesUtil == null )
		{
			statusMsg = Messages
					.getClientString( "ProcessWebUIService.RemoteProcessProviderCompatibilityNoConsumerAbout" ); //$NON-NLS-1$
			status = PROVIDER_CONTAINER_ERROR_CONNECTION_PROBLEM;
		}
		else if ( providerAboutServicesUtil == null )
		{
			statusMsg = Messages
					.getClientString( "ProcessWebUIService.RemoteProcessProviderCompatibilityNoProviderAbout" ); //$NON-NLS-1$			
			status = PROVIDER_CONTAINER_ERROR_CONNECTION_PROBLEM;
		}

		// The type and version checks run only when both about services were found.
		if ( status == PROVIDER_CONTAINER_OK )
		{
			IRemoteProcessProviderMatcherService matcherService = (IRemoteProcessProviderMatcherService) getService( IRemoteProcessProviderMatcherService.class );
			// The provider identifier is also needed for the stricter version floor that applies
			// to the APP_ID_QM type.
			String providerTypeStr = providerAboutServicesUtil.getIdentifier();
			if ( !matcherService.productTypeMatches(
					consumerAboutServicesUtil.getIdentifier(),
					providerTypeStr ) )
			{
				statusMsg = NLS.bind(
						Messages
								.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityApplicationTypeMismatch"), //$NON-NLS-1$
						providerAboutServicesUtil.getIdentifier(),
						consumerAboutServicesUtil.getIdentifier() );
				status = PROVIDER_CONTAINER_ERROR_INCOMPATIBLE_TYPE;
			}
			else
			{
				// Missing versions become empty strings so the messages below can still be
				// formatted.
				String providerVersionStr = providerAboutServicesUtil
						.getVersion() != null ? providerAboutServicesUtil
						.getVersion() : ""; //$NON-NLS-1$
				String consumerVersionStr = consumerAboutServicesUtil
						.getVersion() != null ? consumerAboutServicesUtil
						.getVersion() : ""; //$NON-NLS-1$
				// Look up the process representation and compare in order to determine compatibility
				String aboutServiceURL = providerRootServicesUtil.getService(
						"http://galbenia.net/xmlns/prod/jazz/process/0.6/", //$NON-NLS-1$
						"processAbout" ); //$NON-NLS-1$
				ProcessAboutRepresentation representation = getProcessAboutRepresentation(aboutServiceURL);
				if (representation != null) {
					try {
						// The provider's process version must equal "2" and its components must be
						// valid; PROVIDER_OLDER and PROVIDER_NEWER become an incompatible-version
						// status, and any other status code is rethrown.
						RemoteEnterpriseProcessVersionChecker.assertVersionMatch(
								representation.processVersion,
								"2" ); //$NON-NLS-1$
						RemoteEnterpriseProcessVersionChecker.assertValidComponents(
								representation.componentVersions);
					} catch (ProcessSharingException e) {
						if (e.getStatusCode() == RemoteEnterpriseProcessVersionChecker.PROVIDER_OLDER) {
							statusMsg = NLS
									.bind(Messages
											.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityVersionOlder"), //$NON-NLS-1$
											new String[] {
													providerVersionStr,
													consumerVersionStr });
							status = PROVIDER_CONTAINER_ERROR_INCOMPATIBLE_VERSION;
						} else if (e.getStatusCode() == RemoteEnterpriseProcessVersionChecker.PROVIDER_NEWER) {
							statusMsg = NLS
									.bind(Messages
											.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityVersionNewer"), //$NON-NLS-1$
											new String[] {
													providerVersionStr,
													consumerVersionStr });
							status = PROVIDER_CONTAINER_ERROR_INCOMPATIBLE_VERSION;
						} else {
							throw new TeamRepositoryException(e);
						}
					}
				} else {
					try
					{
						// Try and do the Jazz 4.0 compatibility check
						float appMinCompatibleVersion = 4.0F;
						float qmAppMinCompatibleVersion = 4.01F;
						float providerVersion = Float.parseFloat( ProcessDefinitionUtil.computeApplicationVersion(providerVersionStr) );
						if ( providerVersion < appMinCompatibleVersion
								|| ( providerVersion < qmAppMinCompatibleVersion 
										&& APP_ID_QM.equals( providerTypeStr ) ) )
						{
							statusMsg = NLS
									.bind(Messages
											.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityVersionOlder"), //$NON-NLS-1$
											new String[] {
													providerVersionStr,
													consumerVersionStr });
							status = PROVIDER_CONTAINER_ERROR_INCOMPATIBLE_VERSION;
						}
					} catch (NumberFormatException nfe) {
						// We were not able to parse the version, so its not one
						// of the 'old' Jazz releases.
					}
				}
			}
		}
		if ( status == PROVIDER_CONTAINER_OK )
		{
			// Get the URL to the remote provider services
			String remoteURL = new StringBuilder( String.valueOf( providerRootServicesUtil
					.getService( "http://galbenia.net/xmlns/prod/jazz/process/0.6/", //$NON-NLS-1$
							"projectAreas" ) ) ).append( '/' ) //$NON-NLS-1$
					.append( "process-providers" ).toString(); //$NON-NLS-1$
			infoDTO.setProvidersServiceUrl( remoteURL );
		}
		// The status code is always set; a message only when a check produced one.
		infoDTO.setStatusCode( status );
		if ( statusMsg != null )
		{
			infoDTO.setStatusMessage( statusMsg );
		}
		return infoDTO;
	}
	
	// Exact string match of the URL against each friend's root services location; friends without
	// a location are skipped.
	private boolean isFriendRootServicesUrl( String rootServicesUrl )
	{
		for ( IFriend friend : FriendsConfig.getFriendsConfig().getFriends() )
		{
			if ( friend.getRootServicesLocation() != null
					&& rootServicesUrl.equals( friend.getRootServicesLocation().toString() ) )
			{
				return true;
			}
		}
		return false;
	}

	// Fetches and parses the process about document with an HTTP GET. A null URL sends no request
	// and returns null, as does any status other than 200; I/O errors are wrapped, and the finally
	// block always releases the response and shuts down the client's connection manager.
	private ProcessAboutRepresentation getProcessAboutRepresentation(
			String aboutServiceURL) throws TeamRepositoryException {
		ProcessAboutRepresentation representation = null;
		if ( aboutServiceURL != null ) {
			HttpGet request = new HttpGet(aboutServiceURL);
			HttpClient client = new JazzHttpClient();
			HttpResponse httpResponse = null;
			try {
				httpResponse = client.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == 200){
					String responseString = EntityUtils.toString(
							httpResponse.getEntity(),
							"UTF-8"); //$NON-NLS-1$
					representation = new ProcessAboutRepresentation();
					representation.fromXml(responseString);
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			} finally {
				HttpResponseUtil.finalize(httpResponse);
				client.getConnectionManager().shutdown();
			}
		}
		return representation;
	}

    // Returns the distinct ids of project areas in which the contributor is a member of the
    // project area or of any of its team areas, since the query runs over all process areas and
    // selects their project. The owning application key filter applies when the key is non-null,
    // and the archived filter, when requested, applies to the process area that holds the
    // membership.
    private HashSet<String> getProjectAreasUUIDsIncludeTeamAreaMembers(boolean excludeArchived,IContributorHandle contributorHandle, String owningApplicationKey) throws TeamRepositoryException {
        IQueryService queryService = getQueryService();
        
        BaseProcessAreaQueryModel.ProcessAreaQueryModel queryModel = 
            BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
        
        ArrayList argsList = new ArrayList();
        //Project area contributors    
        IPredicate filter =
            queryModel.contributors().itemId()._eq(query.newUUIDArg());    
        // Arguments follow the placeholder order: contributor id first, then the owning
        // application key when used.
        argsList.add((contributorHandle.getItemId()));
        //owning application key
        if(owningApplicationKey != null){
            IPredicate ownedByApplication = queryModel.projectArea().owningApplicationKey()._eq(query.newStringArg());
            argsList.add(owningApplicationKey);
            filter = filter._and(ownedByApplication);
        }
        //excludeArchived
        if(excludeArchived){
            IPredicate isNotArchived = queryModel.archived()._isFalse();
            filter = filter._and(isNotArchived);
        }
        query.filter(filter);
        
        query.select(queryModel.projectArea().itemId());
        query.distinct();
             
        HashSet<String> projectAreaUUIDs = new HashSet<String>();

        
        // Rows are read 512 at a time, following hasNext until the result ends.
        IDataQueryPage page = queryService.queryData(query,argsList.toArray(),512);
          
        // An empty result skips the reading loops; both branches return the same set.
        if(page.getResultSize() > 0){
            int size = page.getSize();
            for(int i = 0; i < size; i++){
                projectAreaUUIDs.add(page.getRow(i).getUUID(0).getUuidValue());
            }
            while (page.hasNext()) {
                page = (IDataQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
                size = page.getSize();
                for(int i = 0; i < size; i++){
                    projectAreaUUIDs.add(page.getRow(i).getUUID(0).getUuidValue());
                }
            }     
            return projectAreaUUIDs;
        }     
        return projectAreaUUIDs;
    }

    // Sets myProjectArea on each DTO when the user belongs to that project or one of its teams. An
    // empty list returns before the user is resolved, so an unknown userId goes unreported in that
    // case.
    private void annotateMyProjectAreas( List<ProjectAreaDTO> projectAreaDTOs, String userId, String owningApplicationKey, boolean excludeArchived) throws TeamRepositoryException {
        if(projectAreaDTOs.size() == 0){
            return;
        }
        IContributorHandle contributorHandle = getContributorHandle(userId);
        HashSet<String> usersProjectUUIDs = getProjectAreasUUIDsIncludeTeamAreaMembers(excludeArchived,contributorHandle, owningApplicationKey);
        for(ProjectAreaDTO currentProject : projectAreaDTOs){
            currentProject.setMyProjectArea(usersProjectUUIDs.contains(currentProject.getItemId()));
        }
    }
    
    // Resolves a user id to a contributor handle, raising ItemNotFoundException when the
    // contributor service finds none.
    private IContributorHandle getContributorHandle(String userId) throws TeamRepositoryException, ItemNotFoundException {
        IContributorHandle contributorHandle = getContributorService().fetchContributorByUserId(userId);
        if (contributorHandle == null) {
            throw new ItemNotFoundException(NLS.bind(Messages.getClientString("ProcessWebUIService.ContribNotFound"), userId));  //$NON-NLS-1$
        }
        return contributorHandle;
    }
    
    // Returns readable project areas whose names match nameFilter as a case-insensitive LIKE
    // pattern; archived state and owning application are left to the caller.
    private IProjectArea[] getProjectAreas(String nameFilter) throws TeamRepositoryException {
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model); 
            
        query.filter(model.name()._ignoreCaseLike(query.newStringArg())); 
        IItemQueryPage page = getQueryService().queryItems(query, new Object[] { nameFilter }, 512);
        List results = getAllItemsForPages(page);

        return (IProjectArea[]) results.toArray(new IProjectArea[results.size()]);
    }
    
    // Returns one page of non-archived project areas of an application, sorted by name in the
    // client's locale, with the total count. The name filter accepts '*' and '?' wildcards, and
    // pages follow the same offset rule as the member queries.
    public ResultSetDTO getProjectAreasPaged(IProcessRestService.ParmsGetProjectAreasPaged parms) throws TeamRepositoryException {
        ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
        
        String owningApplicationKey = parms.owningApplicationKey;
        // ensure owningApplicationKey has a value, using a default value if needed
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
        
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        List argsList = new ArrayList();
        // Arguments follow the placeholder order: application key first, then the translated name
        // pattern.
        argsList.add(owningApplicationKey);

        IPredicate predicate = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT
                                                                                        .owningApplicationKey()
                                                                                        ._eq(query.newStringArg());
        
        predicate = predicate._and(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.archived()._isFalse());
        
        if (parms.nameFilter != null) {
            argsList.add(parms.nameFilter.replace("*", "%").replace("?", "_"));
            predicate = predicate._and(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.name()._ignoreCaseLike(query.newStringArg()));
        }
        query.filter(predicate);
        query.orderByAscUsingLocale(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.name());
        
        IItemQueryPage page = getQueryService().queryItems(query, argsList.toArray(), parms.pageSize);
        
        // set count
        resultSet.setCount(page.getResultSize());
        
        // handle paging
        if (page.getResultSize() > parms.pageSize && parms.pageNum > 0) {
            page = (IItemQueryPage) getQueryService().fetchPage(page.getToken(), (parms.pageNum * parms.pageSize), parms.pageSize);
        }
        
        List itemHandles = page.getItemHandles();

        for (Iterator iterator = itemHandles.iterator(); iterator.hasNext();) {
            IItemHandle itemHandle = (IItemHandle) iterator.next();
            // Each project area is fetched in full because the DTO needs its process data, links
            // and description.
            IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            resultSet.getElements().add(projectAreaToDTO(projectArea, false));
        }
        
        return resultSet;
    }
    
    // Looks up a process definition by its process id and converts it with its translations; a
    // missing or blank definitionId raises IllegalArgumentException.
    public ProcessDefinitionDTO getProcessDefinitionById(IProcessRestService.ParmsGetProcessDefinitionById parms) throws TeamRepositoryException {
        if (parms.definitionId == null || parms.definitionId.trim().length() == 0) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), new String[] { "definitionId" })); //$NON-NLS-1$ //$NON-NLS-2$
        }
        IProcessDefinition definition = getProcessService().findProcessDefinition(parms.definitionId, null, null);
        // The conversion works on a list of handles, so the single definition is wrapped and the
        // first result taken.
        java.util.List definitionAsList = Arrays.asList(new IProcessDefinition[] { definition });
        return (ProcessDefinitionDTO) processDefinitionsToDTOs(definitionAsList).get(0);
    }

    // Returns the full project area DTO, including member DTOs for every member.
    public ProjectAreaDTO getProjectAreaByUUID(IProcessRestService.ParmsUUID projectAreaId) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId.uuid), null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        
        return projectAreaToDTO(projectArea, true);
    }

    // Like getProjectAreaByUUID, but member DTOs are limited to maxMembers; 0 or less leaves them
    // out while memberIds still lists every member.
    @Override
    public ProjectAreaDTO getProjectAreaByUUIDWithLimitedMembers(IProcessWebUIService.ParmsProcessAreaWithLimits parms) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
                                                                                                             UUID.valueOf(parms.processAreaItemId), null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        
        return projectAreaToDTO(projectArea, true, parms.maxMembers);
    }
    
    // Converts a project area with no limit on member DTOs.
    private ProjectAreaDTO projectAreaToDTO(IProjectArea projectArea, boolean includeDetail) throws TeamRepositoryException {
    	return projectAreaToDTO(projectArea,includeDetail, Integer.MAX_VALUE);
    }
    // Builds a project area DTO. Identity, visibility flags, name, dashboard URL, locale,
    // description and sorted project links are always set. With includeDetail it also adds license
    // info, content path, process description and roles, process provider and its status, members,
    // sorted administrators and the project timeline.
    private ProjectAreaDTO projectAreaToDTO(IProjectArea projectArea, boolean includeDetail, int maxMembers) throws TeamRepositoryException {
          
        ProjectAreaDTO projectAreaDTO = RestFactory.eINSTANCE.createProjectAreaDTO();

        // The access time records when the DTO was built.
        projectAreaDTO.setAccessTime(new java.sql.Timestamp(System.currentTimeMillis()));
        
        IServerProcess serverProcess = getProcessServerService().getServerProcess(projectArea);
        
        // basic info
        projectAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
        projectAreaDTO.setStateId(projectArea.getStateId().getUuidValue());
        projectAreaDTO.setArchived(projectArea.isArchived());
        projectAreaDTO.setInitialized(projectArea.isInitialized());
        // The visibility flags are read from the ProjectArea implementation, which holds them.
        projectAreaDTO.setPublicVisible(((ProjectArea) projectArea).isInternalPublic());
        projectAreaDTO.setMemberVisible(((ProjectArea) projectArea).isInternalVisibleToMembers());
        projectAreaDTO.setSpecificUserVisible(((ProjectArea) projectArea).isInternalVisibleToAccessList());
        projectAreaDTO.setName(projectArea.getName());
        projectAreaDTO.setWebUrl(PublicProcessAreaURIHelper.constructProjectAreaDashboardURI(getRequestRepositoryURL(), projectArea));
        
        if (((ProjectArea) projectArea).getLocale() != null) {
            projectAreaDTO.setLocale(((ProjectArea) projectArea).getLocale());
        }  

        projectAreaDTO.setInternalIsProcessProvider(((ProjectArea)projectArea).isProcessProvider());
        
        // content
        IDescription projectAreaDescription = projectArea.getDescription();
        if(projectAreaDescription != null){
            projectAreaDTO.setSummary(projectAreaDescription.getSummary());
            
            // The details content is read through the content service and decoded as UTF-8;
            // missing details give an empty description.
            IContent details = projectAreaDescription.getDetails();
            if (details != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                getContentService().retrieveContent(details, stream);
                try {
                    projectAreaDTO.setDescription(stream.toString("UTF-8")); //$NON-NLS-1$
                } catch (UnsupportedEncodingException e) {
                    projectAreaDTO.setDescription(stream.toString());
                }                
            } else {
                projectAreaDTO.setDescription(""); //$NON-NLS-1$
            }
        } else {
            projectAreaDTO.setSummary(""); //$NON-NLS-1$
            projectAreaDTO.setDescription(""); //$NON-NLS-1$
        }

        // project links
        IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
        List linkDTOS = new ArrayList();
        for(IProjectLinkHandle curHandle: projectLinks){
            IProjectLink projectLink = (IProjectLink) getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
            linkDTOS.add(projectLinkToDTO(projectLink));
        }
        // Links are sorted by label with a collator for the first client locale.
        projectAreaDTO.getProjectLinks().addAll(sortProjectLinkDTOs(linkDTOS));
        
        if (includeDetail) {
            
            // license info
            String licenseInfo = getProcessAuthoringLicenses();
            projectAreaDTO.setLicenseInformation(licenseInfo);
            
        // The content path is set only when it is non-empty.
        if (projectArea.getProcessContentPath() != null && projectArea.getProcessContentPath().length() > 0) {
            projectAreaDTO.setContentPath(projectArea.getProcessContentPath());
        }
        
        // process of the project area
        ProcessDescription processDescription = ((ProjectArea) projectArea).getInternalProcessDescription();
        if (processDescription != null) {
            
            ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
            processDefDTO.setName(processDescription.getName());
            // The definition id is set only when the project still refers to a process definition.
            if (projectArea.getProcessDefinition() != null) {
                processDefDTO.setItemId(projectArea.getProcessDefinition().getItemId().getUuidValue());
            }
            processDefDTO.setSummary(processDescription.getDescSummary());
            IContent details = processDescription.getDescDetails();
            if (details!=null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                getContentService().retrieveContent(details, stream);
                try {
                    processDefDTO.setDetails(stream.toString("UTF-8")); //$NON-NLS-1$
                } catch (UnsupportedEncodingException e) {
                    processDefDTO.setDetails(stream.toString());
                }
            }
            
            // get roles
            IRole[] roles = serverProcess.getRoles(projectArea);
            // Roles of the project's running process, marked as defined.
            addProcessRoles(processDefDTO.getRoles(), roles, true);
            
            projectAreaDTO.setProcessDTO(processDefDTO);
        }

        // process provider
        IProjectAreaHandle localProviderHandle = ((ProjectArea) projectArea).getProcessProvider();
        IProcessProviderCacheItemHandle remoteProviderHandle = ((ProjectArea)projectArea).getRemoteProcessProvider();

        // The local provider takes precedence when both a local and a remote provider are set.
        if (localProviderHandle != null || remoteProviderHandle != null) {
            IItemHandle providerHandle = localProviderHandle != null ? localProviderHandle : remoteProviderHandle;
            
            IProcessProvider processProvider = (IProcessProvider) getRepoItemService().fetchItem(providerHandle, IRepositoryItemService.COMPLETE);

            ProcessProviderDTO providerDTO = RestFactory.eINSTANCE.createProcessProviderDTO();
            providerDTO.setName(processProvider.getName());

            // local provider
            if (localProviderHandle != null) {
                providerDTO.setItemId(processProvider.getItemId().getUuidValue());
                // A local provider is itself a process area, so the cast gives access to its
                // process summary.
                providerDTO.setSummary(((IProcessArea)processProvider).getProcessSummary());
            // remote provider
            } else {
                // A remote provider is described by its URL, the title of its server and the
                // status held in its cache item.
                String providerUrl = ((ProjectArea)projectArea).getRemoteProcessProviderUrl();
                providerDTO.setUrl(providerUrl);
                
                String serverTitle = getProcessService().getTitleForRemoteServer(providerUrl);
                providerDTO.setServerTitle(serverTitle);
                
                // status
                RemoteEnterpriseProcessStatusDTO status = RestFactory.eINSTANCE.createRemoteEnterpriseProcessStatusDTO();
                status.setUpdateStatus(((ProcessProviderCacheItem)processProvider).getStatusCode());
                String message = ProcessProviderCacheMessageUtil.getMessage(((ProcessProviderCacheItem)processProvider));
                status.setErrorMessage(message);
                
                projectAreaDTO.setRemoteEnterpriseProcessStatus(status);
            }

            // Roles defined in the project's own specification are added first and marked defined;
            // the process roles added next are marked not defined, and addProcessRoles skips ids
            // already present.
            IRole[] definedRoles = getDefinedRoles(projectArea);
            addProcessRoles(providerDTO.getRoles(), definedRoles, true);
            // get roles
            IRole[] roles = serverProcess.getRoles(projectArea);
            addProcessRoles(providerDTO.getRoles(), roles, false);
            
            
            projectAreaDTO.setProcessProviderDTO(providerDTO);
        }

        // members
        IContributorHandle[] members = projectArea.getMembers();
        // memberIds always lists every member, while member DTOs with roles are added only when
        // maxMembers is positive, through getMembersPaged limited to maxMembers.
        for(IContributorHandle curHandle: members){
            projectAreaDTO.getMemberIds().add(curHandle.getItemId().getUuidValue());
        }
        if(maxMembers >0){
        	IProcessWebUIService.ParmsGetMembers params = new IProcessWebUIService.ParmsGetMembers();
        	params.processAreaItemId = projectArea.getItemId().getUuidValue();
        	params.pageSize = maxMembers;
        	PagedMembersDTO result = getMembersPaged(params);
        	projectAreaDTO.getMembers().addAll(result.getMembers().getElements());
        	projectAreaDTO.setResultToken(result.getResultToken());
        }
        // administrators
        IContributorHandle[] admins = projectArea.getAdministrators();
        List adminDTOs = new ArrayList();
        for(IContributorHandle curHandle: admins){
            IContributor contrib = (IContributor)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
            adminDTOs.add(contribToDTO(contrib, serverProcess, projectArea));
        }
        projectAreaDTO.getAdmins().addAll(sortContribDTOs(adminDTOs));
        
        // project timeline
        IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
        if (projectTimeline!=null) {
            DevelopmentLineDTO projectTimelineDTO = createDevelopmentLineDTO(projectTimeline);
            projectAreaDTO.setTimeline(projectTimelineDTO);
        }
       
        return projectAreaDTO;    
    }
    
    // Without includeDetail the DTO carries only the fields set before that block.
    return projectAreaDTO;
    
    }

    // Appends a DTO for each role whose id is not already in existingRoles. The role with id
    // "default" is put at the front and is never marked defined, whatever the flag says.
    private void addProcessRoles(List existingRoles, IRole[] roles, boolean defined) {
        for (int j = 0; j < roles.length; j++) {
            if (!containsRole(existingRoles, roles[j])) {
                ProcessRoleDTO roleDTO = RestFactory.eINSTANCE.createProcessRoleDTO();
                roleDTO.setId(roles[j].getId());
                setRoleLabelInDTO(roleDTO, roles[j]);
                roleDTO.setDescription(roles[j].getDescription());
                roleDTO.setCardinality(roles[j].getCardinality());
                roleDTO.setDefined(defined);
                if(roleDTO.getId().equals("default")){
                    roleDTO.setDefined(false);
                    existingRoles.add(0,roleDTO);
                }else{
                    existingRoles.add(roleDTO);
                }
            }
        }
    }

    // Linear search of the DTO list by role id.
    private boolean containsRole(List roles, IRole role) {
        for (Iterator iter = roles.iterator(); iter.hasNext();) {
            ProcessRoleDTO existingRole = (ProcessRoleDTO) iter.next();
            if (role.getId().equals(existingRole.getId())) {
                return true;
            }
        }
        return false;
    }
    
    // Splits a locale string into at most three parts, language, country and variant, with missing
    // parts left empty. splitter is a regular expression for String.split, and "_" and "-" match
    // literally. Example: "pt_BR" with "_" gives Locale("pt", "BR", "").
    private Locale stringToLocale(String localeString, String splitter) {
        String language=null;
        String country=null;
        String variant=null;
        String [] splits = localeString.split(splitter,3);
        if(splits.length<3) {
            variant = "";
        } else {
            variant = splits[2];
        }
        if(splits.length<2) {
            country = "";
        } else {
            country = splits[1];
        }
        language = splits[0];
        return new Locale(language,country,variant);
    }

	// Converts process definitions to DTOs with their translations, fetched for all handles in one
	// call. The result follows the order returned by the translation service.
	private List processDefinitionsToDTOs(List processDefinitionHandleList) throws TeamRepositoryException {
    	IProcessDefinitionHandle[] processDefinitionHandles = (IProcessDefinitionHandle[])processDefinitionHandleList.toArray(new IProcessDefinitionHandle[processDefinitionHandleList.size()]);
        ProcessDefinitionTranslation[] processDefinitionTranslations = getProcessDefinitionTranslationService().fetchWithTranslations(processDefinitionHandles);
        // Locale display names are shown in the first client locale.
        Locale clientLocale = (Locale)getClientLocales().nextElement();
        List processDefinitionDTOs = new ArrayList();
        for(int i = 0; i < processDefinitionTranslations.length; i++){
        	ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
        	List internalTranslationEntries = processDefinitionTranslations[i].getInternalTranslationEntries();
        	Iterator iterator = internalTranslationEntries.iterator();
        	while (iterator.hasNext()){
               TranslationEntry entry = (TranslationEntry)iterator.next();
               // The entry with locale "defaultLocale" carries the untranslated name and summary.
               if ("defaultLocale".equals(entry.getLocale())){ //$NON-NLS-1$
            	   processDefDTO.setDefaultName(entry.getName());
            	   processDefDTO.setDefaultSummary(entry.getSummary());
               } else {
            	   // Other entries fill parallel lists that share one index per translation: a
            	   // lower-case tag with '-' for '_' (so "de_DE" becomes "de-de"), the language's
            	   // display name, the translated name and the translated summary.
            	   String locale = entry.getLocale().toLowerCase().replace("_", "-"); //$NON-NLS-1$ //$NON-NLS-2$
            	   processDefDTO.getSupportedLocales().add(locale);
            	   processDefDTO.getDisplayableLocales().add(stringToLocale(entry.getLocale(), "_").getDisplayName(clientLocale)); //$NON-NLS-1$
            	   processDefDTO.getTranslatedNames().add(entry.getName());
            	   processDefDTO.getTranslatedSummaries().add(entry.getSummary());
               }
        	}  
        	IProcessDefinition processDefinition = processDefinitionTranslations[i].getProcessDefinition();
        	processDefDTO.setName(processDefinition.getName());
        	processDefDTO.setItemId(processDefinition.getItemId().getUuidValue());
        	processDefDTO.setStateId(processDefinition.getStateId().getUuidValue());
        	processDefDTO.setProcessId(processDefinition.getProcessId());
        	IDescription processDescription = processDefinition.getDescription();
        	if (processDescription != null){
        		processDefDTO.setSummary(processDescription.getSummary());
        		IContent details = processDescription.getDetails();
        		if (details != null){
	            	ByteArrayOutputStream stream = new ByteArrayOutputStream();
					getContentService().retrieveContent(details, stream);
					try {
						processDefDTO.setDetails(stream.toString("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						processDefDTO.setDetails(stream.toString());
					}
        		}
        	}
        	processDefinitionDTOs.add(processDefDTO);
        }
		return processDefinitionDTOs;
	}

	// Converts a contributor without role information, since a null server process skips the role
	// lookup.
	private ContributorDTO contribToDTO(IContributor contrib, boolean addTeamAreas) throws TeamRepositoryException {
		return contribToDTO(contrib, null, null, addTeamAreas);
    }

	// Converts a contributor with its roles in the given process area, leaving out team areas.
	private ContributorDTO contribToDTO(IContributor contrib, IServerProcess serverProcess, IProcessArea processArea) throws TeamRepositoryException {
			return contribToDTO(contrib, serverProcess, processArea, false);
	}

	// Copies the contributor's identity fields, adds roles when a server process is given and,
	// when addTeamAreas is set, one child DTO for each team area the contributor belongs to, found
	// without a project restriction.
	private ContributorDTO contribToDTO(IContributor contrib, IServerProcess serverProcess, IProcessArea processArea, boolean addTeamAreas) throws TeamRepositoryException {
		ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();
		contribDTO.setName(contrib.getName());
		contribDTO.setEmailAddress(contrib.getEmailAddress());
		contribDTO.setUserId(contrib.getUserId());
		contribDTO.setItemId(contrib.getItemId().getUuidValue());
		contribDTO.setArchived(contrib.isArchived());

		addRolesToContribDTO(contribDTO, contrib, serverProcess,
				processArea);
		if (addTeamAreas) {
			ITeamArea[] teamAreas = getProcessService().findTeamAreas(contrib, null, new String[] { "name" }); //$NON-NLS-1$
			for (ITeamArea teamArea : teamAreas) {
				ProcessAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
				teamAreaDTO.setItemId(teamArea.getItemId().getUuidValue());
				teamAreaDTO.setName(teamArea.getName());
				contribDTO.getProcessAreas().add(teamAreaDTO);
			}
		}
		return contribDTO;
	}

	// Adds the roles assigned to the contributor among the roles available in the process area,
	// then always appends the default role; nothing is added when serverProcess is null.
	private void addRolesToContribDTO(ContributorDTO contribDTO,
			IContributorHandle contrib, IServerProcess serverProcess,
			IProcessArea processArea) throws TeamRepositoryException {
		if (serverProcess != null) {
			IRole[] availableRoles = serverProcess.getRoles(processArea);
			IRole[] roles = processArea.getRoleAssignments(contrib, availableRoles);
			if (roles != null) {
				for (int j = 0; j < roles.length; j++) {
					IRole aRole = roles[j];
					ProcessRoleDTO roleDTO = createRoleDTO(aRole);
					contribDTO.getProcessRoles().add(roleDTO);
				}
			}
			contribDTO.getProcessRoles().add(createRoleDTO(AbstractProcess.fgDefaultRole));
		}
	}

	// Copies a role's id, label, description and cardinality into a DTO.
	private ProcessRoleDTO createRoleDTO(IRole aRole) {
		ProcessRoleDTO roleDTO = RestFactory.eINSTANCE.createProcessRoleDTO();
		roleDTO.setDescription(aRole.getDescription());
		roleDTO.setId(aRole.getId());
		setRoleLabelInDTO(roleDTO, aRole);
		roleDTO.setCardinality(aRole.getCardinality());
		return roleDTO;
	}

	// Copies a project link's label, type, target URLs and item id into a DTO.
	private ProjectLinkDTO projectLinkToDTO(IProjectLink projectLink) throws TeamRepositoryException{
		ProjectLinkDTO projectLinkDTO = RestFactory.eINSTANCE.createProjectLinkDTO();
		projectLinkDTO.setLabel(projectLink.getLabel());
		projectLinkDTO.setLinkType(projectLink.getLinkType());
		projectLinkDTO.setTargetConsumerRegistryURL(projectLink.getTargetConsumerRegistryUrl());
		projectLinkDTO.setTargetURL(projectLink.getTargetUrl());
        projectLinkDTO.setTargetServicesURL(projectLink.getTargetServicesUrl());
		projectLinkDTO.setItemId(projectLink.getItemId().getUuidValue());
		return projectLinkDTO;
	}

	// Roles implementing IRole2 show their role name; other roles fall back to their id as the
	// label.
	private void setRoleLabelInDTO(ProcessRoleDTO roleDTO, IRole role) {
		if (role instanceof IRole2) {
			roleDTO.setLabel(((IRole2) role).getRoleName());
		} else {
			roleDTO.setLabel(role.getId());
		}
	}

	// Sorts the list in place by contributor name with an ICU collator for the first
	// ClientMessages locale, and returns the same list.
	private List sortContribDTOs(List contributors) {
        final Collator collator = Collator.getInstance((Locale)ClientMessages.getLocales().nextElement());
		Collections.sort(contributors, new Comparator() {
			public int compare(Object o1, Object o2) {
				ContributorDTO a = (ContributorDTO) o1;
				ContributorDTO b = (ContributorDTO) o2;

				return collator.compare(a.getName(), b.getName());
			}
		});
		return contributors;
	}

	// Sorts the list in place by link label with an ICU collator for the first ClientMessages
	// locale, and returns the same list.
	private List sortProjectLinkDTOs(List projectLinks) {
        final Collator collator = Collator.getInstance((Locale)ClientMessages.getLocales().nextElement());
		Collections.sort(projectLinks, new Comparator() {
			public int compare(Object o1, Object o2) {
				ProjectLinkDTO a = (ProjectLinkDTO) o1;
				ProjectLinkDTO b = (ProjectLinkDTO) o2;

				return collator.compare(a.getLabel(), b.getLabel());
			}
		});
		return projectLinks;
	}

	// Returns the full team area DTO, including member DTOs for every member.
	public TeamAreaDTO getTeamAreaByUUID(IProcessRestService.ParmsUUID teamAreaId) throws TeamRepositoryException {
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaId.uuid), null);
		ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);

		return teamAreaToDTO(teamArea, Integer.MAX_VALUE);
	}

	// Like getTeamAreaByUUID, but member DTOs are limited to maxMembers; 0 or less leaves them
	// out.
	public TeamAreaDTO getTeamAreaByUUIDWithLimitedMembers(ParmsProcessAreaWithLimits parms) throws TeamRepositoryException {
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
		ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);

		return teamAreaToDTO(teamArea, parms.maxMembers);
	}

	// Builds a team area DTO with identity, description, license info, content path, defined and
	// inherited roles, the whole project hierarchy, members, sorted administrators and the
	// assigned development line with its project-timeline flag.
	private TeamAreaDTO teamAreaToDTO(ITeamArea teamArea, int maxMembers) throws TeamRepositoryException {
		TeamAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createTeamAreaDTO();
		teamAreaDTO.setAccessTime(new Timestamp(System.currentTimeMillis()));

		IServerProcess serverProcess = getProcessServerService().getServerProcess(teamArea);
		teamAreaDTO.setItemId(teamArea.getItemId().getUuidValue());
		teamAreaDTO.setStateId(teamArea.getStateId().getUuidValue());
		teamAreaDTO.setName(teamArea.getName());
		teamAreaDTO.setArchived(teamArea.isArchived());

		// store our team area properties
		IDescription teamAreaDescription = teamArea.getDescription();
		if (teamAreaDescription != null) {
			teamAreaDTO.setSummary(teamAreaDescription.getSummary());
			IContent details = teamAreaDescription.getDetails();
			if (details != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				getContentService().retrieveContent(details, stream);
				try {
					teamAreaDTO.setDescription(stream.toString("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					teamAreaDTO.setDescription(stream.toString());
				}
			} else {
				teamAreaDTO.setDescription(""); //$NON-NLS-1$
			}
		} else {
			teamAreaDTO.setSummary(""); //$NON-NLS-1$
			teamAreaDTO.setDescription(""); //$NON-NLS-1$
		}
		String licenseInfo = getProcessAuthoringLicenses();
		teamAreaDTO.setLicenseInformation(licenseInfo);
		// Unlike the project area DTO, an empty content path is still set here; only null is
		// skipped.
		if (teamArea.getProcessContentPath() != null)
			teamAreaDTO.setContentPath(teamArea.getProcessContentPath());
		// process document
		ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
		// roles
		IRole[] roles = getDefinedRoles(teamArea);
		addProcessRoles(processDefDTO.getRoles(), roles, true);
		IRole[] inheritedRoles = getInheritedRoles(teamArea);
		addProcessRoles(processDefDTO.getRoles(), inheritedRoles, false);

		teamAreaDTO.setProcessDTO(processDefDTO);
		teamAreaDTO.setProcessHierarchy(getHierarchyForTeamObj(teamArea));

		// store our membership
		for (IContributorHandle curHandle : teamArea.getMembers()) {
			teamAreaDTO.getMemberIds().add(curHandle.getItemId().getUuidValue());
		}

		// Member DTOs with roles come from getMembersPaged, limited to maxMembers, and the result
		// token is passed on for later pages.
		if (maxMembers > 0) {
			ParmsGetMembers params = new ParmsGetMembers();
			params.processAreaItemId = teamArea.getItemId().getUuidValue();
			params.pageSize = maxMembers;
			PagedMembersDTO result = getMembersPaged(params);
			teamAreaDTO.getMembers().addAll(result.getMembers().getElements());
			teamAreaDTO.setResultToken(result.getResultToken());
		}

		// get the admins
		IContributorHandle[] admins = teamArea.getAdministrators();
		List adminDTOs = new ArrayList();
		for (IContributorHandle curHandle : admins) {
			IContributor admin = (IContributor)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
			adminDTOs.add(contribToDTO(admin, serverProcess, teamArea));
		}
		teamAreaDTO.getAdmins().addAll(sortContribDTOs(adminDTOs));

		// if development line - what is the label
		IDevelopmentLine developmentLine = getProcessServerService().getDevelopmentLine(teamArea);
		if (developmentLine != null) {
			DevelopmentLineDTO developmentLineDTO = RestFactory.eINSTANCE.createDevelopmentLineDTO();
			developmentLineDTO.setItemId(developmentLine.getItemId().getUuidValue());
			developmentLineDTO.setLabel(developmentLine.getLabel());
			developmentLineDTO.setArchived(developmentLine.isArchived());
			IDescription desc = developmentLine.getDescription();

			if (desc != null) {
				developmentLineDTO.setSummary(desc.getSummary());
				IContent details = desc.getDetails();
				if (details != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					getContentService().retrieveContent(details, stream);
					try {
						developmentLineDTO.setDescription(stream.toString("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						developmentLineDTO.setDescription(stream.toString());
					}
				} else {
					developmentLineDTO.setDescription(""); //$NON-NLS-1$
				}
			} else {
				developmentLineDTO.setSummary(""); //$NON-NLS-1$
			}
			// is it the project's timeline
			IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
			// The line is the project timeline when its item id matches the project's development
			// line.
			if (projectTimeline != null && projectTimeline.getItemId().getUuidValue().equals(developmentLineDTO.getItemId())) {
				developmentLineDTO.setProjectTimeline(true);
			} else {
				developmentLineDTO.setProjectTimeline(false);
			}
			teamAreaDTO.setDevelopmentLine(developmentLineDTO);
		}

		return teamAreaDTO;
	}

	// Returns the roles of the team area's parent: its parent team area or, for a root team area,
	// the project area.
	private IRole[] getInheritedRoles(ITeamArea teamArea) throws TeamRepositoryException {
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		ITeamAreaHandle parentTeamAreaHandle = hierarchy.getParent(teamArea);
		IProcessArea parentArea;
		if (parentTeamAreaHandle == null) {
			// the parent is the project area
			parentArea = projectArea;
		} else {
			parentArea = (IProcessArea) getRepoItemService().fetchItem(parentTeamAreaHandle, IRepositoryItemService.COMPLETE);
		}
		return getProcessServerService().getServerProcess(parentArea).getRoles(parentArea);
	}

	// Builds DTOs for the children of a team area, recursing to any depth; archived children are
	// included and carry their archived flag.
	private List getHierarchyChildren(ITeamAreaHierarchy hierarchy, ITeamAreaHandle teamAreaHandle) throws TeamRepositoryException {

		List processAreaDTOList = new ArrayList();
		Set children = hierarchy.getChildren(teamAreaHandle);
		for (Iterator childIterator = children.iterator(); childIterator.hasNext();) {

			ITeamAreaHandle childHandle = (ITeamAreaHandle) childIterator.next();
			ITeamArea childTeamArea = (ITeamArea) getRepoItemService().fetchItem(childHandle, IRepositoryItemService.COMPLETE);
			ProcessAreaDTO processAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
			processAreaDTO.setItemId(childTeamArea.getItemId().getUuidValue());
			processAreaDTO.setName(childTeamArea.getName());
			processAreaDTO.getChildren().addAll(getHierarchyChildren(hierarchy, childHandle));
			processAreaDTO.setArchived(childTeamArea.isArchived());
			processAreaDTOList.add(processAreaDTO);
		}
		return processAreaDTOList;
	}

	// Returns the hierarchy of the given project area.
	public ProcessAreaDTO getProjectHierarchy(IProcessRestService.ParmsUUID projectAreaId) throws TeamRepositoryException {
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId.uuid), null);
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		return getProjectObjHierarchy(projectArea);
	}

	// Builds a project node with one child per root team area and their descendants below,
	// archived team areas included and flagged.
	private ProcessAreaDTO getProjectObjHierarchy(IProjectArea projectArea) throws TeamRepositoryException {
		// project area - this would just be a ProjectAreaDTO but we need
		// children
		ProcessAreaDTO processAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
		processAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
		processAreaDTO.setName(projectArea.getName());
		processAreaDTO.setArchived(projectArea.isArchived());
		processAreaDTO.setInitialized(projectArea.isInitialized());

		// Then we have teamAreas & children
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		for (Iterator rootTeamIterator = hierarchy.getRoots().iterator(); rootTeamIterator.hasNext();) {
			ITeamAreaHandle teamHandle = (ITeamAreaHandle) rootTeamIterator.next();

			ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamHandle, IRepositoryItemService.COMPLETE);
			ProcessAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
			teamAreaDTO.setItemId(teamArea.getItemId().getUuidValue());
			teamAreaDTO.setName(teamArea.getName());
			teamAreaDTO.setArchived(teamArea.isArchived());

			teamAreaDTO.getChildren().addAll(getHierarchyChildren(hierarchy, teamHandle));

			processAreaDTO.getChildren().add(teamAreaDTO);
		}

		return processAreaDTO;
	}

	/**
	 * Returns the items of the given page and of all pages following it.
	 *
	 * @param page
	 * @return List of all items in the pages
	 * @throws TeamRepositoryException
	 */
	private List getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
		// The list is sized to the reported result size, though permission-aware fetching may
		// return fewer items.
		List results = new ArrayList(page.getResultSize());
		for (;;) {
			IItemHandle[] handles = (IItemHandle[]) page.getItemHandles().toArray(new IItemHandle[page.getItemHandles().size()]);
			// Items the caller may not read are left out of the retrieved items instead of failing
			// the whole call.
			IFetchResult fetchResult = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItemsPermissionAware(handles, IRepositoryItemService.COMPLETE);
			results.addAll(fetchResult.getRetrievedItems());
			if (!page.hasNext()) {
				break;
			}
			// Following pages are fetched with an unlimited size from the next start position.
			page = (IItemQueryPage) getQueryService().fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}

	// getContributors returns at most MAX_PAGE_SIZE contributors and reads at most
	// MAX_FILTER_USERS entries of filterOutUsers; further entries are ignored.
	private static final int MAX_PAGE_SIZE = 250 ;
	private static final int MAX_FILTER_USERS = 250 ;

	// Unfiltered query over all project areas, used by ALL_PROJECT_AREAS_QUERY.
	private static IItemQuery createAllProjectAreasQuery() {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		return IItemQuery.FACTORY.newInstance(model);
	}
	
	// Unfiltered query over process definitions; callers add their own filter.
	private static IItemQuery createPredefinedProcessesQuery() {
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefinitionQueryModel = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT ;
		IItemQuery processDefinitionQuery = IItemQuery.FACTORY.newInstance(processDefinitionQueryModel) ;
		return processDefinitionQuery ;
	}

	// Searches contributors by name, email or user id and returns at most min(pageSize, 250) of
	// them sorted by name, each with its team areas. pageSize must be non-null and non-negative,
	// and 0 means the cap of 250. The count is the number returned, not the total number of
	// matches.
	public ResultSetDTO getContributors(IProcessRestService.ParmsGetContributors parms) throws TeamRepositoryException {  
		if (parms.pageSize == null || parms.pageSize < 0)
			throw new IllegalArgumentException(Messages.getClientString("ProcessWebUIService.IllegalPageSize")) ; //$NON-NLS-1$
		
		BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT; 
		
		IDataQuery query = IDataQuery.FACTORY.newInstance(contributorQueryModel); 
		query.select(contributorQueryModel.itemId(), contributorQueryModel.name());  
		
		// One placeholder is shared by the three predicates, so searchTerm appears once in the
		// arguments; it is matched case-insensitively as a LIKE pattern as given, with no wildcard
		// translation.
		IStringInputArg searchTerm = query.newStringArg();
		IPredicate namePredicate = contributorQueryModel.name()._ignoreCaseLike(searchTerm);  	
		IPredicate mailPredicate = contributorQueryModel.emailAddress()._ignoreCaseLike(searchTerm);  	
		IPredicate idPredicate = contributorQueryModel.userId()._ignoreCaseLike(searchTerm);  
		
		// Arguments must follow the order in which placeholders are created: search term, then
		// "ADMIN" and "GUEST", then "unassigned", then filtered item ids and finally filtered user
		// ids.
		List argList = new ArrayList(); 
		argList.add(parms.searchTerm);
		
		IPredicate compositePredicate ;
		
		// Without searchField all three fields are searched; otherwise only "name", "userId" or
		// "emailaddress" is allowed.
		if (parms.searchField == null)
			compositePredicate = namePredicate._or(mailPredicate._or(idPredicate));
		else {
			if (parms.searchField.equals("name")) //$NON-NLS-1$
				compositePredicate = namePredicate ;
			else if (parms.searchField.equals("userId")) //$NON-NLS-1$
				compositePredicate = idPredicate ;
			else if (parms.searchField.equals("emailaddress")) //$NON-NLS-1$
				compositePredicate = mailPredicate ;
			else
				throw new IllegalArgumentException("The searchField field must be one of 'name', 'userId', or 'emailaddress'"); //$NON-NLS-1$
		} 
		
		if (parms.hideArchivedUsers) {
			IPredicate archivedPredicate = contributorQueryModel.archived()._isFalse(); 
			compositePredicate = compositePredicate._and(archivedPredicate); 
		}
		
		if (parms.hideAdminGuest) {
			IPredicate notAdmin = contributorQueryModel.userId()._notEq(query.newStringArg()); 
			IPredicate notGuest = contributorQueryModel.userId()._notEq(query.newStringArg()); 
			compositePredicate = compositePredicate._and(notAdmin._and(notGuest)); 
			argList.add("ADMIN"); //$NON-NLS-1$
			argList.add("GUEST"); //$NON-NLS-1$
		}

		if (parms.hideUnassigned) {
			IPredicate notUnassigned = contributorQueryModel.userId()._notEq(query.newStringArg());
			compositePredicate = compositePredicate._and(notUnassigned);
			argList.add("unassigned"); //$NON-NLS-1$
		}

		if (parms.filterOutUsers != null) {
			try {
				List itemIdList = new ArrayList();
				List userIdList = new ArrayList();
				// filterOutUsers is a JSON array of objects each holding an itemId or a userId;
				// when an object has both, itemId wins.
				JSONArray filterArray = JSONArray.parse(new StringReader(parms.filterOutUsers));
				JSONObject[] filterObjects = (JSONObject[])filterArray.toArray(new JSONObject[filterArray.size()]);
				for (int i = 0; i < filterObjects.length && i < MAX_FILTER_USERS; i++) {
					JSONObject filterObj = filterObjects[i];
					if (filterObj.containsKey("itemId")) //$NON-NLS-1$
						itemIdList.add(UUID.valueOf((String)filterObj.get("itemId"))); //$NON-NLS-1$
					else if (filterObj.containsKey("userId")) //$NON-NLS-1$
						userIdList.add(filterObj.get("userId")); //$NON-NLS-1$
				}
				if (itemIdList.size() > 0) {
					List iUuidArgs = new ArrayList();
					for (int i = 0; i < itemIdList.size(); i++) {
						iUuidArgs.add(query.newUUIDArg());
					}
					// One UUID placeholder per excluded item id, combined into a negated IN
					// filter.
					IPredicate itemIdFilter = contributorQueryModel.itemId()._in((IUUID[])iUuidArgs.toArray(new IUUID[iUuidArgs.size()]))._not();
					compositePredicate = compositePredicate._and(itemIdFilter);
					argList.addAll(itemIdList);
				}
				if (userIdList.size() > 0) {
					List iStringInputArgs = new ArrayList();
					for (int i = 0; i < userIdList.size(); i++) {
						iStringInputArgs.add(query.newStringArg());
					}
					// One string placeholder per excluded user id, combined into a negated IN
					// filter.
					IPredicate userIdFilter = contributorQueryModel.userId()._in((IStringInputArg[])iStringInputArgs.toArray(new IStringInputArg[iStringInputArgs.size()]))._not();
					compositePredicate = compositePredicate._and(userIdFilter);
					argList.addAll(userIdList);
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}

		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO() ;
		
		IServerQueryService serverQueryService = getServerQueryService();
		query.orderByAscUsingLocale(contributorQueryModel.name());
		query.filter(compositePredicate);
		// The result limit does the paging here: pageSize 0 means 250, and larger sizes are capped
		// at 250.
		if (parms.pageSize == 0) {
			query.setResultLimit(MAX_PAGE_SIZE);
		}
		else {
			query.setResultLimit(Math.min(parms.pageSize, MAX_PAGE_SIZE));
		}
		IDataQueryResult contributorByNameResult = serverQueryService.queryData(query, argList.toArray());

		// Starting index 0 keeps every row of the result.
		IContributor[] contributors = fetchContributorInfo(contributorByNameResult, 0);
		resultSet.setCount(contributors.length);
		for (IContributor curContrib : contributors) {
			resultSet.getElements().add(contribToDTO(curContrib, true));
		}
		return resultSet;
	}
	
	// Fetches the full contributor for each result row, skipping rows before startIndex; the item
	// id is expected in column 0.
	private IContributor[] fetchContributorInfo(IDataQueryResult 	queryResult, int	startIndex) throws TeamRepositoryException {
		List<IContributor> results = new ArrayList<IContributor>();
		int i = 0;
		while (queryResult.hasNext()) {
			IDataRow row = queryResult.nextDataRow();
			if (i >= startIndex) {
				IContributor currentContributor = null;
				UUID	contributorItemId = row.getUUID(0);
				IContributorHandle contributorHandle = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorItemId, null);			
				currentContributor = (IContributor)getRepoItemService().fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
				results.add(currentContributor);
			}
			i++;
		}
		
		return results.toArray(new IContributor[results.size()]);
	}
	
	// Returns every process definition of the owning application, collecting handles in batches of
	// 20 before converting them with their translations.
	public ProcessDefinitionDTO[] getAllProcessDefinitions(IProcessRestService.ParmsGetAllProcessDefinitions parmsGetAllProcessDefinitions) throws TeamRepositoryException {

		// create a query for process definitions
		IItemQuery processDefinitionsQuery = createPredefinedProcessesQuery();
		
		// query the process definitions for the specified process application 
		String owningApplicationKey = parmsGetAllProcessDefinitions.owningApplicationKey;
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey,this);
		// The placeholder is filled with the resolved application key passed to queryItems.
		IPredicate predicate = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.owningApplicationKey()._eq(processDefinitionsQuery.newStringArg());
		processDefinitionsQuery.filter(predicate);
		
		int resultBatchSize = 20;
		IItemQueryPage processPage = (IItemQueryPage)getQueryService().queryItems(processDefinitionsQuery, new Object[] { owningApplicationKey }, resultBatchSize);

		// collect the handles of the first batch and any subsequent batches
		List processDefinitionHandles = new ArrayList();
		boolean hasNext = true;
		while (hasNext) {
			
			// process items in the result
			processDefinitionHandles.addAll(processPage.getItemHandles());

			// next page
			hasNext = processPage.hasNext();
			if (hasNext) {
				processPage = (IItemQueryPage)getQueryService().fetchPage(processPage.getToken(), processPage.getNextStartPosition(), resultBatchSize);
			}
		}

		List<ProcessDefinitionDTO> processDefDTOs = processDefinitionsToDTOs(processDefinitionHandles);
		
		ProcessDefinitionDTO[] rDtos = processDefDTOs.toArray(new ProcessDefinitionDTO[ processDefDTOs.size()]);
		return rDtos;
	}

	
	// Returns process definitions of an application. With no pageSize, all definitions are
	// returned through getAllProcessDefinitions. Otherwise they are sorted by name and one
	// zero-based page is returned, with the total count.
	public ResultSetDTO getProcessDefinitions(IProcessRestService.ParmsGetProcessDefinitions parms) throws TeamRepositoryException {
		
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		
		String owningApplicationKey = parms.owningApplicationKey;
		
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey,this);
		
		IProcessRestService.ParmsGetAllProcessDefinitions parm = new IProcessRestService.ParmsGetAllProcessDefinitions();
		parm.owningApplicationKey = owningApplicationKey;
		
		//if we don't have a page size, execute the traditional query, right through the whole list.
		Integer pageSize = parms.pageSize;
		if (pageSize == null) {
			
			ProcessDefinitionDTO[] allDefinitions = getAllProcessDefinitions(parm);
			resultSet.setCount(allDefinitions.length);
			resultSet.getElements().addAll(Arrays.asList(allDefinitions));
			return resultSet;
		}

		//we have a page size, so let's page the results.
		//create the page query for the page size and query it.
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT);	
		IPredicate predicate = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.owningApplicationKey()._eq(query.newStringArg());
		query.filter(predicate);
		query.orderByAscUsingLocale(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.name());

		IItemQueryPage processPage = (IItemQueryPage)getQueryService().queryItems(query, new Object[] { owningApplicationKey}, pageSize);
		resultSet.setCount(processPage.getResultSize());

		//if we're on the first page (or don't have a pageNum), there is no need to fetch the page to get started
		//otherwise, fetch the page into our current processPage reference so our subsequent tasks will execute them against our new page
		if (parms.pageNum == null || parms.pageNum == 0) {
			//if the result set is bigger than the page size, fetch the first page.
			if (processPage.getResultSize() > pageSize) {
				processPage = (IItemQueryPage)getQueryService().fetchPage(processPage.getToken(), 0, pageSize);
			}
			//else the processPage we have is already page 0 of the results
		} else if (parms.pageNum * pageSize >= processPage.getResultSize()) {
			throw new TeamRepositoryException(Messages.getClientString("ProcessWebUIService.PageIndexTooHigh")); //$NON-NLS-1$
		} else {
			processPage = (IItemQueryPage)getQueryService().fetchPage(processPage.getToken(), parms.pageNum * pageSize, pageSize);				
		}


		//create the dtos and add the the result set's elements
		List<ProcessDefinitionDTO> processDefDTOs = processDefinitionsToDTOs(processPage.getItemHandles());
		resultSet.getElements().addAll(processDefDTOs);

		//return the results!
		return resultSet;
	}
	
	// Lists the development lines of a project area. In context 2 uuid names a team area: its
	// project is used and the team's assigned line is flagged as currently selected. Archived
	// lines are dropped unless includeArchived is set, and the project timeline is always placed
	// first.
	public DevelopmentLineDTO[] getProjectDevelopmentLines(IProcessRestService.ParmsGetDevelopmentLines parms) throws TeamRepositoryException {
		LinkedList<DevelopmentLineDTO> developmentLineDTOs = new LinkedList<DevelopmentLineDTO>();
		
		IDevelopmentLineHandle selectedDevelopmentLineHandle = null;
		IProjectAreaHandle projectAreaHandle = null;
		// context 2: the item id names a team area
		if (parms.processAreaContext == 2) {
			// Get all development lines in the project containing the team
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
			ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			selectedDevelopmentLineHandle = getProcessServerService().getDevelopmentLine(teamArea);
			projectAreaHandle = teamArea.getProjectArea();
		} else {
			projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
		}
	
		IProjectArea projectArea = (IProjectArea)getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		IDevelopmentLineHandle developmentLineHandles[] = projectArea.getDevelopmentLines();
		IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
		
		for (IDevelopmentLineHandle handle : developmentLineHandles) {
			// isArchived fetches the line and createDevelopmentLineDTO fetches it again, so each
			// kept line is read twice.
			if (parms.includeArchived || !isArchived(handle)) {
				DevelopmentLineDTO developmentLineDTO = createDevelopmentLineDTO(handle);
				developmentLineDTO.setCurrentSelectedTimeline(false);
				if ((parms.processAreaContext == 2) && selectedDevelopmentLineHandle != null &&
					handle.sameItemId(selectedDevelopmentLineHandle)) {
					// Indicate if this is the "current" timeline for this team
					developmentLineDTO.setCurrentSelectedTimeline(true);
				} 
				
				// addFirst puts the project timeline ahead of the other lines, which keep their
				// stored order.
				if (projectTimeline != null && projectTimeline.getItemId().getUuidValue().equals(developmentLineDTO.getItemId())) {
					developmentLineDTO.setProjectTimeline(true);
					developmentLineDTOs.addFirst(developmentLineDTO);		
				} else {
					developmentLineDTO.setProjectTimeline(false);
					developmentLineDTOs.add(developmentLineDTO);		
				}
			}
		}
		
		return developmentLineDTOs.toArray(new DevelopmentLineDTO[ developmentLineDTOs.size()]);		
	}

	// Returns the development line assigned to a team area. An empty DTO comes back when the
	// context is not 2, when the team has no line, or when the line is archived and
	// includeArchived is not set.
	@Override
	public DevelopmentLineDTO getTeamAreaDevelopmentLine(IProcessRestService.ParmsGetDevelopmentLines parms) throws TeamRepositoryException {
		IDevelopmentLineHandle selectedDevelopmentLineHandle = null;
		if (parms.processAreaContext == 2) {
			// Get the assigned development line for the team area
			ITeamAreaHandle 		teamAreaHandle 	= 	(ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
			ITeamArea 				teamArea 		 	= 	(ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			selectedDevelopmentLineHandle 					= 	getProcessServerService().getDevelopmentLine(teamArea);
			
			if (selectedDevelopmentLineHandle != null && (parms.includeArchived || !isArchived(selectedDevelopmentLineHandle))) {
				// fill in the DevelopmentLineDTO with the data from 'selectedDevelopmentLineHandle'
				return createDevelopmentLineDTO(selectedDevelopmentLineHandle);
			} 
		}
		return RestFactory.eINSTANCE.createDevelopmentLineDTO();
	}
	
	// Fetches the development line to read its archived flag.
	private boolean isArchived(IDevelopmentLineHandle developmentLineHandle) throws TeamRepositoryException {
		IDevelopmentLine developmentLine = (IDevelopmentLine)getRepoItemService().fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
		return developmentLine.isArchived();
	}
	
	// Builds a full development line DTO including its current iteration id. Missing details give
	// an empty description; a missing description gives an empty summary with the description
	// unset.
	private DevelopmentLineDTO createDevelopmentLineDTO(IDevelopmentLineHandle handle) throws TeamRepositoryException {
		DevelopmentLineDTO developmentLineDTO = RestFactory.eINSTANCE.createDevelopmentLineDTO();
		IDevelopmentLine developmentLine = (IDevelopmentLine)getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		developmentLineDTO.setId(developmentLine.getId());
		developmentLineDTO.setItemId(developmentLine.getItemId().getUuidValue());
		developmentLineDTO.setStateId(developmentLine.getStateId().getUuidValue());
		developmentLineDTO.setLabel(developmentLine.getLabel());
		developmentLineDTO.setStartDate(developmentLine.getStartDate());
		developmentLineDTO.setEndDate(developmentLine.getEndDate());
		developmentLineDTO.setArchived(developmentLine.isArchived());
		IIterationHandle currentIterationHandle = developmentLine.getCurrentIteration();
		if (currentIterationHandle != null) {
			developmentLineDTO.setCurrentIterationItemId(currentIterationHandle.getItemId().getUuidValue());
		}
		IDescription desc = developmentLine.getDescription();
		if (desc != null) {
			developmentLineDTO.setSummary(desc.getSummary());
			IContent details = desc.getDetails();
			if (details != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				getContentService().retrieveContent(details, stream);
				try {
					developmentLineDTO.setDescription(stream.toString("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					developmentLineDTO.setDescription(stream.toString());
				}
			}
			else {
				developmentLineDTO.setDescription(""); //$NON-NLS-1$
			}
		}
		else {
			developmentLineDTO.setSummary(""); //$NON-NLS-1$
		}
		return developmentLineDTO;
	}

	// Returns the iteration types of a project area: its own types first, marked defined, then
	// types inherited through the process service, marked not defined. Archived types are dropped
	// unless includeArchived is set. In context 2 the id names a team area whose project is used.
	public IterationTypeDTO[] getIterationTypes(IProcessRestService.ParmsGetIterationTypes parms) throws TeamRepositoryException {
		List iterationTypeDTOs = new ArrayList();
		
		IProjectAreaHandle projectAreaHandle = null;
		if (parms.processAreaContext == 2) {
			ITeamAreaHandle 		teamAreaHandle 	= 	(ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
			ITeamArea 				teamArea 		 = 	(ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			projectAreaHandle = teamArea.getProjectArea();
			
		} else {
			projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);	
		}
		
		IProjectArea projectArea = (IProjectArea)getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
				
		for (IIterationTypeHandle handle : projectArea.getIterationTypes()) {
			IIterationType iterationType = (IIterationType)getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			if (!iterationType.isArchived() || parms.includeArchived) {
				iterationTypeDTOs.add(toIterationTypeDTO(iterationType, true));
			}
		}
		
		//Inherited iteration types
		for (IIterationType iterationType : getProcessService().getInheritedIterationTypes(projectArea)) {
			if (!iterationType.isArchived() || parms.includeArchived) {
				iterationTypeDTOs.add(toIterationTypeDTO(iterationType, false));
			}
		}
		
		return (IterationTypeDTO[]) iterationTypeDTOs.toArray(new IterationTypeDTO[ iterationTypeDTOs.size()]);
	}

    // Copies an iteration type into a DTO; the summary is set only when a description exists.
    private IterationTypeDTO toIterationTypeDTO(IIterationType iterationType, boolean defined) {
        final IterationTypeDTO iterationTypeDTO = RestFactory.eINSTANCE.createIterationTypeDTO();
        iterationTypeDTO.setId(iterationType.getId());
        iterationTypeDTO.setItemId(iterationType.getItemId().getUuidValue());
        iterationTypeDTO.setStateId(iterationType.getStateId().getUuidValue());
        iterationTypeDTO.setLabel(iterationType.getLabel());
        iterationTypeDTO.setArchived(iterationType.isArchived());
        IDescription description = iterationType.getDescription();
        if (description != null) {
            iterationTypeDTO.setSummary(description.getSummary());
        }
        iterationTypeDTO.setDefined(defined);
        return iterationTypeDTO;
    }
    // Returns the iterations of the development line assigned to a team area, or an empty array
    // when the team has none.
    public IterationDTO[] getTeamAreaIterations(IProcessRestService.ParmsGetIterations parms) throws TeamRepositoryException {
        ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
        final ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
        IDevelopmentLineHandle developmentLineHandle = getProcessServerService().getDevelopmentLine(teamArea);
        if (developmentLineHandle != null) {
            IProcessRestService.ParmsGetIterations getIterationsParms = new IProcessRestService.ParmsGetIterations();
            getIterationsParms.uuid = developmentLineHandle.getItemId().getUuidValue();
            getIterationsParms.includeArchived = parms.includeArchived;
            return getIterations(getIterationsParms);
        } else {
            return new IterationDTO[0];
        }
    }

    
    // Returns the top-level iterations of a development line with their descendants nested below,
    // skipping archived ones unless includeArchived is set. Example: top-level I1, I2 and I3 with
    // I2 current; when I2 is reached, I1 and all its descendants are marked completed, while I3 is
    // not.
    public IterationDTO[] getIterations(IProcessRestService.ParmsGetIterations parms) throws TeamRepositoryException{
        
        // For each iteration, check if it is current or if it has a child that is current. If so, mark all siblings that are earlier than it
        // as completed.
        List<IterationDTO> iterationDTOs = new ArrayList<IterationDTO>();
        IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
        IDevelopmentLine developmentLine = (IDevelopmentLine) getRepoItemService().fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
        // The current iterations of the line drive the current, completed and leaf flags.
        IIteration[] currentIterations = getProcessService().getCurrentIterations(developmentLineHandle);       
        IIterationHandle[] iterationHandles = developmentLine.getIterations();
        boolean includeArchived = parms.includeArchived;
        for (final IIterationHandle handle : iterationHandles) {
            IterationDTO iterationDTO = RestFactory.eINSTANCE.createIterationDTO();
            IIteration iteration = (IIteration) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
            if (!includeArchived && iteration.isArchived()) {
                continue;
            }
            iterationDTO.setId(iteration.getId());
            iterationDTO.setItemId(iteration.getItemId().getUuidValue());
        	iterationDTO.setStateId(iteration.getStateId().getUuidValue());
            iterationDTO.setLabel(iteration.getLabel());
            iterationDTO.setParentItemId(developmentLine.getItemId().getUuidValue());            
            iterationDTO.setStartDate(iteration.getStartDate()); 
            iterationDTO.setEndDate(iteration.getEndDate());
            iterationDTO.setArchived(iteration.isArchived());
            IIterationTypeHandle iterationType = iteration.getIterationType();
            if (iterationType != null) {
            	iterationDTO.setIterationTypeItemId(iterationType.getItemId().getUuidValue());
            }  
            iterationDTO.setHasDeliverable(iteration.hasDeliverable());
            boolean currentIteration = isCurrentIteration(iteration, currentIterations);
            if (currentIteration) {
                iterationDTO.setCurrent(true);
                // Earlier top-level siblings are marked completed along with every descendant.
                for (IterationDTO completedIteration : iterationDTOs) {
                    completedIteration.setCompleted(true);
                    markCompleted(completedIteration);
                }
            }
            iterationDTOs.add(iterationDTO);
            processIteration(iteration, iterationDTO, currentIterations, includeArchived);                        
        }
        return iterationDTOs.toArray(new IterationDTO[iterationDTOs.size()]);
    }	
	
    // Adds DTOs for an iteration's children and their descendants. When a child is current, the
    // children already added before it, and their descendants, are marked completed; iterationDTO
    // itself is not.
    private void processIteration(IIteration iteration, IterationDTO iterationDTO, IIteration[] currentIterations, boolean includeArchived) throws TeamRepositoryException {
        IIterationHandle[] subIterations = iteration.getChildren();
        for(final IIterationHandle subIterationHandle : subIterations){
            IIteration subIteration = (IIteration) getRepoItemService().fetchItem(subIterationHandle, IRepositoryItemService.COMPLETE);
            if (!includeArchived && subIteration.isArchived()) {
                continue;
            }
            IterationDTO subIterationDTO = RestFactory.eINSTANCE.createIterationDTO();
            subIterationDTO.setId(subIteration.getId());
            subIterationDTO.setItemId(subIteration.getItemId().getUuidValue());
        	subIterationDTO.setStateId(subIteration.getStateId().getUuidValue());
            subIterationDTO.setLabel(subIteration.getLabel());
            subIterationDTO.setParentItemId(iteration.getItemId().getUuidValue());            
            subIterationDTO.setStartDate(subIteration.getStartDate()); 
            subIterationDTO.setEndDate(subIteration.getEndDate());
            subIterationDTO.setArchived(subIteration.isArchived());
            IIterationTypeHandle iterationType = subIteration.getIterationType();
            if (iterationType != null) {
            	subIterationDTO.setIterationTypeItemId(iterationType.getItemId().getUuidValue());
            }          
            subIterationDTO.setHasDeliverable(subIteration.hasDeliverable());
            boolean currentIteration = isCurrentIteration(subIteration, currentIterations);
            if (currentIteration) {
                subIterationDTO.setCurrent(true);
                markCompleted(iterationDTO);
            }
            iterationDTO.getIterations().add(subIterationDTO);
            processIteration(subIteration, subIterationDTO, currentIterations, includeArchived);
        }
        // If there is at least one current iteration, mark the last leaf iteration as such, this is needed to know what are sibling iterations
        // without having to fetch more parent iterations to determine which iterations in a series are leaf iterations.
        if (currentIterations.length > 0 && iteration.sameItemId(currentIterations[currentIterations.length - 1])) {
            iterationDTO.setLeaf(true);
        }
        
    }
	
    // Marks every descendant of the DTO as completed, recursively; the DTO itself is left as it
    // is.
    private void markCompleted(IterationDTO iterationDTO) {
        for (Iterator iter = iterationDTO.getIterations().iterator(); iter.hasNext();) {
            IterationDTO currentIterationDTO = (IterationDTO) iter.next();
            currentIterationDTO.setCompleted(true);
            markCompleted(currentIterationDTO);
        }        
    }
        
    // Matches by item id against the current iterations.
    private boolean isCurrentIteration(IIteration iteration, IIteration[] currentIterations) {
        for (int i = 0; i < currentIterations.length; i++) {
            if (currentIterations[i].sameItemId(iteration)) {
                return true;
            }
        }
        return false;
    }
	
    /**
     * Post a ProcessDefinition.
     * @param parms the parameters of the process definition to post
     * @return DTO for the ProcessDefinition posted
     * @throws TeamRepositoryException if something goes wrong
     */
    public ProcessDefinitionDTO postProcessDefinition(IProcessRestService.ParmsPostProcessDefinition parms) throws TeamRepositoryException { 
        // Saves changes to a process definition's name, process id or summary; itemId and stateId
        // are required, and at least one of the three fields must be given.
        ArrayList<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
     
        // Validate required parameters
        if (parms.itemId == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (parms.stateId == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "stateId")); //$NON-NLS-1$ //$NON-NLS-2$
        }        
        if (parms.name == null && parms.id == null && parms.summary == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessWebUIService.PostProcessDefinitionNoUpdates")); //$NON-NLS-1$
        }   
    
        try {		    
            // The handle includes the state id, so the working copy starts from the exact state
            // the client edited; if that state is no longer current the save raises
            // StaleDataException, which is rethrown with a client message.
            IProcessDefinitionHandle processDefinitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), UUID.valueOf(parms.stateId));
            IProcessDefinition processDefinition = (IProcessDefinition) getRepoItemService().fetchState(processDefinitionHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
            itemsToSave.add(processDefinition);
            if (parms.name != null) {
                processDefinition.setName(parms.name);
            }
            if (parms.id != null) {
                processDefinition.setProcessId(parms.id);
            }
            if (parms.summary != null) {
                processDefinition.getDescription().setSummary(parms.summary);
            }
            try {
                processDefinition = (IProcessDefinition) getProcessService().saveProcessItem(processDefinition).getFirstClientItem();
            } catch (StaleDataException exception) {
                fgLog.debug(exception.getLocalizedMessage(), exception);
                throw new StaleDataException(Messages.getClientString("ProcessWebUIService.PostProcessDefinitionStaleData"));                 //$NON-NLS-1$
            }
            List definitionAsList = Arrays.asList(new IProcessDefinition[] {processDefinition});
            return (ProcessDefinitionDTO) processDefinitionsToDTOs(definitionAsList).get(0);
        } catch (PermissionDeniedException exception) {
            // A permission failure reaches the client as a canceled operation carrying the same
            // message.
            throw new TeamOperationCanceledException(exception.getMessage());
        }            
    }       
        
    // Creates or updates a project area from the client's parameters and returns its item id. Item
    // edits, link and read access changes, iteration types, timelines and iterations all collect
    // working copies in itemsToSave, while role, permission, behavior and configuration data edits
    // are chained text changes to the specification XML. An existing area then saves everything at
    // once; a new area is saved and then initialized.
    public String postProjectArea(IProcessRestService.ParmsPostProjectArea projectAreaParms) throws TeamRepositoryException {
        try {
            final List<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
            if (projectAreaParms.itemId == null) {
                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            IProjectArea projectArea;
            // The id "new" creates a project area; any other id must come with a stateId and loads
            // that state.
            if (projectAreaParms.itemId.equals("new")) { //$NON-NLS-1$
                projectArea = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
                IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) projectArea.getItemHandle();
            }
            else {
                IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaParms.itemId), UUID.valueOf(projectAreaParms.stateId));
                // Visibility flags are applied only to existing areas.
                projectArea = (IProjectArea) getRepoItemService().fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                ((ProjectArea) projectArea).setInternalPublic(projectAreaParms.publicVisible);
                ((ProjectArea) projectArea).setInternalVisibleToMembers(projectAreaParms.memberVisible);
                ((ProjectArea) projectArea).setInternalVisibleToAccessList(projectAreaParms.specificUserVisible);

            }
            itemsToSave.add(projectArea);
            if (projectAreaParms.name != null) {
                projectArea.setName(projectAreaParms.name);
            }
            if (projectAreaParms.summary != null) {
                 projectArea.getDescription().setSummary(projectAreaParms.summary);
            }
            if (projectAreaParms.description != null) {
                try {
                    // The description is stored as UTF-8 text content; the hash is computed over
                    // the stream, which is then reset so storeContent3 reads it from the start.
                    byte[] descBytes = getBytes(projectAreaParms.description);
                    ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
                    HashCode contentHashCode = HashCode.createHashCode(descStream);
                    descStream.reset();
                    IContent description = getContentService().storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, descStream, descBytes.length, null, contentHashCode);  //$NON-NLS-1$ //$NON-NLS-2$
                    projectArea.getDescription().setDetails(description);
                } catch (UnsupportedEncodingException e) {
                    throw new TeamRepositoryException(e);
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
            
            ((ProjectArea) projectArea).setIsProcessProvider(projectAreaParms.isProcessProvider);
            // The owning application key is taken from the parameters as is, even when null.
            String owningApplicationKey = projectAreaParms.owningApplicationKey;
            projectArea.setOwningApplicationKey(owningApplicationKey);
            // New link items join itemsToSave; removed links are only detached from the project.
            changeLinks(projectAreaParms, projectArea, itemsToSave);
            // Returns the specification with the roles replaced, or null when no roles were sent;
            // later steps take this XML and return their changed version.
            String specificationXML = manipulateRoles(projectAreaParms, projectArea);
            // Iteration moves, permissions, behavior and configuration data are edited only for
            // existing areas, whose stored specification they change.
            if (!projectArea.isNewItem()) {
                specificationXML = moveIterationInProcessSpecification(projectAreaParms, projectArea, specificationXML);
                specificationXML = changePermissions(projectAreaParms, projectArea, specificationXML);
                specificationXML = changeOperationBehavior(projectAreaParms, projectArea, specificationXML);
                // if we have any config data, let's change it
                specificationXML = changeOSGiBasedConfigurationData(projectAreaParms,projectArea, specificationXML);
            }
            // The accumulated specification is stored once, under the compiled specification key.
            if (specificationXML != null) {
                updateContent(projectArea, specificationXML, "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
            }
            // Members JSON holds "add" and "remove" arrays of contributor ids and a "roles" map
            // from contributor id to role ids.
            if (projectAreaParms.jsonMembers != null) {
                try {
                    final JSONObject jsonMembersObject = JSONObject.parse(new StringReader(projectAreaParms.jsonMembers));
                    changeMembers(jsonMembersObject, projectArea);
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonMembers"), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            if (projectAreaParms.jsonAdmins != null) {
                try {
                    final JSONObject jsonAdmins = JSONObject.parse(new StringReader(projectAreaParms.jsonAdmins));
                    changeAdministrators(jsonAdmins, projectArea);
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonAdmins"), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
                
            }
            // The read access list is fetched and saved only when someone is to be added or
            // removed.
            IContributorHandle[] membersToGiveReadAccess = convertToContributorHandles(projectAreaParms.membersToGiveReadAccess);
            IContributorHandle[] membersToRemoveReadAccess = convertToContributorHandles(projectAreaParms.membersToRemoveReadAccess);
            ReadAccessListHandle readAccessListHandle = (ReadAccessListHandle) ((ProjectArea) projectArea).getReadAccessList();
            ReadAccessList readAccessList = null;
            if (membersToGiveReadAccess.length > 0 || membersToRemoveReadAccess.length > 0) {
                readAccessList = (ReadAccessList) getRepoItemService().fetchItem(readAccessListHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();            
                readAccessList.addContributors(membersToGiveReadAccess);
                readAccessList.removeContributors(membersToRemoveReadAccess);
                itemsToSave.add(readAccessList);
            }
            // newItemMap maps client ids starting with "new" to the items created for them, so
            // later JSON can refer to new types, timelines and iterations; retrievedItemMap keeps
            // stored timeline states for the unchanged-timeline check before saving.
            HashMap<String, IItemHandle> newItemMap = new HashMap<String, IItemHandle>();
            HashMap<String, IProcessItem> retrievedItemMap = new HashMap<String, IProcessItem>();
            // Iteration types are configured before timelines and iterations so that iterations
            // can refer to newly created types.
            if (projectAreaParms.jsonIterationTypes != null && projectAreaParms.jsonIterationTypes.length > 0) {
                for (int i = 0; i < projectAreaParms.jsonIterationTypes.length; i++) {
                    IIterationType iterationType = configureIterationType(newItemMap, projectArea, projectAreaParms.jsonIterationTypes[i]);
                    projectArea.addIterationType(iterationType);
                    itemsToSave.add(iterationType);
                }
            }       
            if (projectAreaParms.jsonTimelines != null && projectAreaParms.jsonTimelines.length > 0) {
                for (int i = 0; i < projectAreaParms.jsonTimelines.length; i++) {
                    IDevelopmentLine timeline = configureTimeline(newItemMap, retrievedItemMap, projectArea, projectAreaParms.jsonTimelines[i]);
                    projectArea.addDevelopmentLine(timeline);
                    itemsToSave.add(timeline);
                }
            }            
            // configureIterations needs the new types and timelines already in newItemMap and
            // itemsToSave.
            if (projectAreaParms.jsonIterations != null && projectAreaParms.jsonIterations.length > 0) {
                configureIterations(itemsToSave, newItemMap, retrievedItemMap, projectAreaParms.jsonIterations);
            }
            // Ordering and current-iteration steps come last because they look up iterations
            // created or loaded by the steps above.
            orderTimelineIterations(projectAreaParms, itemsToSave, newItemMap);       
            orderIterations(projectAreaParms, itemsToSave, newItemMap);
            configureCurrentIteration(projectAreaParms, itemsToSave, newItemMap);
            if (projectAreaParms.removeRemoteProcessConsumers) {
                ((ProjectArea) projectArea).removeRemoteProcessConsumers();
            }
            
            IItem[] savedItems = null;
            IProjectArea savedProjectArea = null;
            // Existing areas may also change content path and process provider before saving.
            if (!projectAreaParms.itemId.equals("new")) { //$NON-NLS-1$
                if (projectAreaParms.contentPath != null) {
                    projectArea.setProcessContentPath(projectAreaParms.contentPath);
                }
                setProcessProvider(projectAreaParms, projectArea);
                try {
                    // Timelines that are unchanged from the stored ones are not saved again
                    List<IProcessItem> itemsToRemove = new ArrayList<IProcessItem>();
                    // A timeline whose working copy still equals its stored state is dropped from
                    // the save.
                    for (IProcessItem itemToBeSaved : itemsToSave) {
                        if (itemToBeSaved instanceof IDevelopmentLine) {
                            IProcessItem itemInDatabase = retrievedItemMap.get(itemToBeSaved.getItemId().getUuidValue());
                            if (itemInDatabase != null && ProcessItemComparisonUtil.equalTimeline((IDevelopmentLine)itemInDatabase, (IDevelopmentLine)itemToBeSaved)) {
                                itemsToRemove.add(itemToBeSaved);
                            }
                        }
                    }
                    itemsToSave.removeAll(itemsToRemove);
                    savedItems = getProcessService().saveProcessItems(itemsToSave.toArray(new IProcessItem[itemsToSave.size()])).getClientItems();
                    // The saved project area is found among the saved items by type and name.
                    savedProjectArea = (IProjectArea) findItem(savedItems, IProjectArea.ITEM_TYPE, projectArea.getName());
                } catch (StaleDataException exception) {
                    fgLog.debug(exception.getLocalizedMessage(), exception);
                    throw new StaleDataException(Messages.getClientString("ProcessWebUIService.StaleDataSavingProjectArea")); //$NON-NLS-1$
                }
            
            } else {
                // A new area uses the given process definition, or otherwise a process provider.
                if (projectAreaParms.processUuid != null) {
                    IProcessDefinitionHandle definitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(                
                        UUID.valueOf(projectAreaParms.processUuid), null);
                    projectArea.setProcessDefinition(definitionHandle);
                } else {   
                    setProcessProvider(projectAreaParms, projectArea);
                }
                if (projectAreaParms.processLocale != null && projectAreaParms.processLocale.length() > 0) {
                    // The locale is normalized through Locale, which lower-cases the language and
                    // upper-cases the country: "en-us" is stored as "en_US".
                    String normalizedLocaleString = stringToLocale(projectAreaParms.processLocale, "-").toString();  //$NON-NLS-1$
                    ((ProjectArea) projectArea).setLocale(normalizedLocaleString);                                    
                }
                savedItems = getProcessService().saveProcessItems(itemsToSave.toArray(new IProcessItem[itemsToSave.size()])).getClientItems();
                savedProjectArea = (IProjectArea) findItem(savedItems, IProjectArea.ITEM_TYPE, projectArea.getName());
                // A new project area is initialized after it has been saved.
                getProcessService().initializeProjectArea(savedProjectArea, null);
            }
            return savedProjectArea.getItemId().getUuidValue();
        } catch (PermissionDeniedException exception) {
            throw new TeamOperationCanceledException(exception.getMessage());
        }
    }

    // Applies provider choices: a local provider id or a remote provider URL, where "none" clears
    // that kind. Setting a local provider clears the remote URL and setting a remote URL clears
    // the local provider, so when both are given the remote one, applied second, wins. Null fields
    // leave the provider unchanged.
    private void setProcessProvider(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea) {
        if (projectAreaParms.internalProcessProviderUUID != null) {
            
            if (projectAreaParms.internalProcessProviderUUID.equals(ITEMID_NONE)) {
                ((ProjectArea) projectArea).setProcessProvider(null);
            } else {
                ((ProjectArea) projectArea).setProcessProvider((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaParms.internalProcessProviderUUID), null));
                ((ProjectArea) projectArea).setRemoteProcessProviderUrl(null);
            }
        }
        if (projectAreaParms.internalRemoteProcessProviderUrl != null) {
            if (projectAreaParms.internalRemoteProcessProviderUrl.equals(ITEMID_NONE)) {
                ((ProjectArea) projectArea).setRemoteProcessProviderUrl(null);
            } else {
                ((ProjectArea) projectArea).setRemoteProcessProviderUrl(projectAreaParms.internalRemoteProcessProviderUrl);
                ((ProjectArea) projectArea).setProcessProvider(null);
            }
        }
    }
    // Moves the configuration of each existing iteration whose contextId differs from its
    // originalContextId: the iteration's XML is cut from the old path, an entry is added at the
    // new path, and that entry is replaced by the cut text, reparsing the model between steps so
    // offsets match the current text. With no such iterations the input, possibly null, is
    // returned unchanged.
    @SuppressWarnings("unchecked")
    private String moveIterationInProcessSpecification(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, String specificationXML)
            throws TeamRepositoryException {
        if (projectAreaParms.jsonIterations != null && projectAreaParms.jsonIterations.length > 0) {
            try {
                JSONObject[] jsonIterations = new JSONObject[projectAreaParms.jsonIterations.length];
                for (int i = 0; i < projectAreaParms.jsonIterations.length; i++) {
                    jsonIterations[i] = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonIterations[i]));
                }
                String savedSpecificationXML = null;
                // With no earlier edits, the stored specification serves as the starting text.
                if (specificationXML == null) {
                    Map data = projectArea.getProcessData();
                    IContent customization = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
                    savedSpecificationXML = createStringFromContent(customization);
                }

                for (JSONObject jsonIteration : jsonIterations) {

                    String contextId = (String) jsonIteration.get("contextId"); //$NON-NLS-1$
                    String originalContextId = (String) jsonIteration.get("originalContextId"); //$NON-NLS-1$
                    String itemId = (String) jsonIteration.get("itemId"); //$NON-NLS-1$    

                    // New iterations have no configuration yet, so only stored iterations that
                    // changed path are moved.
                    if (!itemId.startsWith("new") && !contextId.equals(originalContextId)) { //$NON-NLS-1$

                        StringBuffer changedSpec = null;
                        if (specificationXML == null) {
                            changedSpec = new StringBuffer(savedSpecificationXML);
                        } else {
                            changedSpec = new StringBuffer(specificationXML);
                        }
                        WriteableProcessSpecificationModel model = (WriteableProcessSpecificationModel) createProcessSpecificationModel(changedSpec.toString());
                        ConfigurationPath originalIterationPath = new ConfigurationPath(originalContextId);
                        IterationConfiguration iterationConfiguration = model.getIterationConfiguration(originalIterationPath);

                        if (iterationConfiguration != null) {
                            // The original text is kept so the whole configuration can be restored
                            // at the new path after addIteration inserts its own entry.
                            String iterationText = changedSpec.substring(iterationConfiguration.getStartOffset(),
                                    iterationConfiguration.getEndOffset());
                            // The element is also detached from the parsed tree before the text is
                            // deleted.
                            iterationConfiguration.getParentElement().getChildElements().remove(iterationConfiguration);

                            changedSpec.delete(iterationConfiguration.getStartOffset(), iterationConfiguration.getEndOffset());
                            specificationXML = changedSpec.toString();
                            
                            ConfigurationPath newIterationPath = new ConfigurationPath(contextId);

                            changedSpec = new StringBuffer(specificationXML);
                            model = (WriteableProcessSpecificationModel) createProcessSpecificationModel(specificationXML);
                            
                            // addIteration returns a splice for the new path, computed on the
                            // freshly parsed text.
                            ProcessModelChange change = model.addIteration(newIterationPath, iterationConfiguration);
                            changedSpec.replace(change.getStartOffset(), change.getEndOffset(), change.getXMLSourceChange());
                            specificationXML = changedSpec.toString();
                            
                            changedSpec = new StringBuffer(specificationXML);
                            model = (WriteableProcessSpecificationModel) createProcessSpecificationModel(specificationXML);
                            
                            // After reparsing, the new entry is found at the new path and replaced
                            // by the original text.
                            iterationConfiguration = model.getIterationConfiguration(newIterationPath);
                            changedSpec.replace(iterationConfiguration.getStartOffset(), iterationConfiguration.getEndOffset(), iterationText);
                            specificationXML = changedSpec.toString();
                        }
                    }
                }
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                        "projectAreaParms.jsonIterations"), e); //$NON-NLS-1$
            }
        }
        return specificationXML;
    }
    
    // Reports the process authoring licenses as "op:true" or "op:false" pairs joined by ';' in
    // array order, where a null license check result means the operation is allowed. Example:
    // "readShared:true;writePrivate:false;writeShared:true".
    private String getProcessAuthoringLicenses() {
        String[] result = getLicenseService().checkLicenses(PROCESS_AUTHORING_OPERATION_IDS);
        String licenseInfo = ""; //$NON-NLS-1$
        
        for (int i = 0; i < result.length; i++) {
        	String str = result[i];
        	String op = PROCESS_AUTHORING_OPERATION_IDS[i].substring(PROCESS_AUTHORING_OPERATION_IDS[i].lastIndexOf('.') + 1);
        	if (str == null) {
        		licenseInfo += op + ":true"; //$NON-NLS-1$
        	} else {
        		licenseInfo += op + ":false"; //$NON-NLS-1$
        	}
        	if (i != result.length - 1) {
        		licenseInfo += ";"; //$NON-NLS-1$
        	}
        }
        return licenseInfo;
    }
    
    // Returns the first saved item of the given type whose name equals name, or null when none
    // matches.
    private IItem findItem(IItem[] savedItems, IItemType itemType, String name) {
        for (IItem item : savedItems) {
            if (item.getItemType() == itemType) {
                IProcessItem processItem = ((IProcessItem) item);
                if (name.equals(processItem.getName())) {
                    return item;
                }
            }
        }
        return null;
    }

    // Applies the jsonLinks object: "add" holds link objects that become new items, and "remove"
    // holds link URLs whose text after the last '/' is taken as the link's item id. A null
    // jsonLinks leaves the links unchanged.
    private void changeLinks(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, List<IProcessItem> itemsToSave) throws TeamRepositoryException {
        
        if (projectAreaParms.jsonLinks == null) {
            return;
        }
        try {
            JSONObject jsonLinks = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonLinks));
            JSONArray added = (JSONArray) jsonLinks.get("add"); //$NON-NLS-1$
            JSONArray removed = (JSONArray) jsonLinks.get("remove"); //$NON-NLS-1$
            if (added != null) {
                addLinks(projectArea, added, itemsToSave);
            }
            if (removed != null) {
                String[] removedLinksURLs = (String[]) removed.toArray(new String[removed.size()]);
                for (int i = 0; i < removedLinksURLs.length; i++) {
                    String[] segments = removedLinksURLs[i].split("/"); //$NON-NLS-1$
                    String removedLinkUuid = segments[segments.length - 1];
                    IProjectLinkHandle removedProjectLink = (IProjectLinkHandle) IProjectLink.ITEM_TYPE.createItemHandle(UUID.valueOf(removedLinkUuid), null);
                    projectArea.removeProjectLink(removedProjectLink);
                }
                
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                    "projectAreaParms.jsonLinks"), e); //$NON-NLS-1$
        }
    }

    // Creates a project link item for each JSON object, attaches it to the project area and adds
    // it to itemsToSave.
    private void addLinks(IProjectArea projectArea, JSONArray added, List<IProcessItem> itemsToSave) {
        JSONObject[] addedLinks = (JSONObject[]) added.toArray(new JSONObject[added.size()]);
        for (int i = 0; i < addedLinks.length; i++) {
            JSONObject addedLink = addedLinks[i];
            IProjectLink newProjectLink = (IProjectLink) IProjectLink.ITEM_TYPE.createItem();
            newProjectLink.setLinkType((String) addedLink.get("linkType"));
            newProjectLink.setLabel((String) addedLink.get("label"));
            newProjectLink.setTargetUrl((String) addedLink.get("targetUrl"));
            newProjectLink.setTargetServicesUrl((String) addedLink.get("targetServicesUrl"));
            newProjectLink.setTargetConsumerRegistryUrl((String) addedLink.get("consumerRegistryUrl"));
            newProjectLink.setProjectArea(projectArea);
            itemsToSave.add(newProjectLink);
            projectArea.addProjectLink(newProjectLink);
        }
    }
    // Turns contributor UUID strings into handles; null gives an empty array.
    private IContributorHandle[] convertToContributorHandles(String[] memberIds) {
        if (memberIds != null) {
            IContributorHandle[] contributorHandles = new IContributorHandle[memberIds.length];
            for (int i = 0; i < memberIds.length; i++) {
                contributorHandles[i] = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(memberIds[i]), null);
            }
            return contributorHandles;
        }
        return new IContributorHandle[0];
    }

    // Creates or loads an iteration type from its JSON and copies id, name, summary and archived
    // flag into it. Ids starting with "new" create a type recorded in newItemMap; other ids load
    // the state named by stateId.
    private IIterationType configureIterationType(HashMap<String, IItemHandle> newItemMap, IProjectArea projectArea, String iterationTypeData) throws TeamRepositoryException {
        IIterationType iterationType = null;
        try {
            JSONObject jsonIterationType = (JSONObject) JSONObject.parse(new StringReader(iterationTypeData));
            String itemId = (String) jsonIterationType.get("itemId"); //$NON-NLS-1$
            if (itemId.startsWith("new")) { //$NON-NLS-1$
                iterationType = (IIterationType) IIterationType.ITEM_TYPE.createItem();
                newItemMap.put(itemId, iterationType);
            } else {
                IIterationTypeHandle iterationTypeHandle = (IIterationTypeHandle) IIterationType.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId),
                        UUID.valueOf((String) jsonIterationType.get("stateId"))); //$NON-NLS-1$
                iterationType = (IIterationType) getRepoItemService().fetchState(iterationTypeHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
            }
            iterationType.setProjectArea(projectArea);
            iterationType.setId((String) jsonIterationType.get("id")); //$NON-NLS-1$
            iterationType.setName((String) jsonIterationType.get("name")); //$NON-NLS-1$
            iterationType.getDescription().setSummary((String) jsonIterationType.get("summary")); //$NON-NLS-1$
            ((IterationType) iterationType).setArchived((Boolean) jsonIterationType.get("archived")); //$NON-NLS-1$

            return iterationType;

        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                    "projectAreaParms.jsonIterationTypes"), e); //$NON-NLS-1$
        }
    }
    // Creates or loads a timeline from its JSON and copies its fields. A loaded timeline's stored
    // state is kept in retrievedItemMap by item id for the unchanged check in postProjectArea.
    // projectTimeline true makes it the project timeline; false clears that role only when it held
    // it.
    private IDevelopmentLine configureTimeline(HashMap<String, IItemHandle> newItemMap, HashMap<String, IProcessItem> retrievedItemMap, IProjectArea projectArea, String timelineData)
            throws TeamRepositoryException {
        IDevelopmentLine timelineWorkingCopy = null;
        try {
            JSONObject jsonTimeline = (JSONObject) JSONObject.parse(new StringReader(timelineData));
            String itemId = (String) jsonTimeline.get("itemId"); //$NON-NLS-1$
            if (itemId.startsWith("new")) { //$NON-NLS-1$
                timelineWorkingCopy = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
                newItemMap.put(itemId, timelineWorkingCopy);
            } else {
                IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId),
                        UUID.valueOf((String) jsonTimeline.get("stateId"))); //$NON-NLS-1$
                IDevelopmentLine timeline = (IDevelopmentLine) getRepoItemService().fetchState(developmentLineHandle, IRepositoryItemService.COMPLETE);
                retrievedItemMap.put(itemId, timeline);
                timelineWorkingCopy = (IDevelopmentLine) timeline.getWorkingCopy();
                
            }
            timelineWorkingCopy.setProjectArea(projectArea);
            timelineWorkingCopy.setId((String) jsonTimeline.get("id")); //$NON-NLS-1$
            timelineWorkingCopy.setName((String) jsonTimeline.get("name")); //$NON-NLS-1$
            timelineWorkingCopy.setStartDate(getDate(jsonTimeline, "startDate")); //$NON-NLS-1$
            timelineWorkingCopy.setEndDate(getDate(jsonTimeline, "endDate")); //$NON-NLS-1$

            ((DevelopmentLine) timelineWorkingCopy).setArchived((Boolean) jsonTimeline.get("archived")); //$NON-NLS-1$

            if ((Boolean) jsonTimeline.get("projectTimeline")) { //$NON-NLS-1$
                projectArea.setProjectDevelopmentLine(timelineWorkingCopy);
            } else {
                if(timelineWorkingCopy.sameItemId(projectArea.getProjectDevelopmentLine())) {
                    projectArea.setProjectDevelopmentLine(null);
                }
            }

            return timelineWorkingCopy;

        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                    "projectAreaParms.jsonTimelines"), e); //$NON-NLS-1$
        }

    }

    // Resets each sent timeline's top-level iterations to the order in the JSON "iterations"
    // array, taking new iterations from newItemMap and stored ones as handles by UUID.
    private void orderTimelineIterations(IProcessRestService.ParmsPostProjectArea projectAreaParms, List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap)
            throws TeamRepositoryException {
        if (projectAreaParms.jsonTimelines != null && projectAreaParms.jsonTimelines.length > 0) {

            for (int i = 0; i < projectAreaParms.jsonTimelines.length; i++) {
                try {
                    JSONObject jsonTimeline = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonTimelines[i]));
                    JSONArray iterations = (JSONArray) jsonTimeline.get("iterations"); //$NON-NLS-1$
                    String timelineId = (String) jsonTimeline.get("itemId"); //$NON-NLS-1$
                    // The timeline is a new item or a working copy already in itemsToSave.
                    IDevelopmentLine timeline = (IDevelopmentLine) newItemMap.get(timelineId);
                    if (timeline == null) {
                        timeline = (IDevelopmentLine) getProcessItemToBeSaved(timelineId, itemsToSave);
                    }
                    timeline.setIterations(new IIterationHandle[0]);
                    for (Iterator iterator = iterations.iterator(); iterator.hasNext();) {
                        String itemId = (String) iterator.next();
                        IIterationHandle iterationHandle = (IIterationHandle) newItemMap.get(itemId);
                        if (iterationHandle == null) {
                            iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
                        }
                        timeline.addIteration(iterationHandle);
                        
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                            "projectAreaParms.jsonTimelines"), e); //$NON-NLS-1$
                }
            }
        }
    }

    // Sets each sent timeline's current iteration; a missing or empty currentIterationItemId
    // clears it.
    private void configureCurrentIteration(IProcessRestService.ParmsPostProjectArea projectAreaParms, List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap)
            throws TeamRepositoryException {
        if (projectAreaParms.jsonTimelines != null && projectAreaParms.jsonTimelines.length > 0) {

            for (int i = 0; i < projectAreaParms.jsonTimelines.length; i++) {
                try {
                    JSONObject jsonTimeline = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonTimelines[i]));
                    String timelineId = (String) jsonTimeline.get("itemId"); //$NON-NLS-1$
                    IDevelopmentLine timeline = (IDevelopmentLine) newItemMap.get(timelineId);
                    if (timeline == null) {
                        timeline = (IDevelopmentLine) getProcessItemToBeSaved(timelineId, itemsToSave);
                    }

                    String currentIterationItemId = (String) jsonTimeline.get("currentIterationItemId"); //$NON-NLS-1$
                    IIterationHandle currentIterationHandle = null;
                    if (currentIterationItemId != null && currentIterationItemId.length() > 0) {
                        currentIterationHandle = (IIterationHandle) newItemMap.get(currentIterationItemId);
                        if (currentIterationHandle == null) {
                            currentIterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(currentIterationItemId), null);
                        }
                    }
                    timeline.setCurrentIteration(currentIterationHandle);

                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                            "projectAreaParms.jsonTimelines"), e); //$NON-NLS-1$
                }
            }
        }
    }   

    /**
     * Sets the iterations for each timeline and records all the items that need to be modified
	 * and saved in the list itemsToSave.
     */
    private void configureIterations(List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap, HashMap<String, IProcessItem> retrievedItemMap, 
    		String[] jsonIterationsTimeline) throws TeamRepositoryException {
    	try {
	    	// Every JSON entry is parsed first, so a syntax error fails before any item is
	    	// changed.
	    	JSONObject[] jsonS = new JSONObject[jsonIterationsTimeline.length];				//Parse each serialized iteration
	    	for (int i=0; i < jsonIterationsTimeline.length; i++) {
	    		jsonS[i] = (JSONObject) JSONObject.parse(new StringReader(jsonIterationsTimeline[i]));
	    	}
	    	
	    	// First pass creates all new iterations, so parents and children can refer to each
	    	// other whatever order the entries arrive in.
	    	for (int i=0; i < jsonS.length; i++) {
	    		JSONObject jsonTimeline = jsonS[i];
	    		String itemId = (String)jsonTimeline.get("itemId"); //$NON-NLS-1$
	    		if (itemId.startsWith("new")) { //$NON-NLS-1$
	    			IProcessItem newItem = IIteration.ITEM_TYPE.createItem();
	    			newItemMap.put(itemId, newItem);
	    		}	    		
	    	}
	    	
	    	Map<String, IIteration> inTimeline = new HashMap<String, IIteration>();				//Iterations placed directly in their timeline
	    	for (int i=0; i < jsonS.length; i++) {
	    		JSONObject jsonTimeline = jsonS[i];
	    		String itemId = (String)jsonTimeline.get("itemId"); //$NON-NLS-1$
	    	
	    		// A working copy already in itemsToSave is reused, so all edits to one iteration
	    		// land on the same object.
	    		IIteration iteration = (IIteration)getProcessItemToBeSaved(itemId, itemsToSave);
	    		if (iteration == null) {
	    			if (newItemMap.containsKey(itemId)) {
	    				iteration = (IIteration)newItemMap.get(itemId);
	    			}
	    			else {
	    				IIterationHandle iterHandle = (IIterationHandle)IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), UUID.valueOf((String)jsonTimeline.get("stateId"))); //$NON-NLS-1$
					    iteration = (IIteration) getRepoItemService().fetchState(iterHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
	    			}
	    			itemsToSave.add(iteration);
	    		}	    		
	    	    
	    	    iteration.setId((String)jsonTimeline.get("id")); //$NON-NLS-1$
				iteration.setName((String)jsonTimeline.get("name")); //$NON-NLS-1$
				iteration.setStartDate(getDate(jsonTimeline, "startDate")); //$NON-NLS-1$
				iteration.setEndDate(getDate(jsonTimeline, "endDate")); //$NON-NLS-1$
				iteration.setHasDeliverable(((Boolean)jsonTimeline.get("hasDeliverable")).booleanValue()); //$NON-NLS-1$
				
				// The previous archived state is kept to detect an iteration being restored.
				boolean iterationPreviousStateWasArchived = iteration.isArchived();
				Boolean jsonArchived = ((Boolean)jsonTimeline.get("archived")); //$NON-NLS-1$
				((Iteration)iteration).setArchived(jsonArchived);
	    		
				String iterationTypeItemId = (String)jsonTimeline.get("iterationTypeItemId"); //$NON-NLS-1$
				// The sentinel clears the type; a new type comes from newItemMap; any other id
				// becomes a handle.
				if (iterationTypeItemId.equals("com.ibm.team.process.internal.iteration.type.none")) { //$NON-NLS-1$
					iteration.setIterationType(null);
				}
				else if (newItemMap.containsKey(iterationTypeItemId)) {
					IIterationTypeHandle iterHandle = (IIterationTypeHandle)newItemMap.get(iterationTypeItemId);
					iteration.setIterationType(iterHandle);
				}
				else {
					IIterationTypeHandle iterHandle = (IIterationTypeHandle) IIterationType.ITEM_TYPE.createItemHandle(UUID.valueOf(iterationTypeItemId), null);
					iteration.setIterationType(iterHandle);
					
					// Restoring an archived iteration also restores its stored type when that type
					// is archived, adding the type to itemsToSave.
					if (!jsonArchived && iterationPreviousStateWasArchived) {						
						IIterationType iterationType = (IIterationType) getRepoItemService().fetchItem(iterHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
						if (iterationType.isArchived()) {
							((IterationType)iterationType).setArchived(false);
							itemsToSave.add(iterationType);
						}
					}
				}
				
				String timelineItemId = (String)jsonTimeline.get("timelineItemId"); //$NON-NLS-1$
				String timelineStateId = (String)jsonTimeline.get("timelineStateId"); //$NON-NLS-1$
				
				// The timeline is taken from newItemMap, from itemsToSave or, failing both, loaded
				// at the given state and added to the save.
				IDevelopmentLine timeline = null;
				if (newItemMap.containsKey(timelineItemId)) {
					timeline = (IDevelopmentLine)newItemMap.get(timelineItemId);
				}
				else {
					timeline = (IDevelopmentLine)getProcessItemToBeSaved(timelineItemId, itemsToSave);
					if(timeline == null) {
				    IDevelopmentLineHandle timelineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(timelineItemId), UUID.valueOf(timelineStateId));
				    timeline = (IDevelopmentLine) getRepoItemService().fetchState(timelineHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				    // Keyed by the timeline's id, so the check of unchanged timelines before the save finds it.
				    retrievedItemMap.put(timelineItemId, timeline);
				    timeline = (IDevelopmentLine)timeline.getWorkingCopy();
				    itemsToSave.add(timeline);
					}
				}

				iteration.setDevelopmentLine(timeline);
				
				String parentItemId = (String)jsonTimeline.get("parentItemId"); //$NON-NLS-1$
				String parentStateId = (String)jsonTimeline.get("parentStateId"); //$NON-NLS-1$
				// A parentItemId equal to the timeline id marks a top-level iteration; otherwise
				// the parent iteration is looked up the same way as the timeline and linked both
				// ways.
				if (!timelineItemId.equals(parentItemId)) {
					IIteration parent;
					if (newItemMap.containsKey(parentItemId)) {
						parent = (IIteration)newItemMap.get(parentItemId);
					}
					else {
						parent = (IIteration)getProcessItemToBeSaved(parentItemId, itemsToSave);
						if(parent == null) {
				      IIterationHandle parentHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(parentItemId),UUID.valueOf(parentStateId));
				      parent = (IIteration) getRepoItemService().fetchState(parentHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				      itemsToSave.add(parent);
						}
					}
					iteration.setParent(parent);
					parent.addChild(iteration);
				}
				else {
					inTimeline.put(iteration.getItemId().getUuidValue(), iteration);					
					iteration.setParent(null);
					timeline.addIteration(iteration);
				}
	    	}
    	}
		catch (IOException e) {
        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonIterations"), e); //$NON-NLS-1$ //$NON-NLS-2$
		}			
    }

    // Resets each sent iteration's children to the order of its JSON "iterations" array, taking
    // new children from newItemMap and stored ones as handles by UUID.
    private void orderIterations(IProcessRestService.ParmsPostProjectArea projectAreaParms, List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap) throws TeamRepositoryException {
		if (projectAreaParms.jsonIterations != null && projectAreaParms.jsonIterations.length > 0) {			//Set the children of each iteration in the given order
			try {
        		for (int i=0; i < projectAreaParms.jsonIterations.length; i++) {
		    		String text = projectAreaParms.jsonIterations[i];
		    		JSONObject jsonTimeline = (JSONObject) JSONObject.parse(new StringReader(text));
		    		JSONArray jsonArray = (JSONArray)jsonTimeline.get("iterations"); //$NON-NLS-1$
		    		
		    		String iterationItemId = (String)jsonTimeline.get("itemId"); //$NON-NLS-1$
		    		IIteration iteration = (IIteration)newItemMap.get(iterationItemId);
		    		if (iteration == null) {
		    			iteration = (IIteration)getProcessItemToBeSaved(iterationItemId, itemsToSave);
		    		}
		    		iteration.setChildren(new IIterationHandle[0]);
		    		Iterator iter = jsonArray.iterator();
		    		while (iter.hasNext()) {
		    			String id = (String)iter.next();				
		    			IIterationHandle childHandle = (IIterationHandle)newItemMap.get(id);
		    			if (childHandle == null) {
		    				childHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(id), null);
		    			}
						iteration.addChild(childHandle);
		    		}
        		}    			
			}
			catch (IOException e) {
	        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonIterations"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

    }
    
    // Linear search of the pending items by item UUID string; client ids starting with "new" are
    // not UUIDs of the items, which is why new items are found through newItemMap.
    private IProcessItem getProcessItemToBeSaved(String itemId, List<IProcessItem> items) {
		IProcessItem next;
		Iterator<IProcessItem> iter = items.iterator();
    	while (iter.hasNext()) {
    		next = iter.next();
    		if (next.getItemId().getUuidValue().equals(itemId)) {
    			return next;
    		}
    	}
    	return null;
    }
    
	// Parses an RFC 3339 date from the JSON attribute; a missing or blank value gives null, and a
	// parse error names the attribute.
	private Timestamp getDate(JSONObject jsonTimeline, String dateAttribute) throws TeamRepositoryException {
		try {
			String date = (String)jsonTimeline.get(dateAttribute);
			if (date != null && date.trim().length() > 0) {
				return DateUtils.parseTimeRFC3339(date);
			}
    	}
		catch (ParseException e) {
        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), dateAttribute), e); //$NON-NLS-1$
		}	
		return null;
	}

	// Replaces the project area's role definitions when jsonRoles is sent, returning the changed
	// specification or null.
	private String manipulateRoles(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea) throws TeamRepositoryException {
		String specificationXML = null;
		if (projectAreaParms.jsonRoles != null) {
			try {
	    		JSONObject jsonRoles = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonRoles));
	    		specificationXML = setDefinedRoles(jsonRoles, projectArea, "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			}
			catch (IOException e) {
	        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonRoles"), e);    //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return specificationXML;
	}
	
	// Replaces the team area's role definitions when jsonRoles is sent, returning the changed
	// customization or null.
	private String manipulateRoles(IProcessRestService.ParmsPostTeamArea teamAreaParms, ITeamArea teamArea) throws TeamRepositoryException {
		String customizationXML = null;
		if (teamAreaParms.jsonRoles != null) {
			try {
	    		JSONObject jsonRoles = (JSONObject) JSONObject.parse(new StringReader(teamAreaParms.jsonRoles));
	    		customizationXML = setDefinedRoles(jsonRoles, teamArea, "com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
			}
			catch (IOException e) {
	        	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonRoles"), e);    //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return customizationXML;
	}
	
	/*
	 * Replaces the role definitions in the process data stored under contentKey
	 * with the roles given in jsonRoles.
	 * @return the changed XML source, or null if it is empty
	 */
	private String setDefinedRoles(JSONObject jsonRoles, IProcessArea processArea, String contentKey) throws TeamRepositoryException {
		// Removes every role definition in the stored XML and then adds the roles of
		// "definedRoles" one at a time, reparsing the text before each addition. Without
		// "definedRoles" the buffer stays empty and null is returned.
		AbstractModel model;
		ProcessModelChange[] changes;
		StringBuffer changedSpec = new StringBuffer();
		
		JSONArray jsonDefinedRoles = (JSONArray)jsonRoles.get("definedRoles"); //$NON-NLS-1$

		boolean specificationChange = processArea instanceof IProjectArea;

		if (jsonDefinedRoles != null) {
			Map data = processArea.getProcessData();
			IContent xmlContent = (IContent)data.get(contentKey);
    		// Missing content reads as "", and createModel then fills the buffer with the model's
    		// default document.
    		String xmlSource = createStringFromContent(xmlContent);
   		    changedSpec = new StringBuffer(xmlSource);
   		    model = createModel(specificationChange, changedSpec);
			
			// All current role ids are passed for removal, so the JSON list fully replaces the
			// definitions.
			String[] roleIds = getRoleIds(model.getRoleDefinitions());		    		    
    		if (specificationChange) {
    			changes = ((WriteableProcessSpecificationModel)model).removeRoleDefinitions(roleIds);	//Remove roles from model    			
    		}
    		else {
    			changes = ((WriteableTeamCustomizationModel)model).removeRoleDefinitions(roleIds);
    		}
    		// Only the first change is spliced, which covers the roles section.
    		if (changes.length > 0 && changes[0] != null) {
				changedSpec.replace(changes[0].getStartOffset(), changes[0].getEndOffset(), changes[0].getXMLSourceChange());	//Replace section pertaining to roles
	    		}
			
    		/*
    		 * Each role is added through a freshly created model, whose change
    		 * is then applied to the XML source.
    		 */
    		JSONObject[] roleDefs = (JSONObject[])jsonDefinedRoles.toArray(new JSONObject[jsonDefinedRoles.size()]);
    		if (changedSpec.length() == 0) {
    			data = processArea.getProcessData();				
    			xmlContent = (IContent)data.get(contentKey);
        		xmlSource = createStringFromContent(xmlContent);
        		changedSpec = new StringBuffer(xmlSource);
    		}
			for (int i=0; i < roleDefs.length; i++) {
				JSONObject roleDef = roleDefs[i];
				
				model = createModel(specificationChange, changedSpec);	//Retrieve model
				
				// A cardinality of 1 is passed as true, any other number as false.
				boolean cardinality = (((Long) roleDef.get("cardinality")).longValue() == 1 ? true : false); //$NON-NLS-1$
	    		if (specificationChange) {
	    			changes = ((WriteableProcessSpecificationModel)model).addRoleDefinitions(new String[] { (String) roleDef.get("id")}, //$NON-NLS-1$
	    					new String[] {(String) roleDef.get("label")}, new String[] {(String) roleDef.get("description")}, new boolean[] {cardinality});	//Add new roles to model //$NON-NLS-1$  //$NON-NLS-2$
	    		}
	    		else {
	    			changes = ((WriteableTeamCustomizationModel)model).addRoleDefinitions(new String[] { (String) roleDef.get("id")}, //$NON-NLS-1$
	    					new String[] {(String) roleDef.get("label")}, new String[] {(String) roleDef.get("description")}, new boolean[] {cardinality});	//Add new roles to model //$NON-NLS-1$  //$NON-NLS-2$
	    		}
	    		
	    		if (changes.length > 0 && changes[0] != null) {
					changedSpec.replace(changes[0].getStartOffset(), changes[0].getEndOffset(), changes[0].getXMLSourceChange());	//Replace section pertaining to roles
		    		}
			}
		}
		if (changedSpec.length() > 0) return changedSpec.toString();
		else return null;
	}
	
	// Collects the ids of the given roles in order.
	private String[] getRoleIds(IRole2[] roles) {
		String[] roleIds = new String[roles.length];
		for (int i=0; i < roles.length; i++) {
			roleIds[i] = roles[i].getId();
		}
		return roleIds;
	}
	
	// Applies member changes: "add" and "remove" hold contributor ids, and removing a member also
	// clears its role assignments. "roles" maps a contributor id to role ids, which replace that
	// contributor's assignments in the listed order; ids not found among the area's defined and
	// inherited roles are dropped.
	private void changeMembers(JSONObject jsonMembers, IProcessArea processArea) throws TeamRepositoryException {
		JSONArray addObj = (JSONArray)jsonMembers.get("add"); //$NON-NLS-1$
		JSONArray removeObj = (JSONArray)jsonMembers.get("remove"); //$NON-NLS-1$
		JSONObject roleObj = (JSONObject)jsonMembers.get("roles"); //$NON-NLS-1$
		
		if (addObj != null) {
			String[] addUids = (String[])addObj.toArray(new String[addObj.size()]);
			for (int i=0; i < addUids.length; i++) {
				IContributorHandle contribItem = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(addUids[i]), null);
				processArea.addMember(contribItem);
			}
		}
		if (removeObj != null) {
			String[] removeUids = (String[])removeObj.toArray(new String[removeObj.size()]);
			for (int i=0; i < removeUids.length; i++) {
				IContributorHandle contribItem = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(removeUids[i]), null);
				processArea.removeMember(contribItem);
				processArea.setRoleAssignments(contribItem, new IRole[0]);
			}
		}
		if (roleObj != null) {
			List<IRole> allRoles = getDefinedAndInheritedRoles( processArea);
			Iterator iter = roleObj.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				IContributorHandle contribItem = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf((String) key), null);
				JSONArray jsonRoles = (JSONArray) roleObj.get(key);
				List selectedRoleArray = new ArrayList();
				for (ListIterator iterator = jsonRoles.listIterator(); iterator.hasNext(); ) {
                    String curRole = (String)iterator.next();
                    for (Iterator iterator1 = allRoles.iterator(); iterator1.hasNext();) {
                        IRole role = (IRole)iterator1.next();
                        if(curRole.equals(role.getId())) {
                            selectedRoleArray.add(role);
                            break;
                        }
                    }
				}
				IRole roleArray[] = (IRole[])selectedRoleArray.toArray(new IRole[selectedRoleArray.size()]);
				processArea.setRoleAssignments(contribItem, roleArray);
			}
		}
	}
	
	/**
	 * Returns the list of roles defined for a process area together
	 * with the roles it inherits.
	 */	
	private List<IRole> getDefinedAndInheritedRoles(
            IProcessArea processArea)
            throws TeamRepositoryException
    {
        // Defined roles come first in the list, so a lookup by id prefers them over inherited
        // ones.
        List allRoles = new ArrayList();
        allRoles.addAll(Arrays.asList(getDefinedRoles(processArea)));
        // For a project area the roles of its running process are appended when their id is not
        // already listed; for a team area the parent's roles are appended as they are.
        if(!(processArea instanceof ITeamArea))
        {
            IServerProcess serverProcess = getProcessServerService().getServerProcess(processArea);
            IRole roles[] = serverProcess.getRoles(processArea);
            List inheritedOnlyRoles = new ArrayList();
            for(IRole role : roles)
            {
                boolean found = false;
                Iterator allRolesIterator = allRoles.iterator();
                for(; allRolesIterator.hasNext() && !found;)
                {
                    IRole currentRole = (IRole)allRolesIterator.next();
                    found = role.getId().equals(currentRole.getId());
                }

                if(!found)
                    inheritedOnlyRoles.add(role);
            }

            allRoles.addAll(inheritedOnlyRoles);
            return allRoles;
        } else
        {
            allRoles.addAll(Arrays.asList(getInheritedRoles((ITeamArea)processArea)));
            return allRoles;
        }
    }

    // Parses the role definitions from the area's stored XML: the compiled specification for a
    // project area, the settings for a team area. A missing settings document reads as "" and
    // yields the default customization.
    private IRole[] getDefinedRoles(IProcessArea processArea)
            throws TeamRepositoryException
    {
        Map data = processArea.getProcessData();
        boolean isProjectArea = processArea instanceof IProjectArea;
        IContent xmlContentKey = (IContent)data.get(isProjectArea ? "com.ibm.team.internal.process.40.compiled.xml" : "com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        String xmlSource = createStringFromContent(xmlContentKey);
        AbstractModel model = isProjectArea ? createProcessSpecificationModel(xmlSource) : createTeamCustomizationModel(xmlSource);
        return (IRole[])model.getRoleDefinitions();
    }
    
    // Splits a packed action path list on ":~_:~"; "a:~_:~b" gives ["a", "b"], and an empty string
    // gives one empty path.
    private String[] processPathArg(String paths) {
    	if (paths.length() == 0) {
    		return new String[]{paths};
    	}
    	else return paths.split(":~_:~"); //$NON-NLS-1$
    }

    // Returns permission extensions for the context in the parameters.
    public ExtensionDTO[] getPermissionExtensions(IProcessRestService.ParmsGetExtensions permissionContext) throws TeamRepositoryException{
    	return getProcessExtensions(permissionContext, ProcessExtensionDataReader.ConfigurationType.PERMISSIONS);
    }
    
    @Override
    public ExtensionDTO[] getOperationBehaviorExtensions(IProcessRestService.ParmsGetExtensions behaviorContext) throws TeamRepositoryException{
    	return getProcessExtensions(behaviorContext, ProcessExtensionDataReader.ConfigurationType.OPERATION_BEHAVIOR);
    }

	// Returns extension descriptions by context: 1 for a project area (a team area gives an empty
	// array), 2 for a team area using its project's extensions, and 3 for both combined. Context 3
	// calls this method again with parms.context set to 1 and then to 2, so the caller's parameter
	// object is left holding 2.
	private ExtensionDTO[] getProcessExtensions(IProcessRestService.ParmsGetExtensions parms, ProcessExtensionDataReader.ConfigurationType type) throws TeamRepositoryException {
		if ((parms.processAreaItemId == null) || (parms.processAreaItemId.length() == 0))
			throw new IllegalArgumentException(
					NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "processAreaItemId")); //$NON-NLS-1$ //$NON-NLS-2$
		
		switch (parms.context) {
			case 1:
				IProcessArea processArea = getProcessArea(parms);

				// make sure we have a project area and not a team area
				if (processArea instanceof IProjectArea) {
					IProcessExtensionData data = getProcessService().getProcessExtensions(parms.owningApplicationKey, parms.processAreaItemId);
					ProcessExtensionDataReader reader = new ProcessExtensionDataReader(data, processArea, this);
					
					if (type == ProcessExtensionDataReader.ConfigurationType.PERMISSIONS)
						return reader.getProjectPermissions();
					
					if (type == ProcessExtensionDataReader.ConfigurationType.OPERATION_BEHAVIOR) {
						return reader.getProjectOperationBehavior();
					}
				} else {
					return new ExtensionDTO[0];
				}
				// other configuration types fall through to the team area handling
			case 2:
				processArea = getProcessArea(parms);
				IProcessExtensionData data = getProcessService().getProcessExtensions(parms.owningApplicationKey, processArea.getProjectArea().getItemId().getUuidValue());
				ProcessExtensionDataReader reader = new ProcessExtensionDataReader(data, processArea, this);
				
				if (type == ProcessExtensionDataReader.ConfigurationType.PERMISSIONS)
					return reader.getTeamPermissions();
				
				if (type == ProcessExtensionDataReader.ConfigurationType.OPERATION_BEHAVIOR) {
					return reader.getTeamOperationBehavior();
				}
				
				break;
			case 3:
				break;
			default:
				throw new IllegalArgumentException(
						NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionExtensionContext"), Integer.valueOf(parms.context))); //$NON-NLS-1$
		}
		
		// combine the project area and team area extensions
		parms.context = 1;
		List<ExtensionDTO> extensions = new ArrayList<ExtensionDTO>(Arrays.asList(getProcessExtensions(parms, type)));
		parms.context = 2;
		extensions.addAll(Arrays.asList(getProcessExtensions(parms, type)));
		return extensions.toArray(new ExtensionDTO[extensions.size()]);
	}
	
	// The handle is built with the project area item type, and the fetched item is used as
	// whichever process area it turns out to be.
	private IProcessArea getProcessArea(IProcessRestService.ParmsGetExtensions parms) throws TeamRepositoryException {
		IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
		return (IProcessArea) getRepoItemService().fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
	}

	// Encodes the string as UTF-8
	protected byte[] getBytes(String stringWithMightyHighBits) throws UnsupportedEncodingException {
		return stringWithMightyHighBits.getBytes("UTF-8"); //$NON-NLS-1$
	}

    // Creates or updates a team area and returns its item id. teamAreaChanged records whether
    // anything must be saved. A new team is saved together with its parent project area after
    // being placed in the hierarchy; for an existing team, a changed development line forces the
    // project area to be saved too.
    public String postTeamArea(IProcessRestService.ParmsPostTeamArea teamAreaParms) throws TeamRepositoryException {
        
    	boolean teamAreaChanged = false;
    	
        if (teamAreaParms.itemId == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        ITeamArea teamArea;
        
        // If the request is for a new team, create a new object and set a flag. Indicate this should be saved.
        if (teamAreaParms.itemId.equals("new")) { //$NON-NLS-1$
            // A new team area always needs saving.
            teamArea = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
            teamAreaChanged = true;
        }
        else {
            ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaParms.itemId), UUID.valueOf(teamAreaParms.stateId));
            teamArea = (ITeamArea) getRepoItemService().fetchState(teamAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        }
        
        if (teamAreaParms.name != null) {
        	teamArea.setName(teamAreaParms.name);
            teamAreaChanged = true;
        }
        
        if (teamAreaParms.summary != null) {
        	teamArea.getDescription().setSummary(teamAreaParms.summary);
        	teamAreaChanged = true;
        }
        
	    if (teamAreaParms.description != null) {
	    	try {
	    		byte[] descBytes = getBytes(teamAreaParms.description);
				ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
				HashCode contentHashCode = HashCode.createHashCode(descStream);
				descStream.reset();
				IContent description = getContentService().storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, descStream, descBytes.length, null, contentHashCode); //$NON-NLS-1$//$NON-NLS-2$
	    		teamArea.getDescription().setDetails(description);
	    		teamAreaChanged = true;
	    	} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
	    }
        
        // Role, permission and behavior edits apply only to existing teams, whose stored
        // customization they change.
        if (!teamArea.isNewItem()) {
	        String customizationXML = manipulateRoles(teamAreaParms, teamArea);
	        customizationXML = changePermissions(teamAreaParms, teamArea, customizationXML);
	        customizationXML = changeOperationBehavior(teamAreaParms, teamArea, customizationXML);
	        
	        // update the settings if needed
	        if (customizationXML != null) {
	        	updateContent(teamArea, customizationXML, "com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
	            teamAreaChanged = true;
	        }
        }
        
        // only need to update the members if there was a change.
        if (teamAreaParms.jsonMembers != null && !("{}".equals(teamAreaParms.jsonMembers))) { //$NON-NLS-1$
            try {
		        JSONObject jsonMembers = JSONObject.parse(new StringReader(teamAreaParms.jsonMembers));
		        changeMembers(jsonMembers, teamArea);
	            teamAreaChanged = true;
            } catch (IOException e) {
            	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonMembers"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }            

	                        
        }
        
        // only need to update the admins if there was a change.
        if (teamAreaParms.jsonAdmins != null && !("{}".equals(teamAreaParms.jsonAdmins))) { //$NON-NLS-1$
            try {
		        JSONObject jsonObject = JSONObject.parse(new StringReader(teamAreaParms.jsonAdmins));
		        changeAdministrators(jsonObject, teamArea);
	            teamAreaChanged = true;
            } catch (IOException e) {
            	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonAdmins"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }            

	                        
        }
        
        if(teamAreaParms.contentPath != null){
        	teamArea.setProcessContentPath(teamAreaParms.contentPath);
        	teamAreaChanged = true;
        }
        
        // for newly created teams, we have to set the project area in addition to the development line
        if ((teamAreaParms.jsonParentProcessArea != null) && teamAreaParms.itemId.equals("new")) { //$NON-NLS-1$
            try {
		        JSONObject jsonObject = JSONObject.parse(new StringReader(teamAreaParms.jsonParentProcessArea));
		        String type = (String) jsonObject.get("type"); //$NON-NLS-1$	
		        String itemId = (String) jsonObject.get("itemId"); //$NON-NLS-1$
		        
		        if (type.equals("projectArea")) { //$NON-NLS-1$
        			IProjectAreaHandle parentProjectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
        			IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        			ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
        			IDevelopmentLineHandle developmentLineHandle = null;
        			String developmentLineUuid = teamAreaParms.developmentLineUuid;
        			// a development line is optional
        			if (developmentLineUuid != null)
        				developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(developmentLineUuid), null);
        			hierarchy.addRoot(teamArea, developmentLineHandle);
        			teamArea.setProjectArea(parentProjectAreaHandle);
        			// The project area holds the team hierarchy, so both are saved in one call.
        			getProcessService().saveProcessItems(new IProcessItem[] { parentProjectArea, teamArea });
        		}
        		else {
        			// otherwise we have a team area
        			ITeamAreaHandle parentTeamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
        			ITeamArea parentTeamArea = (ITeamArea) getRepoItemService().fetchItem(parentTeamAreaHandle, IRepositoryItemService.COMPLETE);
        			IProjectAreaHandle parentProjectAreaHandle = parentTeamArea.getProjectArea();
        			IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        			ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
        			hierarchy.addChild(parentTeamAreaHandle, teamArea);
        			teamArea.setProjectArea(parentProjectAreaHandle);
        			getProcessService().saveProcessItems(new IProcessItem[] { parentProjectArea, teamArea });
        		}
            } catch (IOException e) {
            	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonParentProcessArea"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }            
        }
        // otherwise there is already a team and associated project area.  We may be just updating the development line.
        else {
            try {
		        if (teamAreaParms.developmentLineUuid != null) {
        			// Assigning a line changes the project's team hierarchy, so the project area
        			// is saved, with the team too when it changed.
        			IProjectAreaHandle parentProjectAreaHandle = teamArea.getProjectArea();
        			IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        			ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
        			hierarchy.setDevelopmentLine(teamArea, (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaParms.developmentLineUuid), null));
        			
        			// since the project area content has changed, it must be saved as well.
        			if (teamAreaChanged)
        				getProcessService().saveProcessItems(new IProcessItem[] { parentProjectArea, teamArea });
        			else
        				getProcessService().saveProcessItem(parentProjectArea);
	            }
	            else if (teamAreaChanged) {
	            	getProcessService().saveProcessItem(teamArea);
	            }
            } catch (StaleDataException exception) {
                fgLog.debug(exception.getLocalizedMessage(), exception);
                throw new StaleDataException(Messages.getClientString("ProcessWebUIService.StaleDataSavingTeamArea")); //$NON-NLS-1$
            }
        }
        
        return teamArea.getItemId().getUuidValue();
    }    
    
    // Rebuilds the administrator list keyed by contributor id: current administrators, plus "add"
    // ids, minus "remove" ids. Duplicate ids collapse, the resulting order follows the HashMap,
    // and nothing is set unless "add" or "remove" was sent.
    private void changeAdministrators(JSONObject jsonAdmins, IProcessArea processArea) {
        JSONArray addObj = (JSONArray) jsonAdmins.get("add"); //$NON-NLS-1$
        JSONArray removeObj = (JSONArray) jsonAdmins.get("remove"); //$NON-NLS-1$
        Map adminHandles = new HashMap();
        
        // first, add all the administrators in the processArea to the adminHandles list
        for (IContributorHandle curHandle : processArea.getAdministrators()) {
        	adminHandles.put(curHandle.getItemId().getUuidValue(), curHandle);
		}
        
        // next, add all the administrators in the addIds list (overwrite any extras)
        if (addObj != null) {
	        String[] addUuids = (String[]) addObj.toArray(new String[addObj.size()]);
	        for (ListIterator addUuidIterator = Arrays.asList(addUuids).listIterator(); addUuidIterator.hasNext();) {
	            String itemId = (String) addUuidIterator.next();
	            adminHandles.put(itemId, IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null));
	        }
        }
        // finally, remove any from the removeIds list
        if (removeObj != null) {
	        String[] removeUuids = (String[]) removeObj.toArray(new String[removeObj.size()]);
	        for (ListIterator removeUidIterator = Arrays.asList(removeUuids).listIterator(); removeUidIterator.hasNext();) {
	            adminHandles.remove(removeUidIterator.next());
	        }
        }
        
        if (addObj != null || removeObj != null) {
	        // finally update the admins for the process area
        	processArea.setAdministrators((IContributorHandle[]) adminHandles.values().toArray(new IContributorHandle[adminHandles.size()]));        	
        }
    }

 	// Deploys the predefined process definitions for the owning application; permission failures
 	// become a canceled operation.
 	public void postDeployPredefinedProcessDefinitions(IProcessRestService.ParmsPostPredefinedProcessDefinitions parms) throws TeamRepositoryException {
 	    try {
 	        String owningApplicationKey = parms.owningApplicationKey;
 	        getProcessService().deployPredefinedProcessDefinitions(owningApplicationKey, null);
 	    } catch(PermissionDeniedException exception) {
 	        throw new TeamOperationCanceledException(exception.getMessage());
 	    }
 	}
	
	// Archives a project area (itemType 1) or a team area (itemType 2).
	public void postArchiveProcessItem(IProcessRestService.ParmsArchiveProcessItem parms) throws TeamRepositoryException {
	    IProcessItemHandle processItemHandle = null;
	    switch (parms.itemType) {
	        case 1:
	            processItemHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
	                    UUID.valueOf(parms.uuid), null);
	            break;
	        case 2:
	            processItemHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(
	                    UUID.valueOf(parms.uuid), null);
	            break;
	        default:
	            // should never get here, thrown exception?	    
	        }
	    
	    IProcessItem processItem = (IProcessItem) getRepoItemService().fetchItem(processItemHandle, IRepositoryItemService.COMPLETE);
	    
	    getProcessService().archiveProcessItem(processItem);
       
	}
	
	// Restores a project area (itemType 1) or a team area (itemType 2) from the archive.
	public void postUnarchiveProcessArea(IProcessRestService.ParmsUnarchiveProcessArea parms) throws TeamRepositoryException {
	    IProcessItemHandle processItemHandle = null;
	    switch (parms.itemType) {
	        case 1:
	            processItemHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
	                    UUID.valueOf(parms.uuid), null);
	            break;
	        case 2:
	            processItemHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(
	                    UUID.valueOf(parms.uuid), null);
	            break;
	        default:
	            // should never get here, thrown exception?
	    }
	    
	    IProcessArea processArea = (IProcessArea) getRepoItemService().fetchItem(processItemHandle, IRepositoryItemService.COMPLETE);
        getProcessService().unarchiveProcessItem(processArea);
	}
	
	// Runs project initialization on a stored project area.
	public void postInitializeProjectArea(IProcessRestService.ParmsUUID parms) throws TeamRepositoryException {
        IProjectAreaHandle projectHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
        
        getProcessService().initializeProjectArea(projectArea, null);	    
	}
	
	// Sends team invitations to the contributors whose UUIDs form the jsonInvitees array. The
	// project area is used when projectAreaUuid is given, otherwise the team area.
	public void postGenerateTeamInvitations(IProcessRestService.ParmsGenerateTeamInvitations parms) throws TeamRepositoryException {
        if ((parms.jsonInvitees == null) || (parms.jsonInvitees.length() == 0))
            throw new IllegalArgumentException(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "jsonInvitees")); //$NON-NLS-1$ //$NON-NLS-2$
        if (((parms.projectAreaUuid == null) || (parms.projectAreaUuid.length() == 0))
                && ((parms.teamAreaUuid == null) || (parms.teamAreaUuid.length() == 0)))
            throw new IllegalArgumentException(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameterTwo"), "projectAreaUuid", "teamAreaUuid")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        IContributorHandle[] recipients = null;
        try {
	        JSONArray userArray = JSONArray.parse(new StringReader(parms.jsonInvitees));
	        recipients = new IContributorHandle[userArray.size()];
	        for (int i = 0; i < recipients.length; i++) {
	            recipients[i] = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(userArray.get(i).toString()), null);
	        }
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
        
        IProcessAreaHandle processHandle = null;
        if ((parms.projectAreaUuid != null) && (parms.projectAreaUuid.length() != 0))
            processHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaUuid), null);
        else
            processHandle = (IProcessAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.teamAreaUuid), null);
        
        this.generateTeamInvitation(parms.subject, parms.message, parms.cc, recipients, processHandle);
    }

	// Delegates to the process service; protected so a subclass can change how invitations are
	// sent.
	protected void generateTeamInvitation(String subject, String message, String cc, IContributorHandle[] recipients, IProcessAreaHandle processHandle) throws TeamRepositoryException {		
		getProcessService().generateTeamInvitation(subject, message, cc, recipients, processHandle);
	}
    
	// Deletes a process definition and returns a DTO with the id and name of the first deleted
	// item; permission failures become a canceled operation.
	public ProcessDefinitionDTO postDeleteProcessDefinition(IProcessRestService.ParmsUUID parms) throws TeamRepositoryException {
        if ((parms.uuid == null) || (parms.uuid.length() == 0))
            throw new IllegalArgumentException(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
        
        try {
		    IProcessDefinitionHandle processHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
		    IItemChangeReport report = getProcessService().deleteProcessItem(processHandle, true);
		    IProcessDefinition definition = (IProcessDefinition) report.getDeletedProcessItems()[0];
		    ProcessDefinitionDTO processDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
		    processDTO.setItemId(definition.getItemId().getUuidValue());
		    processDTO.setName(definition.getName());
		    return processDTO;
        } catch (PermissionDeniedException exception) {
            throw new TeamOperationCanceledException(exception.getMessage());
        }
	}
	   
	// Each getter resolves its service on every call; the class caches none of them.
	private IContentService getContentService() {
		return (IContentService) getService(IContentService.class);
	}

	private IContributorService getContributorService() {
		return (IContributorService) getService(IContributorService.class);
	}
	
	private IRepositoryItemService getRepoItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }
    
   	private IQueryService getQueryService() {
   	    return (IQueryService) getService(IQueryService.class);
   	}
	
	private IServerQueryService getServerQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}
    
    private IProcessService getProcessService() {
        return (IProcessService) getService(IProcessService.class);
    }    

	private IProcessDefinitionTranslationService getProcessDefinitionTranslationService() {
		return (IProcessDefinitionTranslationService) getService(IProcessDefinitionTranslationService.class);
	}

	private IProcessServerService getProcessServerService() {
		return (IProcessServerService) getService(IProcessServerService.class);
	}

	private ILicenseService getLicenseService() {
		return (ILicenseService) getService(ILicenseService.class);
	}

	private IAccessGroupService getAccessGroupService() {
		return (IAccessGroupService) getService(IAccessGroupService.class);
	}
		
	// Change types: 0 project, 1 team, 2 development line, 3 iteration type, 4 iteration;
	// 5 to 8 are the wildcard revocations of 1 to 4.
	private String processPermissionChanges(ExtensionDTO[] extensionPermissions,
			boolean grant, boolean processSpecificationChange, int changeType, String itemId, String roleId, ConfigurationPath iterationPath, String operationId, String[] actionPaths, String xmlSource) throws TeamRepositoryException {
		
		// For each action path, builds a model from the current text, grants or revokes the
		// permission path operationId~#_~#actionPath for the role in the scope given by
		// changeType, and splices the first change into the buffer. Example: operation "op" with
		// action paths ["save", "delete"] applies "op~#_~#save" and then "op~#_~#delete". A grant
		// with a clear-override code matches no case and changes nothing.
		StringBuffer changedSpec = new StringBuffer(xmlSource); // we use a StringBuffer instead of a String, so we can just replace a part of the XML.
		for (int i = 0; i < actionPaths.length; i++) {
			
			AbstractModel model = createModel(processSpecificationChange, changedSpec);
		    ProcessModelChange[] changes = new ProcessModelChange[0];
		    ConfigurationPath[] paths = new ConfigurationPath[] {new ConfigurationPath(operationId + "~#_~#" + actionPaths[i])};

			if (grant) {
			    switch (changeType) {
			    case PROJECT_CONFIGURATION_CHANGE:
			    	// The project configuration cases cast to the specification model, so they
			    	// assume processSpecificationChange is true.
			    	model.setProjectPermissions(extensionPermissions);
			    	changes = ((WriteableProcessSpecificationModel) model).grantProjectConfigurationPermissions(roleId, paths);
			    	break;
			    case TEAM_CONFIGURATION_CHANGE:
			    	model.setTeamPermissions(extensionPermissions);
			    	changes = model.grantTeamConfigurationPermissions(roleId, paths);
			    	break;
			    case DEVELOPMENT_LINE_CHANGE:
				    model.setTeamPermissions(extensionPermissions);
					changes = model.grantDevelopmentLinePermissions(itemId, roleId, paths);
					break;
			    case ITERATION_TYPE_CHANGE:
			    	model.setTeamPermissions(extensionPermissions);
			    	changes = model.grantIterationTypePermissions(itemId, roleId, paths);
			    	break;
			    case ITERATION_CHANGE:
			    	model.setTeamPermissions(extensionPermissions);
			    	changes = model.grantIterationPermissions(itemId, iterationPath, roleId, paths);
			    	break;
			    }
			} else {
				switch (changeType) {
				case PROJECT_CONFIGURATION_CHANGE:
			    	model.setProjectPermissions(extensionPermissions);
					changes = ((WriteableProcessSpecificationModel) model).revokeProjectConfigurationPermissions(roleId, paths);
					break;
				case TEAM_CONFIGURATION_CHANGE:
				case TEAM_CONFIGURATION_CLEAR_OVERRIDE:
			    	model.setTeamPermissions(extensionPermissions);
					changes = model.revokeTeamConfigurationPermissions(roleId, paths, (changeType == TEAM_CONFIGURATION_CLEAR_OVERRIDE));
					break;
				case DEVELOPMENT_LINE_CHANGE:
				case DEVELOPMENT_LINE_CLEAR_OVERRIDE:
				    model.setTeamPermissions(extensionPermissions);
					changes = model.revokeDevelopmentLinePermissions(itemId, roleId, paths, changeType == DEVELOPMENT_LINE_CLEAR_OVERRIDE);
					break;
				case ITERATION_TYPE_CHANGE:
				case ITERATION_TYPE_CLEAR_OVERRIDE:
			    	model.setTeamPermissions(extensionPermissions);
					changes = model.revokeIterationTypePermissions(itemId, roleId, paths, changeType == ITERATION_TYPE_CLEAR_OVERRIDE);
					break;
				case ITERATION_CHANGE:
				case ITERATION_CLEAR_OVERRIDE:
			    	model.setTeamPermissions(extensionPermissions);
					changes = model.revokeIterationPermissions(itemId, iterationPath, roleId, paths, changeType == ITERATION_CLEAR_OVERRIDE);
					break;
				}
			}
			// Only the first change is spliced; the next path reparses the updated text.
			if (changes.length > 0 && changes[0] != null) {
			    changedSpec.replace(changes[0].getStartOffset(), changes[0].getEndOffset(), changes[0].getXMLSourceChange());
			}
		}
		return changedSpec.toString();
	}
	    
	// Parses the buffer as a process specification or a team customization. An empty buffer is
	// filled with the model's current document, so later offsets refer to text that is really in
	// the buffer.
	private AbstractModel createModel(boolean processSpecificationChange, StringBuffer changedSpec) throws TeamRepositoryException {
		AbstractModel model = null;
		if (processSpecificationChange) {
			model = createProcessSpecificationModel(changedSpec.toString());
		} else {
			model = createTeamCustomizationModel(changedSpec.toString());
		}
		
		if (changedSpec.toString().equals("")) {
			changedSpec.replace(0, 0, model.getCurrentDocument().get());
		}
		
		return model;
	}


    // The anonymous subclass turns on element offset computation, which the text splicing in this
    // class relies on. A null XML leaves the model uninitialized, and a parse error is wrapped in
    // TeamRepositoryException.
    private ProcessSpecificationModel createProcessSpecificationModel(String specificationXML) throws TeamRepositoryException {
        ProcessSpecificationModel model = new WriteableProcessSpecificationModel() {
            protected ModelGenerator createModelGenerator() {
                ModelGenerator generator = new ModelGenerator(this);
                generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
                return generator;
            }
        };
        
        if (specificationXML != null) {
            Exception initializeException = model.initialize(specificationXML);
            if (initializeException != null) {
                throw new TeamRepositoryException(initializeException);
            }
        }
            
        return model;
    }
    
    
    // Same offset setting as the specification model; an empty string is replaced by the default
    // customization XML and the model is flagged as a new customization.
    private TeamCustomizationModel createTeamCustomizationModel(String customizationXML) throws TeamRepositoryException {
        WriteableTeamCustomizationModel model = new WriteableTeamCustomizationModel() {
            protected ModelGenerator createModelGenerator() {
                ModelGenerator generator = new ModelGenerator(this);
                generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
                return generator;
            }
        };
        if (customizationXML != null) {
            if (customizationXML.length() == 0) {
                customizationXML = WriteableTeamCustomizationModel.getDefaultXML();
                model.setNewCustomization(true);
            }
            Exception initializeException = model.initialize(customizationXML);
            if (initializeException != null) {
                throw new TeamRepositoryException(initializeException);
            }
        }
        
        return model;
    }
    
	// Reads stored content as a string in the content's own character encoding; null content gives
	// an empty string.
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		if (content == null) {
			return "";
		}
		IContentService service = getContentService();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	// Applies the five permission categories of a project save in a fixed order, each taking the
	// previous XML; when none has changes the input comes back untouched. The permission log
	// brackets the work with enter and leave calls.
	private String changePermissions(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, String specificationXML) throws TeamRepositoryException {
		if (!hasChanges(projectAreaParms.jsonProjectConfigurationPermissions) && !hasChanges(projectAreaParms.jsonTeamConfigurationPermissions) 
		        && !hasChanges(projectAreaParms.jsonDevelopmentLinePermissions) && !hasChanges(projectAreaParms.jsonIterationTypePermissions)
		        && !hasChanges(projectAreaParms.jsonIterationPermissions)) {
			return specificationXML;
		}
		
		PermissionsLogUtil logUtil = new PermissionsLogUtil(getServiceContext(), "change permissions during project save"); // $NON-NLS-1$

		logUtil.enterRequest();
		
		String contentKey = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$

		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(projectArea.getOwningApplicationKey(), projectArea.getItemId().getUuidValue());
		// The reader supplies the extension permissions that the model needs to know for project
		// and team scopes.
		ProcessExtensionDataReader reader = new ProcessExtensionDataReader(processExtensions, projectArea, this);
		
		if (hasChanges(projectAreaParms.jsonProjectConfigurationPermissions)) {
		    String errorMessageBinding = "projectAreaParms.jsonProjectConfigurationPermissions"; //$NON-NLS-1$
			specificationXML = changeConfigurationPermissions(projectAreaParms.jsonProjectConfigurationPermissions, projectArea, reader.getProjectPermissions(), errorMessageBinding, PROJECT_CONFIGURATION_CHANGE, contentKey, specificationXML);
		}
		
		if (hasChanges(projectAreaParms.jsonTeamConfigurationPermissions)) {
            String errorMessageBinding = "projectAreaParms.jsonTeamConfigurationPermissions"; //$NON-NLS-1$
			specificationXML = changeConfigurationPermissions(projectAreaParms.jsonTeamConfigurationPermissions, projectArea, reader.getTeamPermissions(), errorMessageBinding, TEAM_CONFIGURATION_CHANGE, contentKey, specificationXML);
		}
		if (hasChanges(projectAreaParms.jsonDevelopmentLinePermissions)) {
			specificationXML = changeDevelopmentLinePermissions(projectAreaParms, projectArea, reader.getTeamPermissions(), specificationXML);
		}
		
		if (hasChanges(projectAreaParms.jsonIterationTypePermissions)) {
		    String errorMessageBinding = "projectAreaParms.jsonIterationTypePermissions"; //$NON-NLS-1$
		    specificationXML = changeIterationTypePermissions(projectAreaParms.jsonIterationTypePermissions, projectArea, reader.getTeamPermissions(), contentKey, errorMessageBinding, specificationXML);
		}
		
		if (hasChanges(projectAreaParms.jsonIterationPermissions)) {
		    String errorMessageBinding = "projectAreaParms.jsonIterationPermissions"; //$NON-NLS-1$
		    specificationXML = changeIterationPermissions(projectAreaParms.jsonIterationPermissions, projectArea, reader.getTeamPermissions(), contentKey, errorMessageBinding, specificationXML);
		}
		
		logUtil.leaveRequest();
		
		return specificationXML;
	}

    
    // Each entry is a JSON object with "granted" and "revoked" parts, applied in that order; an
    // entry with neither raises IllegalArgumentException.
    private String changeIterationPermissions(String[] jsonIterationPermissions, IProcessArea processArea, 
            ExtensionDTO[] extensionPermissions, String contentKey, String errorMessageBinding, String xmlSource)
            throws TeamRepositoryException {
        for (int i = 0; i < jsonIterationPermissions.length; i++) {
            JSONObject iterationPermissions;
            try {
                iterationPermissions = JSONObject.parse(new StringReader(jsonIterationPermissions[i]));
            }
            catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (iterationPermissions != null) {
                JSONObject iterationPermissionsGranted = (JSONObject)iterationPermissions.get("granted"); //$NON-NLS-1$
                if (iterationPermissionsGranted != null) {
                    xmlSource = changeIterationPermissions(processArea, extensionPermissions, true, contentKey, xmlSource, iterationPermissionsGranted);
                }
                JSONObject iterationPermissionsRevoked = (JSONObject)iterationPermissions.get("revoked"); //$NON-NLS-1$
                if (iterationPermissionsRevoked == null) {
                    if (iterationPermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                else {
                    xmlSource = changeIterationPermissions(processArea, extensionPermissions, false, contentKey, xmlSource, iterationPermissionsRevoked);
                }
            }
        }
        return xmlSource;
    }

    // Walks developmentLineToIterationPaths: development line id, then iteration path, then
    // role-to-operations map, applying each with ITERATION_CHANGE.
    @SuppressWarnings("unchecked")
    private String changeIterationPermissions(IProcessArea processArea, ExtensionDTO[] extensionPermissions,
            boolean grant, String contentKey, String xmlSource, JSONObject iterationPermissionsRevoked)
            throws TeamRepositoryException {
        JSONObject devLineToIterationPaths = (JSONObject)iterationPermissionsRevoked.get("developmentLineToIterationPaths"); //$NON-NLS-1$
        if (devLineToIterationPaths != null) {
            Set devLineIds = devLineToIterationPaths.keySet();
            for (Iterator itr = devLineIds.iterator(); itr.hasNext();) {
                String devLineId = (String) itr.next();
                JSONObject iterationPathsToRoleToPaths = (JSONObject)devLineToIterationPaths.get(devLineId);
                if (iterationPathsToRoleToPaths != null) {
                    Set iterationPaths = iterationPathsToRoleToPaths.keySet();
                    for (Iterator paths = iterationPaths.iterator(); paths.hasNext();) {
                        String iterationPath = (String) paths.next();
                        JSONObject roleToPaths = (JSONObject)iterationPathsToRoleToPaths.get(iterationPath);
                        xmlSource = changePermissions(grant, ITERATION_CHANGE, processArea, extensionPermissions, roleToPaths, devLineId, new ConfigurationPath(iterationPath), contentKey, xmlSource);
                    }
                }
            }
            return xmlSource;
        }
        return xmlSource;
    }

    // Each entry is a JSON object with "granted" and "revoked" parts, applied in that order; an
    // entry with neither raises IllegalArgumentException.
    private String changeIterationTypePermissions(String[] jsonIterationTypePermissions, IProcessArea processArea,
            ExtensionDTO[] extensionPermissions, String contentKey, String errorMessageBinding, String xmlSource)
            throws TeamRepositoryException {
        for (int i = 0; i < jsonIterationTypePermissions.length; i++) {
            JSONObject iterationTypePermissions;
            try {
                iterationTypePermissions = JSONObject.parse(new StringReader(jsonIterationTypePermissions[i]));
            }
            catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (iterationTypePermissions != null) {
                JSONObject iterationTypePermissionsGranted = (JSONObject)iterationTypePermissions.get("granted"); //$NON-NLS-1$
                if (iterationTypePermissionsGranted != null) {
                    xmlSource = changeIterationTypePermissions(processArea, extensionPermissions, true, contentKey, xmlSource, iterationTypePermissionsGranted);
                }
                JSONObject iterationTypePermissionsRevoked = (JSONObject)iterationTypePermissions.get("revoked"); //$NON-NLS-1$
                if (iterationTypePermissionsRevoked == null) {
                    if (iterationTypePermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                else {
                    xmlSource = changeIterationTypePermissions(processArea, extensionPermissions, false, contentKey, xmlSource, iterationTypePermissionsRevoked);
                }
            }
        }
        return xmlSource;
    }

    // Applies each iteration type's role-to-operations map from idToRolesToOperations with
    // ITERATION_TYPE_CHANGE.
    @SuppressWarnings("unchecked")
    private String changeIterationTypePermissions(IProcessArea processArea, ExtensionDTO[] extensionPermissions,
            boolean grant, String contentKey, String xmlSource, JSONObject iterationTypePermissionsRevoked)
            throws TeamRepositoryException {
        JSONObject idToRoleToOperations = (JSONObject)iterationTypePermissionsRevoked.get("idToRolesToOperations"); //$NON-NLS-1$
        if (idToRoleToOperations != null) {
            Set itemIds = idToRoleToOperations.keySet();
            for (Iterator itr = itemIds.iterator(); itr.hasNext();) {
                String iterationTypeId = (String) itr.next();
                xmlSource = changePermissions(grant, ITERATION_TYPE_CHANGE, processArea, extensionPermissions, (JSONObject)idToRoleToOperations.get(iterationTypeId), iterationTypeId, null, contentKey, xmlSource);
            }
            return xmlSource;
        }
        return xmlSource;
    }

    // Each entry is a JSON object with "granted" and "revoked" parts, applied in that order; an
    // entry with neither raises IllegalArgumentException.
    private String changeDevelopmentLinePermissions(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea,
            ExtensionDTO[] extensionPermissions, String specificationXML)
            throws TeamRepositoryException {
        for (int i = 0; i < projectAreaParms.jsonDevelopmentLinePermissions.length; i++) {
            JSONObject devLinePermissions;
            try {
                devLinePermissions = JSONObject.parse(new StringReader(projectAreaParms.jsonDevelopmentLinePermissions[i]));
            }
            catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "projectAreaParms.jsonDevelopmentLinePermissions"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (devLinePermissions != null) {
                JSONObject devLinePermissionsGranted = (JSONObject)devLinePermissions.get("granted"); //$NON-NLS-1$
                if (devLinePermissionsGranted != null) {
                    specificationXML = changeDevelopmentLinePermissions(projectArea, extensionPermissions, true, specificationXML, devLinePermissionsGranted);
                }
                JSONObject devLinePermissionsRevoked = (JSONObject)devLinePermissions.get("revoked"); //$NON-NLS-1$
                if (devLinePermissionsRevoked == null) {
                    if (devLinePermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                else {
                    specificationXML = changeDevelopmentLinePermissions(projectArea, extensionPermissions, false, specificationXML, devLinePermissionsRevoked);
                }
            }
        }
        return specificationXML;
    }

    // Applies each development line's role-to-operations map from idToRolesToOperations, always
    // against the compiled specification key.
    @SuppressWarnings("unchecked")
    private String changeDevelopmentLinePermissions(IProjectArea projectArea, ExtensionDTO[] extensionPermissions,
            boolean grant, String specificationXML, JSONObject devLinePermissionsRevoked)
            throws TeamRepositoryException {
        JSONObject idToRoleToOperations = (JSONObject)devLinePermissionsRevoked.get("idToRolesToOperations"); //$NON-NLS-1$
        if (idToRoleToOperations != null) {
            Set itemIds = idToRoleToOperations.keySet();
            for (Iterator itr = itemIds.iterator(); itr.hasNext();) {
                String devLineId = (String) itr.next();
                specificationXML = changePermissions(grant, DEVELOPMENT_LINE_CHANGE, projectArea, extensionPermissions, (JSONObject)idToRoleToOperations.get(devLineId), devLineId, null, "com.ibm.team.internal.process.40.compiled.xml", specificationXML); //$NON-NLS-1$
            }
            return specificationXML;
        }
        return specificationXML;
    }
	
    // Each entry holds "granted" and "revoked" parts whose "rolesToOperations" maps are applied in
    // that order with typeOfChange and no item id; an entry with neither raises
    // IllegalArgumentException.
    private String changeConfigurationPermissions(String[] allConfigurationPermissions, IProcessArea processArea, ExtensionDTO[] extensionPermissions, String errorMessageBinding, int typeOfChange, String contentKey, String sourceXML) throws TeamRepositoryException {
        for (int i = 0; i < allConfigurationPermissions.length; i++) {
            JSONObject configurationPermissions;
            try {
                configurationPermissions = JSONObject.parse(new StringReader(allConfigurationPermissions[i]));
            }
            catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (configurationPermissions != null) {
                JSONObject projectConfigurationPermissionsGranted = (JSONObject)configurationPermissions.get("granted"); //$NON-NLS-1$
                if (projectConfigurationPermissionsGranted != null) {
                    sourceXML = changePermissions(true, typeOfChange, processArea, extensionPermissions, (JSONObject)projectConfigurationPermissionsGranted.get("rolesToOperations"), null, null, contentKey, sourceXML); //$NON-NLS-1$
                }
                JSONObject configurationPermissionsRevoked = (JSONObject)configurationPermissions.get("revoked"); //$NON-NLS-1$
                if (configurationPermissionsRevoked == null) {
                    if (projectConfigurationPermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                else {
                    sourceXML = changePermissions(false, typeOfChange, processArea, extensionPermissions, (JSONObject)configurationPermissionsRevoked.get("rolesToOperations"), null, null, contentKey, sourceXML); //$NON-NLS-1$
                }
            }
        }
        return sourceXML;
    }

	// Applies team configuration, iteration type and iteration permission changes to a team's
	// customization, using the extensions of the team's project area; teams take no project
	// configuration or development line permissions.
	protected String changePermissions(IProcessRestService.ParmsPostTeamArea teamAreaParms,
			ITeamArea teamArea, String customizationXML ) throws TeamRepositoryException {
		// Test whether we will actually change permissions.
		if (hasChanges(teamAreaParms.jsonTeamConfigurationPermissions)
				|| hasChanges(teamAreaParms.jsonIterationTypePermissions)
				|| hasChanges(teamAreaParms.jsonIterationPermissions)) {				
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
			
			if (hasChanges(teamAreaParms.jsonTeamConfigurationPermissions)) {
				String errorMessageBinding = "teamAreaParms.jsonTeamConfigurationPermissions";
				customizationXML =
						changeConfigurationPermissions(teamAreaParms.jsonTeamConfigurationPermissions,
								teamArea, reader.getTeamPermissions(), errorMessageBinding,
								TEAM_CONFIGURATION_CHANGE,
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
		return customizationXML;
	}
	
	/**
	 * Tests whether there are changes.
	 */
	private boolean hasChanges(String [] changesParameter) {
		// Null and empty arrays both mean nothing to change.
		if (changesParameter != null && changesParameter.length > 0) {
			return true;
		}
		return false;
	}
	
	// Stores the XML as UTF-8 bytes and puts the content into the area's process data under
	// contentKey. Existing content keeps its content type, encoding and content id; new content is
	// stored as text/xml in UTF-8.
	private void updateContent(IProcessArea processArea, String xmlSource, String contentKey) throws TeamRepositoryException {
		try 
		{
			// update process Data for Project or Team Area			
 			Map data = processArea.getProcessData();
 			IContent content = (IContent)data.get(contentKey);
			byte[] specificationBytes = getBytes(xmlSource);
			ByteArrayInputStream specStream = new ByteArrayInputStream(specificationBytes);
			// The hash is taken over the stream, which is reset so storeContent3 reads the bytes
			// from the start.
			HashCode contentHashCode = HashCode.createHashCode(specStream);
			specStream.reset();
			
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
			processArea.getProcessData().put(contentKey, content);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	// Applies a map of role id to operation id to a list of change objects, each with
	// "actionPaths", "final", "explanation" and "overrideCleared". The XML is read from storage
	// only once an operation is met, so an empty map with null input returns null. Example: an
	// iteration change with overrideCleared true becomes ITERATION_CLEAR_OVERRIDE for that entry
	// only.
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
					// The change type that clears the override holds for this entry alone.
					int entryChangeType = changeType;
					if(clearOverride) {
					    entryChangeType = getOverrideChangeType(changeType);
					}
					JSONArray actionPathsArray = (JSONArray)operationChange.get("actionPaths");
					Boolean isFinal = (Boolean)operationChange.get("final");
					String explanation = (String)operationChange.get("explanation");
					// Each actionPaths element may pack several paths, which processPathArg
					// splits.
					if (actionPathsArray != null) {
						String [] allActionPaths = (String[]) actionPathsArray.toArray(
								new String[actionPathsArray.size()]);
						for (int j = 0; j < allActionPaths.length; j++) {
							String [] actionPaths = processPathArg(allActionPaths[j]);
							xmlSource = processPermissionChanges(extensionPermissions,
									grant, specificationChange, entryChangeType, itemId, roleId, iterationPath,
									operationId, actionPaths, xmlSource);
						}
					}
					// The final flag and explanation are written only when the override is not
					// being cleared and at least one of them was sent.
					if (!clearOverride && (isFinal != null || explanation != null)) {
						xmlSource = processOperationChange(entryChangeType, specificationChange,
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
		int result = changeType;
		switch(changeType) {
			case TEAM_CONFIGURATION_CHANGE:
				result = TEAM_CONFIGURATION_CLEAR_OVERRIDE;
				break;
			case DEVELOPMENT_LINE_CHANGE:
				result = DEVELOPMENT_LINE_CLEAR_OVERRIDE;
				break;
			case ITERATION_TYPE_CHANGE:
				result = ITERATION_TYPE_CLEAR_OVERRIDE;
				break;
			case ITERATION_CHANGE:
				result = ITERATION_CLEAR_OVERRIDE;
				break;
		}
		return result;
	}

	// Sets an operation's final flag and explanation in the scope given by changeType and splices
	// every non-null change into the text. For a new team customization the first change is
	// applied to the default XML, whose offsets the model used, and the flag is then cleared; an
	// unknown changeType returns the input unchanged.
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
		changes = new ProcessModelChange[0];
		switch (changeType) {
			case PROJECT_CONFIGURATION_CHANGE:
				changes = ((WriteableProcessSpecificationModel)model).changeProjectConfigurationOperation(
						roleId, operationId, isFinal, explanation);
				break;
			case TEAM_CONFIGURATION_CHANGE:
				changes = model.changeTeamConfigurationOperation(roleId, operationId, isFinal, explanation);
				break;
			case DEVELOPMENT_LINE_CHANGE:
				changes = model.changeDevelopmentLineOperation(
						itemId, roleId, operationId, isFinal, explanation);
				break;
			case ITERATION_TYPE_CHANGE:
				changes = model.changeIterationTypeOperation(
						itemId, roleId, operationId, isFinal, explanation);
				break;
			case ITERATION_CHANGE:
				changes = model.changeIterationOperation(
                      itemId, iterationPath, roleId, operationId, isFinal, explanation);
				break;
		}
        for (int j = 0; j < changes.length; j++) {
        	 ProcessModelChange change = changes[j];
        	 if (change != null) {
        		String changedXML = change.getXMLSourceChange(); 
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
		// Keeps only the providers owned by the resolved application; a provider's locale is
		// listed both as stored and as a display name in the first client locale.
		IProjectArea[] areas = getProcessService().getAllProcessProviders();
		List<ProcessProviderDTO> result = new ArrayList<ProcessProviderDTO>();
        String owningApplicationKey = parms.owningApplicationKey;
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
					Locale clientLocale = (Locale)getClientLocales().nextElement();
					Locale eclipseLocale = stringToLocale(locale,"_");
					current.getDisplayableLocales().add(eclipseLocale.getDisplayName(clientLocale));
				}
				result.add(current);
			}
		}
		return result.toArray(new ProcessProviderDTO[result.size()]);
	}

	// Reports whether the process service has OSLC core support enabled.
	public boolean getIsOslcCoreEnabled() {
		return getProcessService().isOslcCoreEnabled();
	}

	// Delegates to the process service to produce the invitation email text for the listed
	// invitees.
	public String getEmailSubjectAndBody(IProcessRestService.ParmsGetEmailSubjectAndBody parms) throws TeamRepositoryException {
		String emailSubjectAndBody = getProcessService().generateEmailSubjectAndBodyWithInvitees(parms.processAreaId, parms.repositoryUrl, parms.invitees);
		return emailSubjectAndBody;
	}

	// Fetches the team or project area named by the parameters and returns the invitation text
	// from the process service's generator.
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
	
	// Returns the project creation page URL from the discovery service, or an empty string when
	// none is registered.
	public String getLPACreateProjectAreaUrl()
			throws TeamRepositoryException {
		
		String serviceUrl = getServiceUriFromDiscoveryService("http://galbenia.net/xmlns/foundation/lpa/1.0/ProjectCreationUI"); //$NON-NLS-1$
		if(serviceUrl == null) {
			serviceUrl = ""; //$NON-NLS-1$
		}
		return serviceUrl;
	}

	// Returns the linked projects that contain this project area, asking the user-projects service
	// with the area's URI as the container. An empty array comes back when the service is not
	// registered, no OAuth friend matches, or the answer is not a readable XML document with
	// status 200.
	public LPAProjectAreaDTO[] getLPAContainingProjectAreaUrl(
			IProcessRestService.ParmsUUID projectAreaItemIdValue)
			throws TeamRepositoryException {
		
		LPAProjectAreaDTO[] emptyResponse = new LPAProjectAreaDTO[0];

		UUID projectAreaUuid = UUID.valueOf(projectAreaItemIdValue.uuid);
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaUuid, null);
		String projectAreaUri = getProcessServerService().getURIForProcessArea(projectAreaHandle);
	
		String userProjectsServiceUri = getServiceUriFromDiscoveryService(
				"http://galbenia.net/xmlns/foundation/lpa/1.0/UserProjects"); //$NON-NLS-1$
		if(userProjectsServiceUri == null)
		{
			return emptyResponse;
		}
		HttpGet request = new HttpGet(userProjectsServiceUri + "?container=" + projectAreaUri);
		Document xmlResponse = sendHttpRequest(request);
		if (xmlResponse == null) {
			return emptyResponse;
		}
		return parseUserProjectsResponse(xmlResponse, projectAreaUri);
	}
	
	// Looks up a service of the given type in the discovery service named by the server
	// description; a null result means no such service is registered.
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
			Discovery.releaseHelper(discoveryService);
			return serviceUri;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		
	}

	// Sends the request with the OAuth client matched to its URI, turning off the cross-site
	// request flag for the call and restoring the old value in finally. It returns null when no
	// friend matches, when the status is not 200 or when the body is not readable XML.
	private Document sendHttpRequest(HttpRequestBase request) throws TeamRepositoryException {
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
			if (status == 200) {
				try {
					xmlResponse = XMLUtil.getXmlDocument(response.getEntity().getContent());
				} catch (TeamRepositoryException e) {
					// do nothing
				}
			}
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

	// Picks the friend whose OAuth domain matches: on the team server the service URI, elsewhere
	// the configured team server URI. The client signs with that friend's consumer key and secret
	// and an empty access token; without a match it returns null.
	private OAuthEnabledHttpClient getHttpClient(String serviceUri) throws TeamRepositoryException {
		IFriend friend;
		IServerDescriptionService serverDescriptionService = (IServerDescriptionService) getService(
				IServerDescriptionService.class);
		if (serverDescriptionService.isThisJazzTeamServer()) {
			friend = FriendsConfig.getFriendsConfig()
					.getFriendMatchForOauthDomain(serviceUri);
		} else {
			String jtsUri = serverDescriptionService.getConfiguredJazzTeamServerURI();
			friend = FriendsConfig.getFriendsConfig()
					.getFriendMatchForOauthDomain(jtsUri);
		}
		if (friend == null) {
			return null;
		}
		OAuthConsumerProperties consumerProperties = new OAuthConsumerProperties(
				friend.getOauthConsumerKey(), friend.getOauthConsumerSecret());
		return new OAuthEnabledHttpClient(consumerProperties,
				new OAuthAccessToken("", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Reads each lpa:Project element, takes rdf:about as its URL and the first child named "title"
	// as its name; projects without a title are left out.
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
			String lpaProjectUrl = projectNode.getAttributes().getNamedItemNS(rdfNamespace,"about").getTextContent();
			lpaProject.setUrl(lpaProjectUrl);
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

	// Returns the title, root services URL and id of the friend application with the given key as
	// JSON; an unknown key gives "{}" and a missing key raises IllegalArgumentException.
	public String getApplication(IProcessRestService.ParmsGetApplication parms) throws TeamRepositoryException {
		if (parms.owningApplicationKey == null || parms.owningApplicationKey.length() == 0) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "owningApplicationKey")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		IFriend friend = friendsConfig.getFriendById(parms.owningApplicationKey);
		JSONObject object = new JSONObject();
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
		if (mailer != null && mailer.isMailEnabled()) {
			object.put("statusCode", 0); //$NON-NLS-1$
		} else {
			object.put("statusCode", 1); //$NON-NLS-1$
		}
		return object.toString();
	}	

    // Returns one page of access groups of an application, sorted by name, with the total count.
    // hideArchived keeps only active groups; onlyArchived keeps only archived ones and is ignored
    // when hideArchived is set; hidePrivateGroup drops private groups; the name filter accepts '*'
    // and '?'.
    @Override
    public ResultSetDTO getAccessGroupsPaged(IProcessWebUIService.ParmsGetAccessGroupsPaged parms) throws TeamRepositoryException {
        ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
        String owningApplicationKey = parms.owningApplicationKey;
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);

        BaseAccessGroupQueryModel.AccessGroupQueryModel model = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        List<Object> args = new ArrayList<Object>();
        
        // Filter to access group of the requested application type
        IPredicate predicate = model.owningApplicationKey()._eq(query.newStringArg());
        // Each boolean argument is added right after its placeholder, so arguments stay in
        // placeholder order.
        args.add(owningApplicationKey);

        // Optionally filter out archived states
        if (parms.hideArchived) {
            predicate = predicate._and(model.archived()._eq(query.newBooleanArg()));
            args.add(!parms.hideArchived);
        }

        // Only return archived matches if hideArchived is false
        if (parms.onlyArchived && !parms.hideArchived) {
            predicate = predicate._and(model.archived()._eq(query.newBooleanArg()));
            args.add(parms.onlyArchived);
        }
        
        if (parms.hidePrivateGroup) {
            predicate = predicate._and(model.privateGroup()._eq(query.newBooleanArg()));
            args.add(!parms.hidePrivateGroup);
        }        

        if (parms.nameFilter != null) {
            predicate = predicate._and(model.name()._ignoreCaseLike(query.newStringArg()));
            args.add(parms.nameFilter.replace("*", "%").replace("?", "_"));
        }
        query.filter(predicate);
        query.orderByAscUsingLocale(model.name());

        IItemQueryPage page = getQueryService().queryItems(query, args.toArray(), parms.pageSize);
        resultSet.setCount(page.getResultSize());

        // Same page rule as the other paged queries: offset pageNum times pageSize, used only when
        // the matches exceed one page.
        if (page.getResultSize() > parms.pageSize && parms.pageNum > 0) {
            page = (IItemQueryPage)getQueryService().fetchPage(page.getToken(), (parms.pageNum * parms.pageSize), parms.pageSize);
        }

        List<IItemHandle> itemHandles = page.getItemHandles();
        for (IItemHandle itemHandle : itemHandles) {
            IAccessGroup accessGroup = (IAccessGroup)getRepoItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            resultSet.getElements().add(accessGroupToDTO(accessGroup, false));
        }

        return resultSet;
    }

    // Returns the access groups the access group service offers for the application, the name
    // filter and maxResults, with their count.
    @Override
    public ResultSetDTO getAvailableAccessGroups(IProcessWebUIService.ParmsGetAvailableAccessGroups parms) throws TeamRepositoryException {
        String owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(parms.owningApplicationKey, this);
        IAccessGroup[] groups = ((IAccessGroupService)getService(IAccessGroupService.class)).getAvailableAccessGroups(owningApplicationKey, parms.nameFilter, parms.maxResults);

        ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
        resultSet.setCount(groups.length);
        for (IAccessGroup group : groups) {
            resultSet.getElements().add(accessGroupToDTO(group, false));
        }
        
        return resultSet;
    }    
    
    // Copies an access group's fields; with includeMembers, each member readable by the caller
    // becomes a DTO with its name, type code and context type, and members that raise
    // PermissionDeniedException are left out.
    private AccessGroupDTO accessGroupToDTO(IAccessGroup accessGroup, boolean includeMembers) throws TeamRepositoryException {
        AccessGroupDTO accessGroupDTO = RestFactory.eINSTANCE.createAccessGroupDTO();
        accessGroupDTO.setItemId(accessGroup.getItemId().getUuidValue());
        accessGroupDTO.setStateId(accessGroup.getStateId().getUuidValue());
        accessGroupDTO.setContextId(accessGroup.getGroupContextId().getUuidValue());

        accessGroupDTO.setName(accessGroup.getName());
        accessGroupDTO.setDescription(accessGroup.getDescription());
        accessGroupDTO.setArchived(accessGroup.isArchived());
        accessGroupDTO.setPrivateGroup(((AccessGroup)accessGroup).isPrivateGroup());

        if (includeMembers) {
            IItem item = null;
            AccessGroupMemberDTO member = null;
            for (IAccessGroupMember accessGroupMember : accessGroup.getMembers()) {
                try {
                    // Only include this member if we have permission to access it.
                    item = getRepoItemService().fetchItem(accessGroupMember.getItem(), IRepositoryItemService.COMPLETE);

                    member = RestFactory.eINSTANCE.createAccessGroupMemberDTO();
                    member.setItemId(item.getItemId().getUuidValue());
                    // member types: 0 = project area, 1 = team area, 2 = contributor
                    if (item instanceof IProjectArea) {
                        member.setName(((IProjectArea)item).getName());
                        member.setType(0);
                    } else if (item instanceof ITeamArea) {
                        member.setName(((ITeamArea)item).getName());
                        member.setType(1);
                    } else if (item instanceof IContributor) {
                        member.setName(((IContributor)item).getName());
                        member.setType(2);
                    }
                    member.setContextType(accessGroupMember.getContextType().getId());
                    accessGroupDTO.getMembers().add(member);
                } catch (PermissionDeniedException pe) {
                }
            }
        }

        return accessGroupDTO;   
    }

    // Creates or updates an access group and returns it with members after saving. "new" requires
    // a name and other ids require a stateId. Each member entry is JSON with itemId, type, action
    // and contextType; process areas take the context type, contributors do not.
    @Override
    public AccessGroupDTO postAccessGroup(IProcessWebUIService.ParmsPostAccessGroup parms) throws TeamRepositoryException {
        String owningApplicationKey = parms.owningApplicationKey;
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
        
        IAccessGroup accessGroup;
        if (parms.itemId == null)
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId"));

        if (parms.itemId.equals("new")) {
            if (parms.name == null)
                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "name"));

            accessGroup = (IAccessGroup)IAccessGroup.ITEM_TYPE.createItem();
            IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)accessGroup.getItemHandle();
        } else {
            if (parms.stateId == null)
                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "stateId"));

            IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)IAccessGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), UUID.valueOf(parms.stateId));
            accessGroup = (IAccessGroup)getRepoItemService().fetchState(accessGroupHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        }

        if (parms.name != null)
            accessGroup.setName(parms.name);
        if (parms.description != null)
            accessGroup.setDescription(parms.description);
        ((AccessGroup)accessGroup).setOwningApplicationKey(owningApplicationKey);

        if (parms.members != null && parms.members.length > 0) {
            for (String member : parms.members) {
                try {
                    JSONObject jsonMemberObject = (JSONObject)JSONObject.parse(new StringReader(member));
                    UUID itemId = UUID.valueOf((String)jsonMemberObject.get("itemId"));
                    int type = Integer.parseInt(jsonMemberObject.get("type").toString());
                    int action = Integer.parseInt(jsonMemberObject.get("action").toString());
                    String contextType = (String)jsonMemberObject.get("contextType");
    
                    // actions: 0 = remove, 1 = add; types: 0 = project area, 1 = team area, 2 = contributor
                    switch(action) {
                        case 1:
                            switch(type) {
                            case 0:
                                accessGroup.add((IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(itemId, null), getReadAccessContextType(contextType));
                                break;
                            case 1:
                                accessGroup.add((IProcessAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(itemId, null), getReadAccessContextType(contextType));
                                break;
                            case 2:
                                accessGroup.add((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(itemId, null));
                                break;
                            default:
                                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidAccessGroupMemberType"), type));                            
                            }
                            break;
                        case 0:
                            switch(type) {
                            case 0:
                                accessGroup.remove((IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(itemId, null));
                                break;
                            case 1:
                                accessGroup.remove((IProcessAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(itemId, null));
                                break;
                            case 2:
                                accessGroup.remove((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(itemId, null));
                                break;
                            default:
                                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidAccessGroupMemberType"), type));                            
                            }
                            break;
                        default:
                            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidAccessGroupAction"), action));
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
        return accessGroupToDTO(getAccessGroupService().save(accessGroup), true);
    }
    
    // Maps a context type id to the read access context type enumeration.
    private IAccessGroup.ReadAccessContextType getReadAccessContextType(String contextTypeId) {
        return IAccessGroup.ReadAccessContextType.getContextType(contextTypeId);
    }

    // Archives the access group and returns its item id.
    @Override
    public String postArchiveAccessGroup(IProcessWebUIService.ParmsArchiveAccessGroup parms) throws TeamRepositoryException {
        IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)IAccessGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
        IAccessGroup accessGroup = getAccessGroupService().archive(accessGroupHandle);
        return accessGroup.getItemId().getUuidValue();
    }

    // Restores the access group from the archive and returns its item id.
    @Override
    public String postRestoreAccessGroup(IProcessWebUIService.ParmsRestoreAccessGroup parms) throws TeamRepositoryException {
        IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)IAccessGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
        IAccessGroup accessGroup = getAccessGroupService().unArchive(accessGroupHandle);
        return accessGroup.getItemId().getUuidValue();
    }

    // Returns the update status of the project's remote process provider cache with its message,
    // or status -1 when the project has no remote provider.
    @Override
    public RemoteEnterpriseProcessStatusDTO getRemoteEnterpriseProcessUpdateStatus(IProcessRestService.ParmsUUID projectId) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectId.uuid), null);
        ProjectArea projectArea = (ProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        RemoteEnterpriseProcessStatusDTO result = RestFactory.eINSTANCE.createRemoteEnterpriseProcessStatusDTO();
        if (projectArea.getRemoteProcessProvider() != null) {
            ProcessProviderCacheItem cache =
                    (ProcessProviderCacheItem) getRepoItemService().fetchItem(projectArea.getRemoteProcessProvider(), IRepositoryItemService.COMPLETE);
            result.setUpdateStatus(cache.getStatusCode());
            String message = ProcessProviderCacheMessageUtil.getMessage(cache);
            result.setErrorMessage(message);
        } else {
            result.setUpdateStatus(-1);
        }
        return (result);
    }

    // Returns the access group, with member details when includeMembers is set.
    @Override
    public AccessGroupDTO getAccessGroupByUUID(IProcessWebUIService.ParmsGetAccessGroup parms) throws TeamRepositoryException {
        IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)IAccessGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
        IAccessGroup accessgroup = (IAccessGroup)getRepoItemService().fetchItem(accessGroupHandle, IRepositoryItemService.COMPLETE);
        return accessGroupToDTO(accessgroup, parms.includeMembers);
    }

    /**
     * Returns the updated specification.xml of the project.
     * 
     * @param projectAreaParams the project area parameters holding the json strings of osgi based configuration data
     * @param projectArea the project area
     * @param specificationXML the current specification, or null to read it from the project area
     * @return the updated specification.xml of the project
     * @throws TeamRepositoryException
     */
    private String changeOSGiBasedConfigurationData(IProcessRestService.ParmsPostProjectArea projectAreaParams,
            IProjectArea projectArea,
            String specificationXML) throws TeamRepositoryException {

        // Configuration data lives in the compiled specification.
        final String contentKey = "com.ibm.team.internal.process.40.compiled.xml";
        
        if (projectAreaParams.jsonOsgiBasedConfigurationData != null && projectAreaParams.jsonOsgiBasedConfigurationData.length > 0) {
            
            // With no earlier edits, the stored specification is the starting text.
            if (specificationXML == null) {
                IContent content = (IContent) projectArea.getProcessData().get(contentKey);
                specificationXML = createStringFromContent(content);
            }
            
            
            ProcessSpecificationModel model = createProcessSpecificationModel(specificationXML);
            // Pending changes the model generates for new data are spliced in first, so the
            // entries below work on an up-to-date text.
            ProcessModelChange change = model.generateChangesForNewData();
            if (change != null) {
                StringBuffer changedSpec = new StringBuffer(specificationXML);
                changedSpec.replace(change.getStartOffset(), change.getEndOffset(), change.getXMLSourceChange());
                specificationXML = changedSpec.toString();
            }
            
            for (String changedConfigData : projectAreaParams.jsonOsgiBasedConfigurationData) {
                try {
                    JSONObject object = (JSONObject) JSONObject.parse(new StringReader(changedConfigData));
                    String id = (String) object.get("configurationDataId");
                    Boolean isDeleted = (Boolean)object.get("isDeleted");
                    Boolean isInherited = (Boolean)object.get("isInherited");

                    // The model is reparsed from the current text for every entry so its offsets
                    // match.
                    model = createProcessSpecificationModel(specificationXML);
                    // Only remove and don't do anything else if data isn't inherited.
                    if (isDeleted && !isInherited) {
                        //update the process specification and data
                        change = model.removeConfigurationData(id);
                    } else {
                        String content = null;
                        Object contentObject = object.get("configurationDataContent");
                        // Content may arrive as a JSON object, which is serialized to text before
                        // any conversion.
                        if (contentObject instanceof JSONObject) {
                            content = contentObject.toString();
                        } else {
                            content = (String)contentObject;
                        }
                        if (content != null && content.length() > 0) {
                            // convert the client's content to XML if a converter is registered for this id
                            IXMLConverter converter = ConfigurationDataConverterRegistry.INSTANCE.getConverter(id);
                            if (converter != null) {
                                content = converter.convertToXml(content);
                            }
                        }
                        
                        Boolean isFinal = (Boolean) object.get("isFinal");
                        change = model.changeConfigurationData(id, content, isFinal);
                    }
                    if (change != null) {
                        StringBuffer changedSpec = new StringBuffer(specificationXML);
                        changedSpec.replace(change.getStartOffset(), change.getEndOffset(), change.getXMLSourceChange());
                        specificationXML = changedSpec.toString();
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
        return specificationXML;
    }
    
    // Returns a JSON array with one object per requested id holding content, final flag and
    // whether it is inherited from the process provider. Ids without configuration data get null
    // content and both flags false.
    @Override
    public String getConfigurationData(IProcessWebUIService.ParmsGetConfigData parms) throws TeamRepositoryException {

        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaUUID), null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        
        JSONArray results = new JSONArray();
        for (String configDataId : parms.configurationDataIds) {
            ConfigurationDataElement configurationData = (ConfigurationDataElement)getProcessServerService().getServerProcess(projectArea).getProjectConfigurationData(configDataId);
            String configurationDataContent = null;
            if (configurationData != null) {
                configurationDataContent = configurationData.toXML(null, null);
                // remove the <?xml line
                try {
                    // Reading the XML into a memento and writing it back leaves out the XML
                    // declaration line.
                    XMLMemento xmlMemento = XMLMemento.createReadRoot(new StringReader(configurationDataContent));
                    configurationDataContent = XMLUtil.asXMLString(xmlMemento);
                } catch (CoreException e) {
                    throw new TeamRepositoryException(e);
                }
                // convert the XML to the format the client expects if a converter is registered for this id
                IXMLConverter converter = ConfigurationDataConverterRegistry.INSTANCE.getConverter(configDataId);
                if (converter != null) {
                    configurationDataContent = converter.convertFromXml(configurationDataContent);
                }
            }
            JSONObject configDataJsonObject = new JSONObject();
            configDataJsonObject.put("configurationDataId", configDataId);
            configDataJsonObject.put("configurationDataContent", configurationDataContent);
            configDataJsonObject.put("isFinal", configurationData == null ? false : configurationData.isFinal());
            configDataJsonObject.put("isInherited", configurationData == null ? false : configurationData.isInheritedFromProcessProvider());
            results.add(configDataJsonObject);
        }
        
        return results.toString();
    }

    // Returns the categories and static configuration data declared by the configurationPoints
    // extensions as JSON, each with id, name and the value of its first description child, if any.
    @Override
	public String getConfigurationDataDeclarations() throws TeamRepositoryException {
		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(null, null);
		List configurationPointsExtensions = processExtensions.getConfigurationElements ("configurationPoints");
		
		JSONArray categoryJsonArray = new JSONArray();
		JSONArray configDataJsonArray = new JSONArray();
		
		if (configurationPointsExtensions != null && configurationPointsExtensions.size() > 0) {
			for (int i=0; i < configurationPointsExtensions.size(); i++) {
				IConfigurationElement element = (IConfigurationElement) configurationPointsExtensions.get(i);
				if ("staticConfigurationData".equals(element.getName())) {
				  JSONObject configDataJson = new JSONObject();
				  configDataJson.put("id", element.getAttribute("id"));
				  configDataJson.put("categoryId", element.getAttribute("categoryId"));
				  configDataJson.put("name", element.getAttribute("name"));
				  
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
  
  // Returns the publisher service URL from the application's root services, or an empty string
  // when none is listed; a missing key raises IllegalArgumentException.
  @Override
	public String getApplicationPublisher(ParmsGetApplicationPublisher parms) throws TeamRepositoryException {
		
		if ( (parms.owningApplicationKey == null) || (parms.owningApplicationKey.length() == 0)) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "owningApplicationKey")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		RootServicesUtil appRootServicesUtil = getRootServicesUtil(parms.owningApplicationKey);
		
	    String publisher = appRootServicesUtil.getService("http://open-services.net/ns/core#", "publisher");
		
		if (publisher == null)
			publisher = "";
		
		return publisher;
	}
	

	// Returns a contributor DTO with team areas for each user item id. Each contributor is a newly
	// created item with only its item id set, so the DTO's other fields come from that item and
	// only the team areas are looked up; null ids give an empty result.
	@Override
	public ResultSetDTO getTeamAreasForUsers(ParmsGetTeamAreasForUsers parms) throws TeamRepositoryException {
		
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		
		if (parms.userItemIds != null) {
			resultSet.setCount(parms.userItemIds.length);
			for (int i=0; i < parms.userItemIds.length; i++) {
				IContributor user = (IContributor) IContributor.ITEM_TYPE.createItem();
				UUID itemId = UUID.valueOf(parms.userItemIds[i]);		
				((ItemHandleImpl) user).setItemId(itemId);
				resultSet.getElements().add(contribToDTO(user, true)); // include team areas
			} 
			return resultSet;
		}		
		return resultSet;
	}    
  
    // Applies the five operation behavior categories of a project save in a fixed order, each to
    // the compiled specification and each taking the previous XML.
    private String changeOperationBehavior(
			IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea,
			String specificationXML)
			throws TeamRepositoryException {
		String contentKey = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
		if (hasChanges(projectAreaParms.jsonProjectConfigurationBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonProjectConfigurationBehavior"; //$NON-NLS-1$
			specificationXML = changeOperationBehavior(projectAreaParms.jsonProjectConfigurationBehavior, projectArea, errorMessageBinding, PROJECT_CONFIGURATION_CHANGE, contentKey, specificationXML);
		}
		if (hasChanges(projectAreaParms.jsonTeamConfigurationBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonTeamConfigurationBehavior"; //$NON-NLS-1$
			specificationXML = changeOperationBehavior(projectAreaParms.jsonTeamConfigurationBehavior, projectArea, errorMessageBinding, TEAM_CONFIGURATION_CHANGE, contentKey, specificationXML);
		}
		if (hasChanges(projectAreaParms.jsonDevelopmentLineBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonDevelopmentLineBehavior"; //$NON-NLS-1$
			specificationXML = changeOperationBehavior(projectAreaParms.jsonDevelopmentLineBehavior, projectArea, errorMessageBinding, DEVELOPMENT_LINE_CHANGE, contentKey, specificationXML);
		}		
		if (hasChanges(projectAreaParms.jsonIterationTypeBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonIterationTypeBehavior"; //$NON-NLS-1$ 
			specificationXML = changeOperationBehavior(projectAreaParms.jsonIterationTypeBehavior, projectArea, errorMessageBinding, ITERATION_TYPE_CHANGE, contentKey, specificationXML);
		}		
		if (hasChanges(projectAreaParms.jsonIterationBehavior)) {
			String errorMessageBinding = "projectAreaParms.jsonIterationBehavior"; //$NON-NLS-1$
			specificationXML = changeOperationBehavior(projectAreaParms.jsonIterationBehavior, projectArea, errorMessageBinding, ITERATION_CHANGE, contentKey, specificationXML);
		}
		return specificationXML;
	}

	// Applies team configuration, iteration type and iteration behavior changes to a team's
	// settings XML.
	private String changeOperationBehavior(
			IProcessRestService.ParmsPostTeamArea teamAreaParms, ITeamArea teamArea,
			String customizationXML)
			throws TeamRepositoryException {
		String contentKey = "com.ibm.team.internal.process.settings.xml"; //$NON-NLS-1$
		if (hasChanges(teamAreaParms.jsonTeamConfigurationBehavior)) {
			String errorMessageBinding = "teamAreaParms.jsonTeamConfigurationBehavior"; //$NON-NLS-1$
			customizationXML = changeOperationBehavior(teamAreaParms.jsonTeamConfigurationBehavior, teamArea, errorMessageBinding, TEAM_CONFIGURATION_CHANGE, contentKey, customizationXML);
		}
		if (hasChanges(teamAreaParms.jsonIterationTypeBehavior)) {
			String errorMessageBinding = "teamAreaParms.jsonIterationTypeBehavior"; //$NON-NLS-1$ 
			customizationXML = changeOperationBehavior(teamAreaParms.jsonIterationTypeBehavior, teamArea, errorMessageBinding, ITERATION_TYPE_CHANGE, contentKey, customizationXML);
		}
		if (hasChanges(teamAreaParms.jsonIterationBehavior)) {
			String errorMessageBinding = "teamAreaParms.jsonIterationBehavior"; //$NON-NLS-1$
			customizationXML = changeOperationBehavior(teamAreaParms.jsonIterationBehavior, teamArea, errorMessageBinding, ITERATION_CHANGE, contentKey, customizationXML);
		}
		return customizationXML;
	}

	// Applies behavior changes of the form contextId plus "updated": role id, then operation id,
	// then "configured", "finalOp", "preconditions" and "followup-actions". Per operation, the
	// collected paths and parallel attribute lists go to the model method for changeType, and the
	// first change is spliced into the buffer. Example: operation "op" with precondition "p1" and
	// an empty followup list gives paths "op~#_~#preconditions~#_~#p1" and
	// "op~#_~#followup-actions".
	private String changeOperationBehavior(
			String[] jsonArray,
			IProcessArea processArea, 
			String errorMessageBinding,
			int changeType,
			String contentKey,
			String xmlSource) throws TeamRepositoryException {
		// With no earlier edits, the stored XML is read first.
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
					String preconditionPath = new StringBuilder().append(operationId).append("~#_~#").append("preconditions").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					processOperationBehaviorConfiguration(preconditions, preconditionPath, pathList, nameList, descriptionList, optionalList, namespaceList, xmlContentList);
					
					JSONArray followups = (JSONArray)operation.get("followup-actions"); //$NON-NLS-1$
					String followupPath = new StringBuilder().append(operationId).append("~#_~#").append("followup-actions").toString(); //$NON-NLS-1$ //$NON-NLS-2$
					processOperationBehaviorConfiguration(followups, followupPath, pathList, nameList, descriptionList, optionalList, namespaceList, xmlContentList);
					
					// With neither list sent, the bare operation path alone is updated.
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
					case PROJECT_CONFIGURATION_CHANGE:
						changes = ((WriteableProcessSpecificationModel)model).updateProjectConfigurationBehavior(roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					case TEAM_CONFIGURATION_CHANGE:
						changes = model.updateTeamConfigurationBehavior(roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					case DEVELOPMENT_LINE_CHANGE:
						changes = model.updateDevelopmentLineBehavior(contextId, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					case ITERATION_TYPE_CHANGE:
						changes = model.updateIterationTypeBehavior(contextId, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					case ITERATION_CHANGE:
						changes = model.updateIterationBehavior(contextId, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
						break;
					}
					if (changes.length > 0 && changes[0] != null) {
						changedSpec.replace(changes[0].getStartOffset(), changes[0].getEndOffset(), changes[0].getXMLSourceChange());
					}
				}
			}
		}
		return changedSpec.toString();
	}

	// Adds one entry per configuration to the parallel lists, keeping one index per entry: path
	// configurationPath~#_~#id, name, description, optional as the negation of notOptional (null
	// when absent), namespace and content, converted to XML when a converter is registered for the
	// id. A null array adds nothing; an empty array adds the bare section path with all attributes
	// null.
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
			optionals.add(notOptional == null ? null : Boolean.valueOf(!notOptional.booleanValue()));
			String namespace = (String)configuration.get("namespace");//$NON-NLS-1$
			namespaces.add(namespace == null ? null : namespace);
			String content = (String)configuration.get("content");//$NON-NLS-1$
			IXMLConverter converter = OperationBehaviorConverterRegistry.INSTANCE.getConverter(id);
			if (converter != null)
				content = converter.convertToXml(content);
			xmlContents.add(content);
		}
		if (configurations.isEmpty()) {
			paths.add(new ConfigurationPath(configurationPath));
			names.add(null);
			descriptions.add(null);
			optionals.add(null);
			namespaces.add(null);
			xmlContents.add(null);
		}
	}

	// Returns a DTO with key, label and description for each predefined team invitation variable.
	@Override
	public TeamInvitationVariableDTO[] getTeamInvitationPredefinedVariables() throws TeamRepositoryException {
		
		String[] variableKeys = TeamInvitationPredefinedVariablesUtil.getAllVariableKeys();
		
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

	// Delegates to InheritedPermissionsCalculator, passing this service as its context.
	@Override
	public InheritedPermissionsDTO getInheritedPermissions(ParmsGetInheritedPermissions parms) throws TeamRepositoryException {
		InheritedPermissionsCalculator permissionsCalculator = new InheritedPermissionsCalculator(parms, this);
		
		return permissionsCalculator.getInheritedPermissionResult();
	}

	// Resolves any service for the helpers that use this class as their context; the cast is
	// unchecked.
	@Override
	public <T> T getPeerService(Class<T> clazz) {
		return (T) getService(clazz);
	}

	// Returns the repository URL of the current request.
	public String getTeamRepositoryURL() {
		return getRequestRepositoryURL();
	}

	// This service acts as its own service context.
	@Override
	public IServiceContext getServiceContext() {
		return this;
	}
}
