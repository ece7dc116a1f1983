package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaNotificationRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.updater.ProjectAreaUpdateServiceContext;
import com.ibm.team.process.internal.service.updater.registry.IProjectAreaUpdaterDescriptor;
import com.ibm.team.process.internal.service.updater.registry.ProjectAreaUpdaterRegistry;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.updater.AbstractProjectAreaUpdater;
import com.ibm.team.process.service.updater.IProjectAreaUpdateServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.oauth.OAuthException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService
{

    public com.ibm.team.process.common.IProjectArea[] updateProjectAreas(
            IProjectAreaHandle[] projectAreas) throws TeamRepositoryException
    {
        IRepositoryItemService itemService = (IRepositoryItemService) getPeerService(IRepositoryItemService.class);
        IProjectArea[] areasToUpdate = getProjectAreas(projectAreas, itemService);

        List<IProjectAreaUpdaterDescriptor> descriptors = ProjectAreaUpdaterRegistry.INSTANCE.getDescriptors();
        sortDescriptors(descriptors); // Ensure the descriptors are sorted in Descending order according to ID
        // Areas that match no descriptor's template ID are not updated. They are also left out of
        // the returned array.
        Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> updaterToProjectAreasMap = sortProjectAreasByUpdateDescriptor(
                areasToUpdate, descriptors);

        // The map is a HashMap, so updaters run in no defined order. The descending sort only
        // governs which updater claims each area, not the order in which updaters run.
        Iterator<IProjectAreaUpdaterDescriptor> iter = updaterToProjectAreasMap.keySet().iterator();

        ArrayList<IProjectArea> updatedAreas = new ArrayList<IProjectArea>();

        while (iter.hasNext())
        {
            IProjectAreaUpdaterDescriptor updaterDescriptor = iter.next();
            AbstractProjectAreaUpdater updater = null;
            try
            {
                updater = updaterDescriptor.getUpdater();
            }
            catch (CoreException e)
            {
                getLog().error(Messages.getServerString((Messages.getServerString("ProcessService.CORE_EXCEPTION_ERROR"))), e); //$NON-NLS-1$
            }

            // A descriptor whose updater fails to load is logged and skipped. Its areas are
            // neither updated nor returned, but the remaining updaters still run.
            if (updater != null)
            {
                List<IProjectArea> projectAreasToUpdate = updaterToProjectAreasMap.get(updaterDescriptor);
                if (projectAreasToUpdate != null && projectAreasToUpdate.size() > 0)
                {
                    // A fresh context, including a full fetch of the authenticated contributor, is
                    // built for each updater that has areas to update.
                    IProjectAreaUpdateServiceContext serviceContext = getProjectAreaUpdateServiceContext();
                    updater.setServiceContext(serviceContext);
                    updater.update(projectAreasToUpdate, new NullProgressMonitor());
                }
                updatedAreas.addAll(projectAreasToUpdate);
            }
        }
        // The updated areas are fetched again so that the caller gets the state the updaters
        // wrote, not the copies fetched before the update. Areas whose updater could not be loaded
        // are not in the result.
        return getProjectAreas(updatedAreas.toArray(new IProjectArea[updatedAreas.size()]), itemService);
    }

    private IProjectArea[] getProjectAreas(IProjectAreaHandle[] projectAreas, IRepositoryItemService itemService) throws TeamRepositoryException
    {
        ArrayList<IProjectArea> areas = new ArrayList<IProjectArea>();
        IItem[] items = itemService.fetchItems(projectAreas, IRepositoryItemService.COMPLETE);
        for (IItem item : items)
        {
            // Handles that could not be fetched, or that are not project areas, are dropped. The
            // result can therefore be shorter than the input.
            if (item != null & item instanceof IProjectArea)
            {
                areas.add((IProjectArea) item);
            }
        }
        return areas.toArray(new IProjectArea[areas.size()]);
    }

    /**
     * Create and return a fully-populated IProjectAreaUpdateServiceContext which contains instances of the following
     * services, in this order:
     * 
     * (1) IRepositoryItemService (2) IServiceContext (3) ILicenseService (4) IContentService (5) IContributor (6)
     * IQueryService
     * 
     * @return
     * @throws TeamRepositoryException
     */
    private IProjectAreaUpdateServiceContext getProjectAreaUpdateServiceContext() throws TeamRepositoryException
    {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContentService contentService = (IContentService) getService(IContentService.class);

        IContributor contributor = (IContributor) itemService
                .fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);

        ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IProjectAreaUpdateServiceContext serviceContext = new ProjectAreaUpdateServiceContext(
                itemService, this, licenseService, contentService, contributor, queryService);
        return serviceContext;
    }

    /**
     * Return a map which associates each ProjectAreaUpdateDescriptor with a list of IProjectAreas, for the
     * supplied set of IProjectAreas to update. The list of descriptors is expected to be pre-sorted in Descending order
     * based on ID; each project area is assigned to the first descriptor whose template ID it matches.
     * 
     * @param areasToUpdate
     * @param descriptors
     * @return
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("rawtypes")
    protected Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> sortProjectAreasByUpdateDescriptor(
            IProjectArea[] areasToUpdate, List<IProjectAreaUpdaterDescriptor> descriptors)
            throws TeamRepositoryException
    {
        List<IProjectArea> areasToUpdateList = new ArrayList<IProjectArea>(Arrays.asList(areasToUpdate));
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        String[] templateProperties = { "processId" }; //$NON-NLS-1$
        Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> updaterToProjectAreasMap = new HashMap<IProjectAreaUpdaterDescriptor, List<IProjectArea>>();
        // get the template ID's from the list of ProjectAreaUpdaters
        for (Iterator iter = descriptors.iterator(); iter.hasNext();)
        {
            IProjectAreaUpdaterDescriptor projectAreaUpdaterDescriptor = (IProjectAreaUpdaterDescriptor) iter.next();
            List<IProjectArea> projectAreasForDescriptor = new ArrayList<IProjectArea>();
            // Here we get the list of project areas froms areasToUpdateList which
            // correspond to this descriptor's templateId
            String updaterTemplateId = projectAreaUpdaterDescriptor.getTemplateId();
            for (Iterator iter2 = areasToUpdateList.iterator(); iter2.hasNext();)
            {
                IProjectArea projectArea = (IProjectArea) iter2.next();
                IProcessDefinitionHandle definitionHandle = projectArea.getProcessDefinition();
                // An area with no process definition of its own never matches any updater.
                if (definitionHandle != null)
                {
                    // Only the processId property is fetched, so the definition returned here is
                    // partial. Read nothing else from it.
                    IProcessDefinition definition = (IProcessDefinition) itemService.fetchItem(definitionHandle, templateProperties);
                    String processId = definition.getProcessId();
                    // Matching is by substring, so a process ID can match several template IDs.
                    // The descending sort means the longest of two IDs sharing a prefix is tried
                    // first. For example, "scrum.2" sorts before "scrum", so an area whose process
                    // ID contains "scrum.2" is claimed by that updater and never reaches the
                    // "scrum" one.
                    if (processId.contains(updaterTemplateId))
                    {
                        projectAreasForDescriptor.add(projectArea);
                    }
                }
            }
            // Every descriptor gets an entry, even when its list is empty. Callers must handle
            // descriptors that have no areas.
            updaterToProjectAreasMap.put(projectAreaUpdaterDescriptor, projectAreasForDescriptor);
            // Update areasToUpdateList before moving onto the next updater
            for (Iterator iterator = projectAreasForDescriptor.iterator(); iterator.hasNext();)
            {
                IProjectArea projectArea2 = (IProjectArea) iterator.next();
                // Each matched area is removed before the next descriptor is tried, so an area is
                // assigned to at most one updater. Later, less specific descriptors only see what
                // earlier ones left.
                areasToUpdateList.remove(projectArea2);
            }
        }
        return updaterToProjectAreasMap;
    }

    protected void sortDescriptors(List<IProjectAreaUpdaterDescriptor> descriptors)
    {
        // Sorts the given list in place. The caller relies on this to change the order seen by
        // sortProjectAreasByUpdateDescriptor.
        Collections.sort(descriptors, new Comparator<IProjectAreaUpdaterDescriptor>()
        {
            @Override
            public int compare(IProjectAreaUpdaterDescriptor o1, IProjectAreaUpdaterDescriptor o2)
            {
                String templateId1 = o1.getTemplateId();
                String templateId2 = o2.getTemplateId();

                // Template IDs must be non-null here. With String.compareTo, a string that is a
                // prefix of another sorts first, so inverting the result puts the longer ID first.
                int ascendingCompareResult = templateId1.compareTo(templateId2);

                // invert the result to sort in descending order
                if (ascendingCompareResult < 0)
                {
                    return 1;
                }
                else if (ascendingCompareResult > 0)
                {
                    return -1;
                }
                return 0;
            }
        });
    }

    public IProjectArea[] findProjectAreasUsingProcessProvider(IProjectAreaHandle processProviderHandle) throws TeamRepositoryException
    {
        // create a query to search for project areas that use the supplied process provider
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // The provider's item ID is bound as a UUID argument when the query runs. There is no
        // archived filter, so archived areas that use the provider are returned too.
        itemQuery.filter(model.projectArea().internalProcessProvider().itemId()._eq(itemQuery.newUUIDArg()));

        IQueryService queryService = (IQueryService) getPeerService(IQueryService.class);
        // Results arrive in pages of 100. The first page comes from queryItems, and each later
        // page is fetched with the page token and the next start position until hasNext is false.
        IItemQueryPage queryPage = queryService.queryItems(itemQuery,
                new Object[] { processProviderHandle.getItemId() }, 100);

        ArrayList projectAreas = new ArrayList();
        if (queryPage.getResultSize() > 0)
        {
            IRepositoryItemService service = (IRepositoryItemService) this
                    .getPeerService(IRepositoryItemService.class);
            List handles = queryPage.getItemHandles();
            IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,
                    (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);

            while (areaIterator.hasNext())
            {
                projectAreas.add(areaIterator.next());
            }

            while (queryPage.hasNext())
            {
                queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage
                        .getToken(), queryPage.getNextStartPosition(), 100);
                handles = queryPage.getItemHandles();
                areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
                        .toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);

                while (areaIterator.hasNext())
                {
                    projectAreas.add(areaIterator.next());
                }
            }
        }

        return (IProjectArea[]) projectAreas.toArray(new IProjectArea[projectAreas.size()]);
    }

    @Override
    public IProjectArea[] getAllProcessProviders() throws TeamRepositoryException
    {
        // create a query to search for project areas that are process providers
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Only non-archived project areas marked as process providers are returned.
        itemQuery.filter(model.projectArea().archived()._eq(Boolean.FALSE)._and(model.projectArea().internalIsProcessProvider()._eq(Boolean.TRUE)));

        IQueryService queryService = (IQueryService) getPeerService(IQueryService.class);
        IItemQueryPage queryPage = queryService.queryItems(itemQuery,
                IQueryService.EMPTY_PARAMETERS, 100);

        ArrayList projectAreas = new ArrayList();
        if (queryPage.getResultSize() > 0)
        {
            IRepositoryItemService service = (IRepositoryItemService) this
                    .getPeerService(IRepositoryItemService.class);
            List handles = queryPage.getItemHandles();
            IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,
                    (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);

            while (areaIterator.hasNext())
            {
                projectAreas.add(areaIterator.next());
            }

            while (queryPage.hasNext())
            {
                queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage
                        .getToken(), queryPage.getNextStartPosition(), 100);
                handles = queryPage.getItemHandles();
                areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
                        .toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);

                while (areaIterator.hasNext())
                {
                    projectAreas.add(areaIterator.next());
                }
            }
        }

        return (IProjectArea[]) projectAreas.toArray(new IProjectArea[projectAreas.size()]);
    }

    @Override
    public String getURIForProcessArea(IProcessAreaHandle processArea) throws TeamRepositoryException
    {
        if (processArea == null)
        {
            throw new IllegalArgumentException("processArea must not be null"); //$NON-NLS-1$
        }

        if (processArea instanceof IProjectAreaHandle)
        {
            // degenerate case
            return PublicProcessAreaURIHelper.makeProjectAreasURI((IProjectAreaHandle) processArea, this);
        }

        IRepositoryItemService repoItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ITeamArea teamArea = (ITeamArea) repoItemService.fetchItem(processArea, IRepositoryItemService.COMPLETE);
        return PublicProcessAreaURIHelper.makeTeamAreasURI(teamArea.getProjectArea(), teamArea, this);
    }

    private void notifyFrontingAppEventService(IProjectArea savedProjectArea) throws TeamRepositoryException
    {
        String owningApplicationKey = savedProjectArea.getOwningApplicationKey();
        IApplicationContextService appContextService = (IApplicationContextService) getService(IApplicationContextService.class);
        // Notification happens only when the area is owned by a registered application. A null
        // owning key means nothing is sent.
        if (null != owningApplicationKey && appContextService.isRegisteredApplication(owningApplicationKey))
        {
            List<IFriend> friends = null;
            FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
            if (null != friendsConfig)
            {
                friends = friendsConfig.getFriends(true);
            }

            if (null != friends && friends.size() > 0)
            {
                for (int ii = 0; ii < friends.size(); ++ii)
                {
                    IFriend friend = friends.get(ii);
                    if (true == friend.isInternal())
                    {
                        // Only internal friends whose ID equals the owning application key are
                        // notified.
                        if (owningApplicationKey.equals(friend.getId()))
                        {
                            try
                            {
                                IContributor contributor = (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                                        .fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);

                                RootServicesUtil friendRootServicesUtil = RootServicesUtil.instance(friend.getRootServicesLocation().toString());

                                String projectAreaInitServiceURL = friendRootServicesUtil.getService("http://galbenia.net/xmlns/prod/jazz/process/1.0/", "projectAreaInitService");
                                ProjectAreaNotificationRepresentation projectAreaNotificationRep = getProjectAreaNotificationRep(savedProjectArea);
                                if (null != projectAreaInitServiceURL && null != projectAreaNotificationRep)
                                {

                                    IOAuthImplicitKeyService oauthKeyService = (IOAuthImplicitKeyService) getService(IOAuthImplicitKeyService.class);

                                    // The OAuth key, secret and access token are obtained for the
                                    // authenticated user, so the post is made on that user's
                                    // behalf.
                                    IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = oauthKeyService.getKeyAndSecret("com.ibm.team.process", contributor.getUserId()); //$NON-NLS-1$

                                    OAuthConsumerProperties consumerProperties = new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
                                    String token = oauthKeyService.getAccessToken(keyAndSecret.key, contributor.getUserId());
                                    OAuthAccessToken accessToken = new OAuthAccessToken(token, keyAndSecret.secret);

                                    OAuthEnabledHttpClient httpClient = new OAuthEnabledHttpClient(consumerProperties, accessToken);

                                    HttpPost posteMethod = new HttpPost(projectAreaInitServiceURL);
                                    URI baseTargetURI = posteMethod.getURI();

                                    StringEntity bodyContent = new StringEntity(projectAreaNotificationRep.toXmlString(), "UTF-8");
                                    posteMethod.setEntity(bodyContent);
                                    posteMethod.addHeader("Content-Type", "application/rdf+xml");

                                    // URI.getPort returns -1 when the URL has no explicit port.
                                    // HttpHost then uses the scheme's default port.
                                    HttpHost target = new HttpHost(baseTargetURI.getHost(), baseTargetURI.getPort(), baseTargetURI.getScheme());

                                    HttpResponse response = null;
                                    try
                                    {
                                        response = httpClient.send(target, posteMethod, true);
                                    }
                                    finally
                                    {
                                        // The response is finalized even when send throws. In that
                                        // case it is still null.
                                        httpClient.finalizeResponse(response);
                                    }

                                }
                                else
                                {
                                    // If the friend's root services do not offer the init service,
                                    // the method returns at once. Any further matching friends are
                                    // not tried.
                                    return;
                                }
                            }

                            catch (OAuthException e)
                            {
                                // Every checked failure while notifying is wrapped the same way
                                // and carries the project area's UUID in the message.
                                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()), e); //$NON-NLS-1$
                            }

                            catch (TeamRepositoryException e)
                            {
                                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()), e); //$NON-NLS-1$
                            }

                            catch (JfsHttpException e)
                            {
                                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()), e); //$NON-NLS-1$
                            }

                            catch (HttpException e)
                            {
                                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()), e); //$NON-NLS-1$
                            }

                            catch (IOException e)
                            {
                                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()), e); //$NON-NLS-1$
                            }
                            catch (URISyntaxException e)
                            {
                                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()), e); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
        }
    }

    private ProjectAreaNotificationRepresentation getProjectAreaNotificationRep(IProjectArea projectArea) throws TeamRepositoryException
    {
        // The representation is created before the null check. A null area still yields null.
        ProjectAreaNotificationRepresentation projectAreaNotificationRep = new ProjectAreaNotificationRepresentation();

        if (null == projectArea)
        {
            return null;
        }

        if (null != projectArea.getProcessDefinition())
        {
            // When the area has its own process definition, the template ID is that definition's
            // UUID. Otherwise the area takes its process from a provider, which is described
            // instead.
            projectAreaNotificationRep.processTemplateID = projectArea.getProcessDefinition().getItemId().getUuidValue();
        }
        else
        {

            // The cast requires the area to be the ProjectArea implementation class.
            // getProcessProvider is only reached through it.
            IProjectAreaHandle providerHandle = ((ProjectArea) projectArea).getProcessProvider();
            IRepositoryItemService repoItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IProjectArea processProvider = (IProjectArea) repoItemService.fetchItem(providerHandle,
                    IRepositoryItemService.COMPLETE).getWorkingCopy();

            projectAreaNotificationRep.processProvider = getProcessProviderRep(processProvider);
        }

        projectAreaNotificationRep.url = getURIForProcessArea((IProcessAreaHandle) projectArea.getItemHandle());

        return projectAreaNotificationRep;
    }

    private ProjectAreaNotificationRepresentation.ProcessProvider getProcessProviderRep(IProjectArea projectArea) throws TeamRepositoryException
    {
        ProjectAreaNotificationRepresentation.ProcessProvider processProvider = new ProjectAreaNotificationRepresentation.ProcessProvider();

        if (null == projectArea)
        {
            return null;
        }

        if (null != projectArea.getProcessDefinition())
        {
            // Here the template ID is the provider area's own UUID, not the UUID of its
            // definition. It is set only when the provider has a definition.
            processProvider.processTemplateID = projectArea.getItemId().getUuidValue();
        }

        processProvider.url = getURIForProcessArea((IProcessAreaHandle) projectArea.getItemHandle());

        return processProvider;
    }

    /**
     * Generate email subject and body for a process area, without invitees.
     */
    public String generateEmailSubjectAndBody(String processAreaId, String repositoryUrl) throws TeamRepositoryException
    {
        // Null is passed for the invitees.
        return generateEmailSubjectAndBodyWithInvitees(processAreaId, repositoryUrl, null);
    }

}
