package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessDescription;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.enterprise.util.ProcessProviderCacheMessageUtil;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderDTO;
import com.ibm.team.process.internal.common.rest.ProcessRoleDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("nls")
public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {

    private HashSet<String> getProjectAreasUUIDsIncludeTeamAreaMembers(boolean excludeArchived,IContributorHandle contributorHandle, String owningApplicationKey) throws TeamRepositoryException {
        IQueryService queryService = getQueryService();
        
        BaseProcessAreaQueryModel.ProcessAreaQueryModel queryModel = 
            BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
        
        ArrayList argsList = new ArrayList();
        //Project area contributors    
        IPredicate filter =
            queryModel.contributors().itemId()._eq(query.newUUIDArg());    
        argsList.add((contributorHandle.getItemId()));
        //owning application key
        if(owningApplicationKey != null){
            // The string argument is appended right after its newStringArg call, keeping argsList
            // in the same order as the query arguments. The contributor UUID stays at index 0.
            IPredicate ownedByApplication = queryModel.projectArea().owningApplicationKey()._eq(query.newStringArg());
            argsList.add(owningApplicationKey);
            filter = filter._and(ownedByApplication);
        }
        //excludeArchived
        if(excludeArchived){
            // This predicate takes no argument, so nothing is added to argsList.
            IPredicate isNotArchived = queryModel.archived()._isFalse();
            filter = filter._and(isNotArchived);
        }
        query.filter(filter);
        
        query.select(queryModel.projectArea().itemId());
        query.distinct();
             
        HashSet<String> projectAreaUUIDs = new HashSet<String>();

        
        // Results are read in pages of 512 until hasNext is false, so large memberships are fully
        // collected. A user who belongs to several process areas of the same project would match
        // it more than once. distinct() and the HashSet both keep each project area UUID only
        // once.
        IDataQueryPage page = queryService.queryData(query,argsList.toArray(),512);
          
        // When the first page is empty, the empty set is returned without fetching further pages.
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

    private void annotateMyProjectAreas( List<ProjectAreaDTO> projectAreaDTOs, String userId, String owningApplicationKey, boolean excludeArchived) throws TeamRepositoryException {
        // Returns before looking up the contributor. An empty list therefore never fails, even for
        // an unknown user id.
        if(projectAreaDTOs.size() == 0){
            return;
        }
        IContributorHandle contributorHandle = getContributorHandle(userId);
        HashSet<String> usersProjectUUIDs = getProjectAreasUUIDsIncludeTeamAreaMembers(excludeArchived,contributorHandle, owningApplicationKey);
        for(ProjectAreaDTO currentProject : projectAreaDTOs){
            // Matching is by project area UUID string. A DTO whose project is not in the user's
            // set is marked false rather than left unset.
            currentProject.setMyProjectArea(usersProjectUUIDs.contains(currentProject.getItemId()));
        }
    }
    
    /**
     * Throws instead of returning null, so callers can use the handle without a null check.
     */
    private IContributorHandle getContributorHandle(String userId) throws TeamRepositoryException, ItemNotFoundException {
        IContributorHandle contributorHandle = getContributorService().fetchContributorByUserId(userId);
        if (contributorHandle == null) {
            throw new ItemNotFoundException(NLS.bind(Messages.getClientString("ProcessWebUIService.ContribNotFound"), userId));  //$NON-NLS-1$
        }
        return contributorHandle;
    }
    
    private IProjectArea[] getProjectAreas(String nameFilter) throws TeamRepositoryException {
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model); 
            
        // The name filter is passed unchanged into a case-insensitive LIKE. Wildcards must
        // therefore already be in the form %, _.
        query.filter(model.name()._ignoreCaseLike(query.newStringArg())); 
        IItemQueryPage page = getQueryService().queryItems(query, new Object[] { nameFilter }, 512);
        // All result pages are collected, not just the first 512.
        List results = getAllItemsForPages(page);

        return (IProjectArea[]) results.toArray(new IProjectArea[results.size()]);
    }
    
    public ResultSetDTO getProjectAreasPaged(IProcessRestService.ParmsGetProjectAreasPaged parms) throws TeamRepositoryException {
        ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
        
        String owningApplicationKey = parms.owningApplicationKey;
        // ensure owningApplicationKey has a value, using a default value if needed
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
        
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        List argsList = new ArrayList();
        // This first argument must stay first because it binds to the owningApplicationKey
        // predicate created below. The name filter argument, if present, follows it.
        argsList.add(owningApplicationKey);

        IPredicate predicate = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT
                                                                                        .owningApplicationKey()
                                                                                        ._eq(query.newStringArg());
        
        predicate = predicate._and(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.archived()._isFalse());
        
        if (parms.nameFilter != null) {
            // Translates user wildcards into SQL LIKE wildcards, so "Proj*" becomes "Proj%" and
            // "A?C" becomes "A_C". The argument is added before the predicate's newStringArg so
            // that argsList order matches the order of the query arguments.
            argsList.add(parms.nameFilter.replace("*", "%").replace("?", "_"));
            predicate = predicate._and(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.name()._ignoreCaseLike(query.newStringArg()));
        }
        query.filter(predicate);
        // Results are sorted by name using locale-aware ordering, which keeps page boundaries
        // stable between the first query and later fetches.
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
            IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            resultSet.getElements().add(projectAreaToDTO(projectArea, false));
        }
        
        return resultSet;
    }
    
    public ProcessDefinitionDTO getProcessDefinitionById(IProcessRestService.ParmsGetProcessDefinitionById parms) throws TeamRepositoryException {
        // Rejects null, empty and whitespace-only ids up front, before any lookup is made.
        if (parms.definitionId == null || parms.definitionId.trim().length() == 0) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), new String[] { "definitionId" })); //$NON-NLS-1$ //$NON-NLS-2$
        }
        IProcessDefinition definition = getProcessService().findProcessDefinition(parms.definitionId, null, null);
        // A one-element list lets the list converter be reused. get(0) is then the DTO for this
        // definition.
        java.util.List definitionAsList = Arrays.asList(new IProcessDefinition[] { definition });
        return (ProcessDefinitionDTO) processDefinitionsToDTOs(definitionAsList).get(0);
    }

    public ProjectAreaDTO getProjectAreaByUUID(IProcessRestService.ParmsUUID projectAreaId) throws TeamRepositoryException {
        // UUID.valueOf parses the caller's string. Handing it a string that is not a UUID fails
        // here, before any fetch.
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId.uuid), null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        
        return projectAreaToDTO(projectArea, true);
    }

    @Override
    public ProjectAreaDTO getProjectAreaByUUIDWithLimitedMembers(IProcessWebUIService.ParmsProcessAreaWithLimits parms) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
                                                                                                             UUID.valueOf(parms.processAreaItemId), null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        
        return projectAreaToDTO(projectArea, true, parms.maxMembers);
    }
    
    private ProjectAreaDTO projectAreaToDTO(IProjectArea projectArea, boolean includeDetail) throws TeamRepositoryException {
    	return projectAreaToDTO(projectArea,includeDetail, Integer.MAX_VALUE);
    }
    private ProjectAreaDTO projectAreaToDTO(IProjectArea projectArea, boolean includeDetail, int maxMembers) throws TeamRepositoryException {
          
        ProjectAreaDTO projectAreaDTO = RestFactory.eINSTANCE.createProjectAreaDTO();

        // The time is taken when the DTO is built, not when the item was stored.
        projectAreaDTO.setAccessTime(new java.sql.Timestamp(System.currentTimeMillis()));
        
        IServerProcess serverProcess = getProcessServerService().getServerProcess(projectArea);
        
        // basic info
        projectAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
        projectAreaDTO.setStateId(projectArea.getStateId().getUuidValue());
        projectAreaDTO.setArchived(projectArea.isArchived());
        projectAreaDTO.setInitialized(projectArea.isInitialized());
        // These visibility flags are read from the internal ProjectArea class, so the item passed
        // in must be that implementation for the cast to succeed.
        projectAreaDTO.setPublicVisible(((ProjectArea) projectArea).isInternalPublic());
        projectAreaDTO.setMemberVisible(((ProjectArea) projectArea).isInternalVisibleToMembers());
        projectAreaDTO.setSpecificUserVisible(((ProjectArea) projectArea).isInternalVisibleToAccessList());
        projectAreaDTO.setName(projectArea.getName());
        projectAreaDTO.setWebUrl(PublicProcessAreaURIHelper.constructProjectAreaDashboardURI(getRequestRepositoryURL(), projectArea));
        
        // The locale is copied only when set, leaving the DTO's own default otherwise.
        if (((ProjectArea) projectArea).getLocale() != null) {
            projectAreaDTO.setLocale(((ProjectArea) projectArea).getLocale());
        }  

        projectAreaDTO.setInternalIsProcessProvider(((ProjectArea)projectArea).isProcessProvider());
        
        // content
        IDescription projectAreaDescription = projectArea.getDescription();
        if(projectAreaDescription != null){
            projectAreaDTO.setSummary(projectAreaDescription.getSummary());
            
            IContent details = projectAreaDescription.getDetails();
            if (details != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                getContentService().retrieveContent(details, stream);
                try {
                    // Content bytes are decoded as UTF-8. The platform default charset is used
                    // only if UTF-8 is reported unsupported.
                    projectAreaDTO.setDescription(stream.toString("UTF-8")); //$NON-NLS-1$
                } catch (UnsupportedEncodingException e) {
                    projectAreaDTO.setDescription(stream.toString());
                }                
            } else {
                // The DTO always gets a non-null summary and description. When there is no
                // description, or no details, the value is an empty string.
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
        // Links are fetched one item at a time, converted, and then sorted before they are
        // attached.
        projectAreaDTO.getProjectLinks().addAll(sortProjectLinkDTOs(linkDTOS));
        
        // Everything from here through the early return at the end of this block runs only for
        // detailed requests. That includes content path, process, provider, members, admins and
        // timeline.
        if (includeDetail) {
            
            // license info
            String licenseInfo = getProcessAuthoringLicenses();
            projectAreaDTO.setLicenseInformation(licenseInfo);
            
        // An empty content path is treated the same as none and is not copied.
        if (projectArea.getProcessContentPath() != null && projectArea.getProcessContentPath().length() > 0) {
            projectAreaDTO.setContentPath(projectArea.getProcessContentPath());
        }
        
        // process of the project area
        ProcessDescription processDescription = ((ProjectArea) projectArea).getInternalProcessDescription();
        if (processDescription != null) {
            
            ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
            processDefDTO.setName(processDescription.getName());
            // The name and summary come from the description, but the item id is set only when a
            // process definition exists.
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
            addProcessRoles(processDefDTO.getRoles(), roles, true);
            
            projectAreaDTO.setProcessDTO(processDefDTO);
        }

        // process provider
        IProjectAreaHandle localProviderHandle = ((ProjectArea) projectArea).getProcessProvider();
        IProcessProviderCacheItemHandle remoteProviderHandle = ((ProjectArea)projectArea).getRemoteProcessProvider();

        if (localProviderHandle != null || remoteProviderHandle != null) {
            // When both a local and a remote provider are set, the local one is used. Only the
            // remote branch casts the fetched item to ProcessProviderCacheItem, so the two
            // branches must stay keyed on which handle was chosen.
            IItemHandle providerHandle = localProviderHandle != null ? localProviderHandle : remoteProviderHandle;
            
            IProcessProvider processProvider = (IProcessProvider) getRepoItemService().fetchItem(providerHandle, IRepositoryItemService.COMPLETE);

            ProcessProviderDTO providerDTO = RestFactory.eINSTANCE.createProcessProviderDTO();
            providerDTO.setName(processProvider.getName());

            // local provider
            if (localProviderHandle != null) {
                providerDTO.setItemId(processProvider.getItemId().getUuidValue());
                providerDTO.setSummary(((IProcessArea)processProvider).getProcessSummary());
            // remote provider
            } else {
                String providerUrl = ((ProjectArea)projectArea).getRemoteProcessProviderUrl();
                providerDTO.setUrl(providerUrl);
                
                String serverTitle = getProcessService().getTitleForRemoteServer(providerUrl);
                providerDTO.setServerTitle(serverTitle);
                
                // status
                RemoteEnterpriseProcessStatusDTO status = RestFactory.eINSTANCE.createRemoteEnterpriseProcessStatusDTO();
                // Status and message describe the cached copy of the remote provider. They are set
                // only for remote providers.
                status.setUpdateStatus(((ProcessProviderCacheItem)processProvider).getStatusCode());
                String message = ProcessProviderCacheMessageUtil.getMessage(((ProcessProviderCacheItem)processProvider));
                status.setErrorMessage(message);
                
                projectAreaDTO.setRemoteEnterpriseProcessStatus(status);
            }

            // The defined roles go in first with defined=true. The roles from the server process
            // then add only ids not already present, marked false.
            IRole[] definedRoles = getDefinedRoles(projectArea);
            addProcessRoles(providerDTO.getRoles(), definedRoles, true);
            // get roles
            IRole[] roles = serverProcess.getRoles(projectArea);
            addProcessRoles(providerDTO.getRoles(), roles, false);
            
            
            projectAreaDTO.setProcessProviderDTO(providerDTO);
        }

        // members
        IContributorHandle[] members = projectArea.getMembers();
        // Only handles are read here, so no member item is fetched to fill memberIds.
        for(IContributorHandle curHandle: members){
            projectAreaDTO.getMemberIds().add(curHandle.getItemId().getUuidValue());
        }
        // A value of zero or below skips the paged member fetch entirely. The two-argument
        // overload passes Integer.MAX_VALUE, so detail requests without a limit ask for a page of
        // that size. The memberIds list above is always complete, whatever the limit.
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
        // Admins are fully fetched and sorted. Members, by contrast, are limited by maxMembers
        // above.
        projectAreaDTO.getAdmins().addAll(sortContribDTOs(adminDTOs));
        
        // project timeline
        IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
        if (projectTimeline!=null) {
            DevelopmentLineDTO projectTimelineDTO = createDevelopmentLineDTO(projectTimeline);
            projectAreaDTO.setTimeline(projectTimelineDTO);
        }
       
        return projectAreaDTO;    
    }
    
    // Reached only when includeDetail is false. The caller then gets just the basic fields, the
    // description and the sorted project links. It gets no process, provider, members, admins or
    // timeline.
    return projectAreaDTO;
    
    }

    /**
     * Roles are de-duplicated by id, so the first list added for an id wins and later calls cannot
     * flip its defined flag. The "default" role is always forced to not defined and put at the
     * head of the list. If "default" arrives after other roles, it still ends up first.
     */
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

    private boolean containsRole(List roles, IRole role) {
        for (Iterator iter = roles.iterator(); iter.hasNext();) {
            ProcessRoleDTO existingRole = (ProcessRoleDTO) iter.next();
            if (role.getId().equals(existingRole.getId())) {
                return true;
            }
        }
        return false;
    }
    
    private Locale stringToLocale(String localeString, String splitter) {
        String language=null;
        String country=null;
        String variant=null;
        // The limit of 3 keeps anything after the second separator inside the variant. For
        // example, "en_US_POSIX_X" gives "en", "US" and "POSIX_X", while "en" alone gives "en", ""
        // and "". The splitter is a regular expression, so characters like "." or "|" must be
        // escaped.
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

}
