package com.ibm.team.process.internal.service.web;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IAccessGroupMember;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.util.ProcessProviderCacheMessageUtil;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.query.BaseAccessGroupQueryModel;
import com.ibm.team.process.internal.common.rest.AccessGroupDTO;
import com.ibm.team.process.internal.common.rest.AccessGroupMemberDTO;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IXMLConverter;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.CoreException;

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {

    @Override
    public ResultSetDTO getAccessGroupsPaged(IProcessWebUIService.ParmsGetAccessGroupsPaged parms) throws TeamRepositoryException {
        ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
        String owningApplicationKey = parms.owningApplicationKey;
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);

        BaseAccessGroupQueryModel.AccessGroupQueryModel model = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        // Arguments are bound by position, so each value added to args must follow the same order
        // as the newStringArg and newBooleanArg calls in the predicate. Adding or reordering a
        // filter means keeping both in step.
        List<Object> args = new ArrayList<Object>();
        
        // Filter to access group of the requested application type
        IPredicate predicate = model.owningApplicationKey()._eq(query.newStringArg());
        args.add(owningApplicationKey);

        // Optionally filter out archived states
        if (parms.hideArchived) {
            predicate = predicate._and(model.archived()._eq(query.newBooleanArg()));
            // Because this branch runs only when hideArchived is true, the value added is always
            // false, so archived groups are excluded.
            args.add(!parms.hideArchived);
        }

        // Only return archived matches if hideArchived is false
        if (parms.onlyArchived && !parms.hideArchived) {
            predicate = predicate._and(model.archived()._eq(query.newBooleanArg()));
            args.add(parms.onlyArchived);
        }
        
        if (parms.hidePrivateGroup) {
            predicate = predicate._and(model.privateGroup()._eq(query.newBooleanArg()));
            // Always binds false here, so private groups are left out.
            args.add(!parms.hidePrivateGroup);
        }        

        if (parms.nameFilter != null) {
            predicate = predicate._and(model.name()._ignoreCaseLike(query.newStringArg()));
            // Turns the client's glob wildcards into SQL LIKE wildcards, so "dev*team?" becomes
            // "dev%team_". The match ignores case.
            args.add(parms.nameFilter.replace("*", "%").replace("?", "_"));
        }
        query.filter(predicate);
        query.orderByAscUsingLocale(model.name());

        // The query runs with parms.pageSize as its page size, so page holds the first page; the
        // count set below is the total number of matches, not the number returned.
        IItemQueryPage page = getQueryService().queryItems(query, args.toArray(), parms.pageSize);
        resultSet.setCount(page.getResultSize());

        // A later page is fetched only when there is more than one page and a page after the first
        // is asked for. pageNum counts from zero, so pageNum 2 with pageSize 25 starts at offset
        // 50. Otherwise the first page from the query is returned as it is.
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
    
    /**
     * Builds the REST form of a group. Members are added only when includeMembers is true. Any
     * member the caller may not read is silently dropped, so the member list can be shorter than
     * the group's real membership.
     */
    private AccessGroupDTO accessGroupToDTO(IAccessGroup accessGroup, boolean includeMembers) throws TeamRepositoryException {
        AccessGroupDTO accessGroupDTO = RestFactory.eINSTANCE.createAccessGroupDTO();
        accessGroupDTO.setItemId(accessGroup.getItemId().getUuidValue());
        accessGroupDTO.setStateId(accessGroup.getStateId().getUuidValue());
        accessGroupDTO.setContextId(accessGroup.getGroupContextId().getUuidValue());

        accessGroupDTO.setName(accessGroup.getName());
        accessGroupDTO.setDescription(accessGroup.getDescription());
        accessGroupDTO.setArchived(accessGroup.isArchived());
        // The private flag is read from the AccessGroup class, so accessGroup must be that
        // implementation.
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
                    // An item of none of the three kinds still gets a member entry, but with no
                    // name or type set.
                    member.setContextType(accessGroupMember.getContextType().getId());
                    accessGroupDTO.getMembers().add(member);
                } catch (PermissionDeniedException pe) {
                }
            }
        }

        return accessGroupDTO;   
    }

    @Override
    public AccessGroupDTO postAccessGroup(IProcessWebUIService.ParmsPostAccessGroup parms) throws TeamRepositoryException {
        String owningApplicationKey = parms.owningApplicationKey;
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
        
        IAccessGroup accessGroup;
        if (parms.itemId == null)
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId"));

        // The literal "new" marks a create request. A name is needed only then, because an
        // existing group already has one.
        if (parms.itemId.equals("new")) {
            if (parms.name == null)
                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "name"));

            accessGroup = (IAccessGroup)IAccessGroup.ITEM_TYPE.createItem();
            IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)accessGroup.getItemHandle();
        } else {
            if (parms.stateId == null)
                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "stateId"));

            // The stateId is required so the working copy starts from the exact state the client
            // last saw, not simply the latest one.
            IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)IAccessGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), UUID.valueOf(parms.stateId));
            accessGroup = (IAccessGroup)getRepoItemService().fetchState(accessGroupHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        }

        // A null name or description leaves the current value unchanged, so an update can change
        // some fields and keep the rest.
        if (parms.name != null)
            accessGroup.setName(parms.name);
        if (parms.description != null)
            accessGroup.setDescription(parms.description);
        ((AccessGroup)accessGroup).setOwningApplicationKey(owningApplicationKey);

        if (parms.members != null && parms.members.length > 0) {
            for (String member : parms.members) {
                try {
                    // Each member is a JSON string holding itemId, type, action and, for process
                    // areas, contextType. A missing type or action fails before any change is made
                    // for that entry. Earlier entries have already been applied to the working
                    // copy.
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
                                // Project and team areas are added with a read access context
                                // type; contributors take none.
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
                                // Removal needs only the item id, so contextType is not used here.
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
        // The result includes members, so the caller sees the saved membership.
        return accessGroupToDTO(getAccessGroupService().save(accessGroup), true);
    }
    
    private IAccessGroup.ReadAccessContextType getReadAccessContextType(String contextTypeId) {
        return IAccessGroup.ReadAccessContextType.getContextType(contextTypeId);
    }

    @Override
    public String postArchiveAccessGroup(IProcessWebUIService.ParmsArchiveAccessGroup parms) throws TeamRepositoryException {
        // The handle carries no state id, so archiving acts on the group's current state.
        IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)IAccessGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
        IAccessGroup accessGroup = getAccessGroupService().archive(accessGroupHandle);
        return accessGroup.getItemId().getUuidValue();
    }

    @Override
    public String postRestoreAccessGroup(IProcessWebUIService.ParmsRestoreAccessGroup parms) throws TeamRepositoryException {
        IAccessGroupHandle accessGroupHandle = (IAccessGroupHandle)IAccessGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
        IAccessGroup accessGroup = getAccessGroupService().unArchive(accessGroupHandle);
        return accessGroup.getItemId().getUuidValue();
    }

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
            // -1 tells the client this project area has no remote process provider, so there is no
            // update status to report.
            result.setUpdateStatus(-1);
        }
        return (result);
    }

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

        // Process data key under which the project's compiled specification is stored.
        final String contentKey = "com.ibm.team.internal.process.40.compiled.xml";
        
        // With no configuration data changes, the specification passed in is returned unchanged,
        // even when it is null.
        if (projectAreaParams.jsonOsgiBasedConfigurationData != null && projectAreaParams.jsonOsgiBasedConfigurationData.length > 0) {
            
            if (specificationXML == null) {
                IContent content = (IContent) projectArea.getProcessData().get(contentKey);
                specificationXML = createStringFromContent(content);
            }
            
            
            // Changes the model reports for new data are applied before any entry, so later
            // offsets refer to the updated text.
            ProcessSpecificationModel model = createProcessSpecificationModel(specificationXML);
            ProcessModelChange change = model.generateChangesForNewData();
            if (change != null) {
                StringBuffer changedSpec = new StringBuffer(specificationXML);
                changedSpec.replace(change.getStartOffset(), change.getEndOffset(), change.getXMLSourceChange());
                specificationXML = changedSpec.toString();
            }
            
            // Entries are applied one at a time, in order. Later entries can depend on the text
            // that earlier ones produce.
            for (String changedConfigData : projectAreaParams.jsonOsgiBasedConfigurationData) {
                try {
                    JSONObject object = (JSONObject) JSONObject.parse(new StringReader(changedConfigData));
                    String id = (String) object.get("configurationDataId");
                    // Both flags are unboxed below, so every entry must carry isDeleted and
                    // isInherited.
                    Boolean isDeleted = (Boolean)object.get("isDeleted");
                    Boolean isInherited = (Boolean)object.get("isInherited");

                    // The model is parsed again for each entry, because each change's offsets
                    // refer to the current text. Offsets from an older parse would point at the
                    // wrong place once earlier edits have moved the text.
                    model = createProcessSpecificationModel(specificationXML);
                    // Only remove and don't do anything else if data isn't inherited.
                    if (isDeleted && !isInherited) {
                        //update the process specification and data
                        change = model.removeConfigurationData(id);
                    } else {
                        String content = null;
                        Object contentObject = object.get("configurationDataContent");
                        // Content can arrive as a JSON object or as a string. Either way it ends
                        // up as a string before the change is made.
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
                        // The change replaces the characters from the start offset up to the end
                        // offset. For example, start 120 and end 180 replace those 60 characters
                        // with the new XML, and the text after them shifts.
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
    
    @Override
    public String getConfigurationData(IProcessWebUIService.ParmsGetConfigData parms) throws TeamRepositoryException {

        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaUUID), null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        
        JSONArray results = new JSONArray();
        // Exactly one result is returned for each requested id, in the order requested.
        for (String configDataId : parms.configurationDataIds) {
            ConfigurationDataElement configurationData = (ConfigurationDataElement)getProcessServerService().getServerProcess(projectArea).getProjectConfigurationData(configDataId);
            String configurationDataContent = null;
            // An id the project does not have still gets an entry, with null content and isFinal
            // and isInherited both false.
            if (configurationData != null) {
                configurationDataContent = configurationData.toXML(null, null);
                // remove the <?xml line
                try {
                    // Reading the XML and writing it out again drops the declaration line, so the
                    // content can be embedded.
                    XMLMemento xmlMemento = XMLMemento.createReadRoot(new StringReader(configurationDataContent));
                    configurationDataContent = XMLUtil.asXMLString(xmlMemento);
                } catch (CoreException e) {
                    throw new TeamRepositoryException(e);
                }
                // convert the XML to the format the client expects if a converter is registered for this id
                IXMLConverter converter = ConfigurationDataConverterRegistry.INSTANCE.getConverter(configDataId);
                // The converter runs after the declaration is removed, so it only ever sees the
                // element itself.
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
    
}
