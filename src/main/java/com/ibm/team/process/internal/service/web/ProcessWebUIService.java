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

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {
    private static final String fgJSONEmpty = "{}";
    private static final Log fgLog = LogFactory.getLog(ProcessWebUIService.class);

    private static final String ITERATION_TYPE_NONE = "com.ibm.team.process.internal.iteration.type.none"; //$NON-NLS-1$

    private static final int MAX_FILTER_ARGS = 250;
    private static final int MAX_RESULT_LIMIT = 250;

    public static final String ACTION_PATHS = "actionPaths"; //$NON-NLS-1$
    public static final String ADD_CONST = "add"; //$NON-NLS-1$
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
    public static final String ITEMID_NEW = "new"; //$NON-NLS-1$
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
    
    private static final IItemQuery ALL_PROJECT_AREAS_QUERY = createAllProjectAreasQuery();
    
    public static final int PROJECT_CONFIGURATION_CHANGE = 0;
    public static final int TEAM_CONFIGURATION_CHANGE = 1;
    public static final int DEVELOPMENT_LINE_CHANGE = 2;
    public static final int ITERATION_TYPE_CHANGE = 3;
    public static final int ITERATION_CHANGE = 4;
    public static final int TEAM_CONFIGURATION_CLEAR_OVERRIDE = 5;
    public static final int DEVELOPMENT_LINE_CLEAR_OVERRIDE = 6;
    public static final int ITERATION_TYPE_CLEAR_OVERRIDE = 7;
    public static final int ITERATION_CLEAR_OVERRIDE = 8;

    private static final String PROCESS_AUTHORING_READ_SHARED_SUPPORT_ID = "com.ibm.team.processauthoring.readShared"; //$NON-NLS-1$
    private static final String PROCESS_AUTHORING_WRITE_PRIVATE_SUPPORT_ID = "com.ibm.team.processauthoring.writePrivate"; //$NON-NLS-1$
    private static final String PROCESS_AUTHORING_WRITE_SHARED_SUPPORT_ID = "com.ibm.team.processauthoring.writeShared"; //$NON-NLS-1$
    private static final String[] PROCESS_AUTHORING_OPERATION_IDS = new String[] {
        PROCESS_AUTHORING_READ_SHARED_SUPPORT_ID,
        PROCESS_AUTHORING_WRITE_PRIVATE_SUPPORT_ID,
        PROCESS_AUTHORING_WRITE_SHARED_SUPPORT_ID };

    public static final String SERVICE_TYPE_LPA_USER_PROJECTS = "http://galbenia.net/xmlns/foundation/lpa/1.0/UserProjects";  //$NON-NLS-1$
    public static final String SERVICE_TYPE_LPA_PROJECT_CREATION = "http://galbenia.net/xmlns/foundation/lpa/1.0/ProjectCreationUI";  //$NON-NLS-1$
    private static final String CONTAINER_QUERY = "?container="; //$NON-NLS-1$
    private static final String LPA_NAMESPACE = "lpa"; //$NON-NLS-1$
    private static final String LPA_PROJECT_AREA_NODE = "Project"; //$NON-NLS-1$
    private static final String RDF_NAMESPACE = "rdf"; //$NON-NLS-1$
    private static final String LPA_PROJECT_AREA_URL_ATTRIBUTE = "about"; //$NON-NLS-1$
    private static final String LPA_PROJECT_AREA_NAME_NODE = "title"; //$NON-NLS-1$

    private static final int ACCESS_MEMBER_ADD_ACTION = 1;
    private static final int ACCESS_MEMBER_REMOVE_ACTION = 0;
    private static final int ACCESS_MEMBER_PROJECT_AREA_TYPE = 0;
    private static final int ACCESS_MEMBER_TEAM_AREA_TYPE = 1;
    private static final int ACCESS_MEMBER_CONTRIBUTOR_TYPE = 2;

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

    private static final int PROVIDER_CONTAINER_OK = 0;
    private static final int PROVIDER_CONTAINER_ERROR_INCOMPATIBLE_TYPE = 1;
    private static final int PROVIDER_CONTAINER_ERROR_INCOMPATIBLE_VERSION = 2;
    private static final int PROVIDER_CONTAINER_ERROR_CONNECTION_PROBLEM = 4;
    private static final String APP_ID_QM = "http://galbenia.net/application/qm"; //$NON-NLS-1$

    /**
     * Lists contributors with read access to a project area, ordered by name using the locale, one
     * page at a time. The result's count is the total number of matches, not the page size. An
     * empty or blank projectAreaItemId raises IllegalArgumentException.
     */
    public ResultSetDTO getMembersWithReadAccess(IProcessRestService.ParmsGetMembersWithReadAccess parms) throws TeamRepositoryException {
        if ((parms.projectAreaItemId != null) && (parms.projectAreaItemId.trim().length() != 0)) {
            IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaItemId), null);
            BaseReadAccessListQueryModel.ReadAccessListQueryModel projectAreaModel = BaseReadAccessListQueryModel.ReadAccessListQueryModel.ROOT;

            // query with order and pagination
            IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(projectAreaModel);
            // The select order fixes the row column indexes read below: 0 userId, 1 name, 2 email,
            // 3 archived, 4 itemId. Reorder both places together.
            query.select(projectAreaModel.internalContributors().userId());
            query.select(projectAreaModel.internalContributors().name());
            query.select(projectAreaModel.internalContributors().emailAddress());
            query.select(projectAreaModel.internalContributors().archived());
            query.select(projectAreaModel.internalContributors().itemId());
            
            // Query arguments bind in the order their placeholders are created: the project area
            // handle first, then the optional search term.
            ArrayList argsList = new ArrayList();

            argsList.add(projectAreaHandle);

            IPredicate filter = projectAreaModel.projectArea()._eq(query.newItemHandleArg());

            if ((parms.searchTerm != null) && (parms.searchTerm.trim().length() > 0)) {
                // Wildcards are mapped from glob style to SQL LIKE style, '*' to '%' and '?' to
                // '_'. For example "jo*n?" becomes "jo%n_". The match ignores case.
                argsList.add(parms.searchTerm.replace('*', '%').replace('?', '_'));
                filter = filter._and(projectAreaModel.internalContributors().name()._ignoreCaseLike(query.newStringArg()));
            }

            query.filter(filter);
            query.orderByAscUsingLocale(projectAreaModel.internalContributors().name());

            IDataQueryPage dataQueryPage = getQueryService().queryData(query, argsList.toArray(),
                    parms.pageSize);
            ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
            resultSet.setCount(dataQueryPage.getResultSize());
            
            // Only re-fetch when the total exceeds one page and a page past the first is asked
            // for; the first page is already in hand. The offset is pageNum * pageSize, so pageNum
            // 2 with pageSize 25 starts at row 50.
            if ((dataQueryPage.getResultSize() > parms.pageSize) && (parms.pageNum > 0)) {
                dataQueryPage = (IDataQueryPage) getQueryService().fetchPage(dataQueryPage.getToken(), parms.pageNum * parms.pageSize, parms.pageSize);
            }

            for (int i = 0; i < dataQueryPage.getSize(); i++) {
                IDataRow row = dataQueryPage.getRow(i);
                ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();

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

    @Override
    public PagedMembersDTO getMembersPaged(ParmsGetMembers parms) throws TeamRepositoryException {

        if ((parms.processAreaItemId == null) || (parms.processAreaItemId.trim().length() == 0)) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "projectAreaItemId")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // A page number without a page size cannot locate an offset, so it is rejected.
        if ( ( parms.pageNum != 0 ) && ( parms.pageSize == 0 ) ) {
            throw new IllegalArgumentException( Messages.getClientString( "ProcessWebUIService.IllegalPageSize2" ) ); //$NON-NLS-1$
        }
        
        // A page size of zero means "no limit" and becomes Integer.MAX_VALUE. The check above
        // rejects a nonzero pageNum in that case, so pageNum * pageSize cannot overflow here.
        parms.pageSize = parms.pageSize != 0 ? parms.pageSize : Integer.MAX_VALUE;
        
        IDataQueryPage dataQueryPage = null;
        
        // A non-empty request token resumes an earlier query's result set. The offset is computed
        // from pageNum and pageSize exactly as on a fresh query.
        if ( ( parms.requestToken != null ) && ( !parms.requestToken.equals( EMPTY_STRING ) ) ) {
            try {
                dataQueryPage = (IDataQueryPage) getQueryService().fetchPage( UUID.valueOf( parms.requestToken ), (parms.pageNum * parms.pageSize),
                    parms.pageSize );

            } catch (QueryExpiredException e) {
                // server expired token, fall through and construct a new token
                dataQueryPage = runMembersPagedQuery( parms );

            }
        } else {
            dataQueryPage = runMembersPagedQuery( parms );
        }
            
        ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
        resultSet.setCount(dataQueryPage.getResultSize());
        PagedMembersDTO result = RestFactory.eINSTANCE.createPagedMembersDTO();
        // The token goes back to the caller so later pages can reuse this server-side result set
        // instead of running the query again.
        result.setResultToken(dataQueryPage.getToken().getUuidValue());

        IRepositoryItemService itemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
        // The handle is built with IProjectArea's item type even though the id may name any
        // process area. The fetched item is used only through IProcessArea.
        IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
        IProcessArea processArea = (IProcessArea) itemService.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = getProcessServerService().getServerProcess(processArea);
        
        // The loop stops adding rows once pageSize rows are collected, even if a fetched page
        // holds more. With no page size given, it keeps walking every page until hasNext is false.
        int fetchedSoFar = 0;
        while (dataQueryPage != null) {
            for (int i = 0; i < dataQueryPage.getSize(); i++){
                if (fetchedSoFar < parms.pageSize) {
                    IDataRow row = dataQueryPage.getRow(i);
                    ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();
    
                    contribDTO.setUserId(row.getString(0));
                    contribDTO.setName(row.getString(1));
                    contribDTO.setEmailAddress(row.getString(2));
                    contribDTO.setArchived(row.getBoolean(3));
                    contribDTO.setItemId(row.getUUID(4).getUuidValue());
                    IContributorHandle contrib = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contribDTO.getItemId()), null);
                    // Roles are resolved per contributor against the fetched process area, which
                    // means one role lookup per row.
                    addRolesToContribDTO(contribDTO, contrib, serverProcess, processArea);
                    resultSet.getElements().add(contribDTO);
                    fetchedSoFar++;
                }
            }
            
            if (dataQueryPage.hasNext() && (parms.pageSize > fetchedSoFar)) {
                // Follow-up fetches use a fixed batch of 512 rows starting at the page's next
                // position. The fetchedSoFar check above discards any surplus beyond pageSize.
                dataQueryPage = (IDataQueryPage) getQueryService().fetchPage(dataQueryPage.getToken(), dataQueryPage.getNextStartPosition(), 512);
            } else {
                dataQueryPage = null;
            }
        }

        result.setMembers(resultSet);
            
        return result;
    }

    /**
     * Runs the members query for one process area by item id, with columns in the same order as
     * getMembersWithReadAccess so the row readers match.
     */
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
        
        // Same paging rule as in getMembersWithReadAccess. A fresh query returns the first page,
        // so pages after the first are fetched from the token at offset pageNum * pageSize.
        if ((dataQueryPage.getResultSize() > parms.pageSize) && (parms.pageNum > 0)) {
            dataQueryPage = (IDataQueryPage) getQueryService().fetchPage(dataQueryPage.getToken(), (parms.pageNum * parms.pageSize), parms.pageSize);
        }
        
        return dataQueryPage;
    }

    @Override
    public PermissionConfigurationDTO[] getPermissions(ParmsGetConfiguration parms)
    throws TeamRepositoryException
{
    switch (parms.processAreaContext)
    {
        case 1:
            return new ProjectAreaConfigurationReader(getProcessService().getProcessExtensions(parms.owningApplicationKey, parms.processAreaItemId), this).getPermissions(parms);
        case 2:
            // For a team area, the process extensions are looked up by the owning project area's
            // id. That requires fetching the team area first.
            ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
            ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
            return new TeamAreaConfigurationReader(getProcessService().getProcessExtensions(parms.owningApplicationKey, teamArea.getProjectArea().getItemId().getUuidValue()), this, parms.processAreaItemId).getPermissions(parms);
        default:
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionContext"), Integer.valueOf(parms.processAreaContext))); //$NON-NLS-1$
    }
}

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
            // Unlike the other dispatchers, this message is a fixed English string rather than a
            // localized one.
            throw new IllegalArgumentException("The operation behavior context contains invalid value: " + parms.processAreaContext); //$NON-NLS-1$
    }
}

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

    @Override
    public PermissionsScopesForRoleDTO[] getConfiguredPermissionsScopes(ParmsGetConfiguredPermissionsScopes parms)
        throws TeamRepositoryException {

        switch(parms.processAreaContext) {

        case 1:
            // No process extensions are passed here; this lookup works without them.
            return new ProjectAreaConfigurationReader(null, this).getConfiguredPermissionsScopes(parms);

        case 2:
            return new TeamAreaConfigurationReader(null, this, parms.processAreaItemId).getConfiguredPermissionsScopes(parms);

        default:
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionContext"), //$NON-NLS-1$
                                                        Integer.valueOf(parms.processAreaContext)));
        }
    }

    public ProcessAreaDTO[] getProcessAreasForUser(IProcessRestService.ParmsGetProcessAreasForUser parms)
            throws TeamRepositoryException {
        // At least one of userId and itemId is required. When both are given, userId takes
        // precedence.
        if (((parms.userId == null) || (parms.userId.trim().length() == 0)) && 
                ((parms.itemId == null) || (parms.itemId.trim().length() == 0))) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameterTwo"), new String[] { "userId", "itemId" }));  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }
        
        IContributorHandle contribHandle;
        if ((parms.userId != null) && (parms.userId.trim().length() > 0)) {
            // get the handle for the contributor by userId
            contribHandle = getContributorHandle(parms.userId);
        } else {
            // create the contributor handle directly from the itemId
            contribHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
        }
        
        List projectAreaDTOs = getUserProjectAreaHierarchy(contribHandle);

        // The raw list is assumed to hold only ProcessAreaDTO elements; any other element type
        // would make toArray throw ArrayStoreException.
        return (ProcessAreaDTO[]) projectAreaDTOs.toArray(new ProcessAreaDTO[projectAreaDTOs.size()]);
    }
}
