package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.service.MailServiceNotConfiguredException;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.updater.registry.ProjectAreaUpdaterRegistry;
import com.ibm.team.process.service.IProcessDefinitionCreator;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService {

    /**
     * Appends each iteration and then its children, depth first, so parents always come before
     * their descendants. If any handle at any level is not readable, the call throws, and the list
     * keeps whatever was appended before that point.
     */
    private void fetchAllIterations(IIterationHandle[] iterationHandles, List<IProcessItem> iterationStructure, IRepositoryItemService itemService) throws TeamRepositoryException {
        if (iterationHandles == null || iterationHandles.length == 0) {
            return;
        }
        IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationHandles, IRepositoryItemService.COMPLETE);
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.169")); //$NON-NLS-1$;
        }
        List<IIteration> iterations = fetchResult.getRetrievedItems();
        for (Iterator<IIteration> iterator = iterations.iterator(); iterator.hasNext();) {
            IIteration iteration = iterator.next();
            iterationStructure.add(iteration);
            fetchAllIterations(iteration.getChildren(), iterationStructure, itemService);
        }
    }

    /**
     * Fails up front when mail is off. Any recipient handle the caller may not read aborts the
     * whole send before any mail goes out.
     */
    protected void sendTeamInvitation(String subject, String text, String cc, IProcessArea processArea, IContributorHandle[] recipientHandles, boolean isAlwaysInlcudeEclipseConnection) throws TeamRepositoryException {
        IMailerService service = (IMailerService)getService(IMailerService.class);
        if (service == null || !service.isMailEnabled()) {
            throw new MailServiceNotConfiguredException(Messages.getClientString("ProcessService.87")); //$NON-NLS-1$
        }
        
        IFetchResult fetchResult = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItemsPermissionAware(recipientHandles, IRepositoryItemService.COMPLETE);
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.170")); //$NON-NLS-1$; 
        }
        List<IContributor> recipients = fetchResult.getRetrievedItems();
        MessagingException exception = null;
        List<IContributor> failedUsers = new ArrayList<IContributor>();

        
        for (Iterator<IContributor> iterator = recipients.iterator(); iterator.hasNext();) {
            IContributor recipient = iterator.next();
            String newSubject = subject;
            String newText = text;
            
            // Per-recipient variable substitution happens only when there are several recipients.
            // A single recipient gets the subject and text exactly as passed in.
            if (recipients.size() > 1) {
                newSubject = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(subject, null, null, null,recipient);
                newText = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(text, null, null, null,recipient);
            }
            
            StringBuffer content = new StringBuffer(newText); 
            content.append("\n"); //$NON-NLS-1$
            content.append(createInvitationBody(recipient, processArea, isAlwaysInlcudeEclipseConnection));
            try {
                service.sendMailToContributor(service.getDefaultSender(), recipient, newSubject, content.toString(), cc);
            } catch (MessagingException e) {
                String message = e.getMessage();
                // Only the first failure is logged with its stack trace and kept as the cause.
                // Later failures are logged only when their message differs from the first, so
                // identical errors are not repeated in the log.
                if (exception == null) {
                    getLog().error(message, e);
                    exception = e;
                } else if (message != null && !message.equals(exception.getMessage())) {
                    getLog().error(message);
                }
                failedUsers.add(recipient);
            }
        }
        
        // The exception is raised only after every recipient has been tried, so one failed address
        // does not stop mail to the others. When it is raised, failedUsers is non-empty, because a
        // user is added each time exception is set.
        if (exception != null) {
            String userList = failedUsers.get(0).getName();
            for (int i = 1; i < failedUsers.size(); i++) {
                // Names are folded pairwise through the ProcessService.221 pattern. Three failed
                // users give bind(bind(a, b), c).
                userList = NLS.bind(Messages.getClientString("ProcessService.221"), userList, failedUsers.get(i).getName());
            }
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.220"), userList), exception); //$NON-NLS-1$
        }
    }


    
    public IItemsResponse createProcessDefinitionFromProjectArea(IProjectAreaHandle projectAreaHandle, String newDefinitionName, String newProcessId, String summary) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IContentService contentService = (IContentService)getService(IContentService.class);

        IItemsResponse createResponse = ProcessDefinitionFromProjectAreaCreator.createFrom(projectAreaHandle, newDefinitionName, newProcessId, summary, itemService, contentService, this);

        return createResponse;
    }

    public IContributor[] findAdministratorsFor(IProcessAreaHandle areaHandle) throws TeamRepositoryException {
        final IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

        IProcessArea area = (IProcessArea)itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectAreaHandle = area.getProjectArea();
        IProjectArea projectArea;
        // A project area is its own project area, so it is reused here instead of being fetched
        // again.
        if (area.sameItemId(projectAreaHandle)) {
            projectArea = (IProjectArea)area;
        } else {
            projectArea = (IProjectArea)itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        }
        IContributorHandle[] adminHandles = area.getAdministrators();
        // Only team areas inherit administrators. For a project area, its own list is returned
        // even when it is empty.
        if (area instanceof ITeamArea) {
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            ITeamAreaHandle parentHandle = hierarchy.getParent((ITeamAreaHandle)area);
            // walk up the team area hierarchy until an area with administrators is found
            while (adminHandles.length == 0 && parentHandle != null) {
                area = (IProcessArea)itemService.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                adminHandles = area.getAdministrators();
                parentHandle = hierarchy.getParent((ITeamAreaHandle)area);
            }
            // The hierarchy was exhausted without finding administrators, so the project area's
            // administrators are used.
            if (adminHandles.length == 0) {
                adminHandles = projectArea.getAdministrators();
            }
        }

        final IContributorHandle[] finalAdminHandles = adminHandles;
        // Runs with admin rights so the caller can see the administrators even without read access
        // to those contributors. Handles that are still denied are dropped from the result rather
        // than raising.
        List<IContributor> admins = TeamServiceContext.runAsAdmin(new ITransactionRunnable<List<IContributor>>() {
           public List<IContributor> run() throws TeamRepositoryException {
               List<IContributor> result = new ArrayList<IContributor>();
               IFetchResult fetchResult = itemService.fetchItemsPermissionAware(finalAdminHandles, IRepositoryItemService.COMPLETE);
               List<IItem> items = fetchResult.getRetrievedItems();
               for (Iterator<IItem> iterator = items.iterator(); iterator.hasNext();) {
                    IItem item = iterator.next();
                    result.add((IContributor)item);
                }
               return result;
            }
        });
        return admins.toArray(new IContributor[admins.size()]);        

    }

    /**
     * Returns null when the project area no longer exists, has no links, or none matches. A link
     * is returned only if type, target URL and services URL are all equal. Links that cannot be
     * found are skipped.
     */
    private IProjectLink findProjectLink(IProjectAreaHandle projectAreaHandle, String linkType, String targetUrl, String targetServicesUrl) throws TeamRepositoryException {
        IProjectArea projectArea;
        try {
            projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            return null;
        }

        IProjectLinkHandle[] linkHandles = projectArea.getProjectLinks();
        if (linkHandles == null || linkHandles.length <= 0) {
            return null;
        }
        for (IProjectLinkHandle linkHandle : linkHandles) {
            try {
                IProjectLink link = (IProjectLink)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(linkHandle, IRepositoryItemService.COMPLETE);
                if (link.getLinkType().equals(linkType) && link.getTargetUrl().equals(targetUrl) && link.getTargetServicesUrl().equals(targetServicesUrl)) {
                    return link;
                }
            } catch (ItemNotFoundException e) {
            }
        }
        return null;
    }


    @Override
    public IProcessDefinition[] deployPredefinedProcessDefinitions(final String owningApplicationKey, final String[] processIds) throws ProcessDataValidationException, TeamRepositoryException {
        // The permission check happens before any creator runs, so an unauthorized caller creates
        // nothing.
        assertCanSaveProcessDefinition(null);

        final ArrayList<IProcessDefinition> definitions = new ArrayList<IProcessDefinition>();
        Collection<IProcessDefinitionCreator> creators = loadProcessDefinitionCreators(processIds);


        final IProcessDefinitionCreator.ICreationContext context = new IProcessDefinitionCreator.ICreationContext() {
            public IProcessServerService getProcessService() {
                return ProcessService.this;
            }

            public IContentService getContentService() {
                return (IContentService)getService(IContentService.class);
            }
            
        };
        final TeamRepositoryException tre[] = new TeamRepositoryException[1];
        // SafeRunner lets the remaining creators run after one fails. Definitions from successful
        // creators are still created, but when an error occurs they are not returned.
        for (final IProcessDefinitionCreator creator : creators) {
            SafeRunner.run(new ISafeRunnable() {
                public void run() throws Exception {
                    IProcessDefinition processDefinition = creator.create(owningApplicationKey, context);
                    // A creator may return null, which contributes nothing to the result.
                    if (processDefinition != null) {
                        definitions.add(processDefinition);
                    }
                }
                
                public void handleException(Throwable e) {
                    // Only the first failure is kept and rethrown. Exceptions that are not
                    // TeamRepositoryException are wrapped.
                    if (tre[0] == null) {
                        if (!(e instanceof TeamRepositoryException)) {
                            tre[0] = new TeamRepositoryException(e);
                        }
                        else {
                            tre[0] = (TeamRepositoryException)e;
                        }
                    }
                }
            });
        }
        if (tre[0] != null) {
            throw tre[0];
        }

        return definitions.toArray(new IProcessDefinition[definitions.size()]);
    }

    private Collection<IProcessDefinitionCreator> loadProcessDefinitionCreators(String[] processIds) {
        ProcessDefinitionCreatorRegistry creatorRegistry = new ProcessDefinitionCreatorRegistry("com.ibm.team.process.service", "processDefinitionCreators");  //$NON-NLS-1$ //$NON-NLS-2$

        // A null or empty id array means every registered creator.
        if (processIds == null || processIds.length <= 0) {
            return creatorRegistry.createAllCreators();
        }

        List<IProcessDefinitionCreator> creators = new ArrayList<IProcessDefinitionCreator>();
        for (int i = 0; i < processIds.length; i++) {
            // Unknown ids are skipped without error. A creator that fails to instantiate is logged
            // and skipped, so the result can be shorter than processIds.
            IConfigurationElement extension = creatorRegistry.getCreatorExtension(processIds[i]);
            if (extension != null) {
                try {
                    IProcessDefinitionCreator creator = creatorRegistry.createDefinitionCreator(extension);
                    creators.add(creator);
                }
                catch (CoreException e) {
                    ProcessServicePlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                            Messages.getClientString("ProcessService.91"), e));
                }
            }
        }
        return creators;
    }

    public void checkServerLicenseExpiration() {
        ILicenseAdminService service = (ILicenseAdminService)getService(ILicenseAdminService.class);
        IServerLicenseType serverLicenseType;
        try {
            serverLicenseType = service.getServerLicenseType();
        } catch (TeamRepositoryException e) {
            ProcessServicePlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                    Messages.getServerString("ProcessService.123"), e)); //$NON-NLS-1$
            return;
        }
        Date expirationDate = serverLicenseType.getExpirationTime();
        Date currentTime = new Date();
        if (expirationDate == null || expirationDate.before(currentTime)) {
            // done if the license has already expired (or has no expiration)
            return;
        }
        // The remaining time is rounded up to whole days. 36 hours left gives 1.5, so daysLeft is
        // 2. One minute left gives 1.
        long millisToExpiration = expirationDate.getTime() - currentTime.getTime();
        long millisPerDay = 24 * 60 * 60 * 1000; // 24 hr * 60 min * 60 sec * 1000 ms
        int daysLeft = (int)Math.ceil((double)millisToExpiration / (double)millisPerDay);

        // Warnings start only within 15 days of expiry. This method sends on every call inside
        // that window and keeps no record of earlier sends.
        final int NOTIFICATION_THRESHOLD = 15;
        if (daysLeft > NOTIFICATION_THRESHOLD) {
            // done for all license expiration times greater than the threshold
            return;
        }
        
        BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);
        BaseContributorQueryModel.ManyContributorQueryModel internalAdmins = queryModel.internalAdmins();
        // Selects the distinct email addresses of project area internal admins. An admin of
        // several areas therefore gets only one mail.
        query = (IDataQuery)query.select(internalAdmins.emailAddress()).distinct();
        // NO_REDACT is required so the query returns the real email addresses.
        query.setRedactionRule(IDataQuery.RedactionRule.NO_REDACT);
        IDataQueryResult dataQueryResult = null;
        String message;
        try {
            IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
            dataQueryResult = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS);
            if (daysLeft == 1) {
                message = NLS.bind(Messages.getServerString("ProcessService.124"), getPublicRepositoryURL()); //$NON-NLS-1$
            } else {
                message = NLS.bind(Messages.getServerString("ProcessService.125"), getPublicRepositoryURL(), Integer.valueOf(daysLeft)); //$NON-NLS-1$
            }
            // With no admin addresses nothing is mailed or logged. The license warning is then
            // silent.
            if (dataQueryResult.hasNext()) {
                String subject = Messages.getServerString("ProcessService.126"); //$NON-NLS-1$
                IMailerService mailService = (IMailerService)getService(IMailerService.class);
                if (mailService == null || !mailService.isMailEnabled()) {
                    // no mail available, so only log the warning
                    ProcessServicePlugin.getDefault().getLog().log(new Status(Status.WARNING, "com.ibm.team.process.service", message, null )); //$NON-NLS-1$
                    return;
                }
                MailSender sender = mailService.getDefaultSender();
                // A failed send is logged and the loop continues with the next address.
                while (dataQueryResult.hasNext()) {
                    String emailAddress = dataQueryResult.nextDataRow().getString(0);
                    try {
                        mailService.sendMail(sender, emailAddress, subject, message, null);
                    } catch (MessagingException e) {
                        getLog().error(e.getMessage(), e);
                    }
                }
            }
        } catch (TeamRepositoryException e) {
            ProcessServicePlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                    Messages.getServerString("ProcessService.127"), e)); //$NON-NLS-1$
        } finally {
            // The finally block closes the query result on every path, including the early return
            // when mail is disabled. A failure while closing is ignored so it cannot hide the
            // outcome above.
            if (dataQueryResult != null) {
                try {
                    dataQueryResult.close();
                } catch (TeamRepositoryException e) {
                }
            }
        }
    }

    public void validateConfigurationInfo(IOperationConfigurationInfo configurationInfo) throws TeamRepositoryException {
        OperationConfigurationInfo info = (OperationConfigurationInfo)configurationInfo;
        OperationAreaInfo primaryAreaInfo = info.getPrimaryAreaInfo();
        // With no primary area, nothing is validated and the call returns normally.
        if (primaryAreaInfo != null) {
            UUID areaItemUuid = UUID.valueOf(primaryAreaInfo.getAreaItemUuid());
            IProcessAreaHandle areaHandle;
            // The handle's item type must match the area kind, so the team-area flag decides which
            // factory is used.
            if (primaryAreaInfo.isAreaIsTeamArea()) {
                areaHandle = (IProcessAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);
            } else {
                areaHandle = (IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);
            }
            IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
            getServerProcess(processArea).validateSource(info);
        }
    }

    public String getTeamRepositoryURL() {
        String repositoryURL = getPublicRepositoryURL();

        // strip the secure and team path segments and any trailing slash
        repositoryURL = repositoryURL.replace("/jazz/secure", "/jazz"); //$NON-NLS-1$ //$NON-NLS-2$
        repositoryURL = repositoryURL.replace("/jazz/team", "/jazz"); //$NON-NLS-1$ //$NON-NLS-2$
        if (repositoryURL.endsWith("/")) { //$NON-NLS-1$
            repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
        }
        return repositoryURL;
    }

    /**
     * Returns the service registered for the given interface.
     *
     * @param clazz The service interface
     * @return An instance of the service
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getPeerService(Class<T> clazz) {
        return (T)getService(clazz);
    }
    
    public Set<String> getTemplateIDsForProjectAreaUpdate() throws TeamRepositoryException {
        return ProjectAreaUpdaterRegistry.INSTANCE.getUpdatableTemplateIds();
    }
    
    public IProjectArea[] getUpdateableProjectAreas(IProjectAreaHandle[] projectAreaHandles) throws TeamRepositoryException {
        ArrayList<IProjectArea> areas = new ArrayList<IProjectArea>();
        IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
        
        // Entries that come back null from fetchItems are skipped, so the result can be shorter
        // than the input. Input order is kept.
        for (IItem projectArea : itemService.fetchItems(projectAreaHandles, IRepositoryItemService.COMPLETE)) {
            if (projectArea != null && doIsProjectAreaUpdateable(itemService, (IProjectArea) projectArea)) {
                areas.add((IProjectArea) projectArea);
            }
        }
        
        return areas.toArray(new IProjectArea[areas.size()]);
    }
    
    public Boolean isProjectAreaUpdateable(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        
        // A null fetch result is treated as not updateable.
        if (projectArea != null) {
            return doIsProjectAreaUpdateable(itemService, projectArea);
        } else {
            return Boolean.FALSE;
        }
    }

    private Boolean doIsProjectAreaUpdateable(IRepositoryItemService itemService, IProjectArea projectArea) throws TeamRepositoryException {
        IProcessDefinitionHandle processDefinitionHandle = projectArea.getProcessDefinition();
        
        if (processDefinitionHandle == null) {
            return Boolean.FALSE;
        }
        
        IProcessDefinition processDefinition =
            (IProcessDefinition) itemService.fetchItem(processDefinitionHandle, IRepositoryItemService.COMPLETE);
        Set<String> updateIds = getTemplateIDsForProjectAreaUpdate();

        for (String id : updateIds) {
            // Matching is by substring, not equality, so any process id containing a registered
            // template id qualifies. A definition that cannot be fetched, or an empty id set,
            // yields false.
            if (processDefinition != null && processDefinition.getProcessId().contains(id)) {
                return Boolean.TRUE;
            }
        }
        
        return Boolean.FALSE;
    }




}
