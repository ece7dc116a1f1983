package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.ITeamInvitationGenerator;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Server-side process service covering team invitations, read access contexts, unarchiving, member
 * lookup and the shared cache of recently changed project areas.
 */
@SuppressWarnings("unchecked")
public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService { 

	/**
	 * Shared across servers through the distributed operation service. Each entry is
	 * "projectUUID|stateUUID|millis", for example "A|S|1000", and each project appears at most
	 * once.
	 */
	private IDistributedOperationService.IDistributedValue<java.util.ArrayList<String>> fGlobalCacheForRecentlyChangedProjects;
	
	/**
	 * Returns JSON with emailSubject, emailBody, copySelf and includeEclipseConnection.
	 * invalidEmailSubject or invalidEmailBody are added when a default text was substituted.
	 */
	@Override
	public String generateEmailSubjectAndBodyWithInvitees(String processAreaId, String repositoryUrl, String[] invitees) throws TeamRepositoryException {
		IProjectArea projectArea = null;
		IProcessArea processArea = null;
		boolean copySelf = true;
		String replacedEmailSubject = null;
		String replacedEmailBody = null;
		ConfigurationDataElement configurationData = null;
		
		try {
			// The id is first tried as a project area. A ClassCastException or
			// ItemNotFoundException means it belongs to a team area, whose owning project is then
			// fetched, so projectArea is always set on the normal path.
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
			processArea = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
			projectArea = (IProjectArea) processArea;
		} catch (ClassCastException e) {
			// Probably not a projectArea but a team area so try that.
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
			processArea = (ITeamArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			projectArea = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
			processArea = (ITeamArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			projectArea = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		}
		
		// Team invitation data from the project's configuration wins. Only when it is absent is an
		// extension generator, or the built-in text, used.
		configurationData = (ConfigurationDataElement) getServerProcess(projectArea).getProjectConfigurationData("com.ibm.team.process.service.configurationData.teamInvitation");
		
		if (configurationData != null) {
			IContributor singleUser = null;
			// Per-user variables are filled only for exactly one invitee. Otherwise singleUser
			// stays null.
			if(invitees != null && invitees.length == 1) {
				IContributorHandle contributorHandler = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(invitees[0]), null);
				singleUser = (IContributor) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(contributorHandler, IRepositoryItemService.COMPLETE);
			}

			String emailSubject = null;
			String emailBody = null;
			List children = configurationData.getChildElements();
			JSONObject jsonOject = new JSONObject();
			for (Object child : children) {
				ProcessConfigurationElement element = (ProcessConfigurationElement) child;
				if (element.getName().equals("emailSubject")) {
					emailSubject = element.getAttribute("value");
					replacedEmailSubject = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(emailSubject, repositoryUrl, projectArea, processArea, singleUser);
				}else if (element.getName().equals("emailBody")) {
					emailBody = element.getAttribute("value");
					replacedEmailBody = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(emailBody, repositoryUrl, projectArea, processArea, singleUser);
				}else if (element.getName().equals("copySelf")) {
					// Any value other than "true" (ignoring case) turns copySelf off.
					copySelf = Boolean.parseBoolean(element.getAttribute("value"));
				}
			}
			// A blank result, whether missing or only whitespace, is replaced by the default
			// subject and flagged with invalidEmailSubject so the client can tell.
			if(replacedEmailSubject != null && replacedEmailSubject.trim().length() > 0){
				jsonOject.put("emailSubject", replacedEmailSubject);
			}else{
				jsonOject.put("emailSubject", Messages.getClientString("ProcessService.216"));
				jsonOject.put("invalidEmailSubject", true);
			}
			
			if(replacedEmailBody != null && replacedEmailBody.trim().length() > 0){
				jsonOject.put("emailBody", replacedEmailBody);
			}else{
				jsonOject.put("emailBody", Messages.getClientString("ProcessService.217"));
				jsonOject.put("invalidEmailBody", true);
			}
			
			jsonOject.put("copySelf", copySelf);
			jsonOject.put("includeEclipseConnection", isEclipseClientConnectionEnabled());
			return jsonOject.toString();
		}
		
		// Try processing external extension points
		return getTeamInvitationFromGenerator(processArea, true);
	}
	

	/**
	 * An extension generator takes precedence over the built-in text. copySelf is always true on
	 * this path.
	 */
	@Override
	public String getTeamInvitationFromGenerator(IProcessArea processArea, boolean isReplaceVariables) throws TeamRepositoryException{
		
		// Try processing external extension points
		ITeamInvitationGenerator generator = loadTeamInvitationGenerator();
		if (generator != null) {
			String emailBody = generator.generateEmailBody(processArea, getTeamRepositoryURL());
			String emailSubject = generator.generateEmailSubject(processArea, getTeamRepositoryURL());
			JSONObject object = new JSONObject();
			if(emailSubject != null && emailSubject.trim().length() > 0){
				object.put("emailSubject", emailSubject);
			}else{
				object.put("emailSubject", Messages.getClientString("ProcessService.216"));
				object.put("invalidEmailSubject", true);
			}
			if(emailBody != null && emailBody.trim().length() > 0){
				object.put("emailBody", emailBody);
			}else{
				object.put("emailBody", Messages.getClientString("ProcessService.217"));
				object.put("invalidEmailBody", true);
			}
			object.put("copySelf", true);
			object.put("includeEclipseConnection", isEclipseClientConnectionEnabled());
			return object.toString();
		}
		IProjectArea projectArea = null;
		// The given process area may itself be the project area
		if(processArea instanceof IProjectArea){
			projectArea = (IProjectArea) processArea;
		}else{
			projectArea = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		}
		JSONObject object = new JSONObject();
		
        // With isReplaceVariables false, the text keeps variable placeholders instead of the team
        // name and dashboard URL.
        String teamAreaNameSubstitution = isReplaceVariables ? processArea.getName() : TeamInvitationPredefinedVariablesUtil.getVariableSubstitutedString("teamAreaName");
        String projectAreaDashboardUrlSubstitution = isReplaceVariables ? PublicProcessAreaURIHelper.constructProjectAreaDashboardURI(getTeamRepositoryURL(), projectArea) : TeamInvitationPredefinedVariablesUtil.getVariableSubstitutedString("projectAreaDashboardUrl");

		object.put("emailSubject", NLS.bind(Messages.getClientString("ProcessService.230"), teamAreaNameSubstitution));
		object.put("emailBody", NLS.bind(Messages.getClientString("ProcessService.231"), teamAreaNameSubstitution, projectAreaDashboardUrlSubstitution));
		object.put("copySelf", true);
		object.put("includeEclipseConnection", isEclipseClientConnectionEnabled());
		return object.toString();
	}

	/**
	 * Returns null when no extension is registered, or when the single one is not named
	 * "generator" or cannot be created.
	 */
	private ITeamInvitationGenerator loadTeamInvitationGenerator() throws TeamRepositoryException {
		ITeamInvitationGenerator generator = null;
		IConfigurationElement[] elements = Platform.getExtensionRegistry()
		.getExtensionPoint("com.ibm.team.process.service", "teamInvitationGenerator")
			.getConfigurationElements();
		if (elements != null && elements.length > 0) {
			// More than one registered generator is treated as an error rather than choosing one.
			if (elements.length > 1) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.218"), Integer.valueOf(elements.length)));
			}
			
			for (int i = 0; i < elements.length; i++) {
				IConfigurationElement element = elements[i];
				if ("generator".equals(element.getName())) {
					try {
						generator = (ITeamInvitationGenerator) element
							.createExecutableExtension("class");
					} catch (CoreException e) {
						ProcessServicePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "com.ibm.team.process.service", 
									Messages.getClientString("ProcessService.218"), e));
						
					}
				}
			}
			return generator;
		}
		return null;
	}
	
	@Override
	public Boolean isOslcCoreEnabled()
	{
		// Enabled unless the system property is set. Any value other than "true" (ignoring case)
		// disables it.
		String flag = System.getProperty("com.ibm.team.process.oslc.core.enabled");
		if(flag != null){
		    return Boolean.valueOf(flag);
		}
		return Boolean.TRUE; //Return true by default
	}
	
	/**
	 * @return true if MailerService mailer is configured properly
	 */
	public boolean isMailerServiceEnabled() {
		IMailerService mailerService = (IMailerService) getService(IMailerService.class);
		if((mailerService != null) && mailerService.isMailEnabled()){
			return true;
		}
		
		return false;
	}
	
	public ITeamArea enableTeamAreaReadAccessContext(ITeamAreaHandle teamAreaHandle, String client)	throws TeamRepositoryException {
		
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ProcessAreaContextUpdater contextUpdater = new ProcessAreaContextUpdater(
				this, itemService);
		return contextUpdater.enableTeamAreaContext(teamAreaHandle, client);
	}

	public ITeamArea disableTeamAreaReadAccessContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {
		
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ProcessAreaContextUpdater contextUpdater = new ProcessAreaContextUpdater(
				this, itemService);
		return contextUpdater.disableTeamAreaContext(teamAreaHandle, client);
	}
	    
	public boolean isTeamAreaReadAccessContextEnabled(final ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException {

		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		TeamArea teamArea = (TeamArea)itemService.fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);

		// Enabled only when a sub-hierarchy read context exists and this client is registered on
		// it.
		if(teamArea.getContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY) != null && teamArea.hasReadAccessContextClient(client)){
			return true;
		}
		return false;
	}

	@Override
	public IObjectsResponse unarchiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
        // Runs the unarchive and its save as one transaction.
        return (IObjectsResponse) runInTransaction(false, new ITransactionRunnable() {
            @Override
            public Object run() throws TeamRepositoryException {
                return doUnarchiveProcessItem(processItem);
            }
        });
	}

    /**
     * Marks the item and its related items as not archived and collects them, then saves them all.
     * The response carries the updated items in a change report.
     */
    protected Object doUnarchiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException, ProcessDataValidationException {
        ItemHandleAwareHashSet itemsToSave = new ItemHandleAwareHashSet();
        if (processItem instanceof IProcessArea) {
            updateProcessAreaIsArchived(false, (IProcessArea) processItem, itemsToSave);
        } else if (processItem instanceof IDevelopmentLine) {
            updateDevelopmentLineIsArchived(false, (IDevelopmentLine) processItem, itemsToSave);
        } else if (processItem instanceof IIteration) {
            updateIterationIsArchived(false, (IIteration) processItem, itemsToSave);
        } else if (processItem instanceof IIterationType) {
            // Iteration types are passed on as handles.
            updateIterationTypeIsArchived(false, (IIterationTypeHandle) processItem, itemsToSave);
        }

        // A process item of any other type leaves the set empty, and an empty array is saved.
        IItemsResponse saveResponse = saveProcessItems((IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));

        IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
        changeReport.addUpdated(saveResponse.getClientItems());

        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        response.setClientObjects(new Object[] { changeReport });
        response.setOperationReport(saveResponse.getOperationReport());
        return response;
    }

    /**
     * Returns at most maximumMembers contributors of the area. Zero is a valid limit.
     */
    public IContributor[] fetchMembersSortedByUserName(IProcessArea processArea, int maximumMembers) throws TeamRepositoryException {
        // Accepted range is 0 to 512, matching the page size below, so one page holds every row.
        if (maximumMembers > 512) {
            throw new IllegalArgumentException(NLS.bind("maximumMembers cannot be greater than {0}", Integer.valueOf(512)));
        }
        if (maximumMembers < 0) {
            throw new IllegalArgumentException("maximumMembers cannot be less than 0");
        }
        
        BaseProcessAreaQueryModel.ProcessAreaQueryModel model = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        query.filter(model.itemId()._eq(query.newUUIDArg()));
        query.select(model.contributors().itemId());
        // Members are sorted by name using the locale, and the handles are built in that order.
        query.orderByAscUsingLocale(model.contributors().name());
        query.setResultLimit(maximumMembers);
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IDataQueryPage dataQueryPage = queryService.queryData(query, new Object[] { processArea.getItemId() }, 512);
        int size = dataQueryPage.getSize();
        ArrayList uuids = new ArrayList();
        for (int i = 0; i < size; i++) {
            String uuid = dataQueryPage.getRow(i).getString(0);
            uuids.add(IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null));
        }
        IItemHandle[] items = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItems((IItemHandle[]) uuids.toArray(new IItemHandle[uuids.size()]),
                IRepositoryItemService.COMPLETE);
        IContributor[] returnValue = new IContributor[items.length];
        // Copies into a typed array because fetchItems returns IItemHandle[].
        System.arraycopy(items, 0, returnValue, 0, items.length);
        return returnValue;
    }
	
	 
	private RemoteEnterpriseProcessUpdater getRemoteEnterpriseProcessUpdater() {
		return new RemoteEnterpriseProcessUpdater(getServiceContext());
	}
	
	/**
	 * Builds push arguments from the saved items compared with their previous versions.
	 */
	private void updateRemoteProcessConsumers(IProcessItem[] savedItems, List<IProcessItem> previousItems) throws TeamRepositoryException {
		List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> argsList = getRemoteEnterpriseProcessUpdater().getProcessPushArgs(savedItems, previousItems);
		for(RemoteEnterpriseProcessUpdater.ProcessPushArgs args : argsList)  {
			// Pushes run only after the outermost transaction, one task per consumer.
			getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "RemoteProcessProviderChangeTask", args.toTaskParameters());
		}
	}

	/**
	 * Update the global cache for Recently Changed Project Areas
	 */
	public void updateRecentlyChangedProjectAreasGlobalCache(IProjectArea[] changedProjectAreas)
			throws TeamRepositoryException {
		int retryTimes = 0;
		// Up to 5 attempts with a 500 ms pause after each failure, so about 2.5 s of sleeping at
		// most. If every attempt loses the race, the update is dropped without an error.
		while (retryTimes < 5) {
			if(doUpdateRecentlyChangedProjectAreasInGlobalCache(changedProjectAreas)) {
				break;
			}
			retryTimes++;
			// An interrupt is swallowed here and the interrupted flag stays cleared.
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Update the global cache for Recently Changed Project Areas
	 * @return false if the cache was changed concurrently and the update was not applied
	 */
	private boolean doUpdateRecentlyChangedProjectAreasInGlobalCache(IProjectArea[] changedProjectAreas) throws TeamRepositoryException {
		
		// Nothing to record counts as success, so no retry happens.
		if (changedProjectAreas == null || changedProjectAreas.length == 0)
			return true;
		
		// The list read here is the expected value for compareAndSet below.
		java.util.ArrayList<String> oldProjectStateList = fGlobalCacheForRecentlyChangedProjects.get();
		java.util.ArrayList<String> newProjectStateList = new java.util.ArrayList<String>();
		// add an entry for each changed project
		long currentTime = ((ITimeService)getService(ITimeService.class)).getCurrentTimeMillis();
		java.util.HashSet<String> existingProjects = new java.util.HashSet<String>();
		for (int i = 0; i < changedProjectAreas.length; i++) {
			IProjectArea projectArea = changedProjectAreas[i];
			String projectUUID = projectArea.getItemId().getUuidValue();
			// A missing state id is stored as the text "null", so it still compares equal across
			// calls.
			String stateUUID = (projectArea.getStateId() == null) ? "null" : projectArea.getStateId().getUuidValue();
			String value = projectUUID + "|" + stateUUID + "|" + currentTime;
			existingProjects.add(projectUUID);
			newProjectStateList.add(value);
		}
		
		//keep the cached entries of projects that are not among the changed ones
		for (int i=0; i < oldProjectStateList.size(); i++) {
			String value = oldProjectStateList.get(i);
			String projectUUID = value.substring(0, value.indexOf("|"));
			if(!existingProjects.contains(projectUUID)) {
				newProjectStateList.add(value);
			}
		}
		
		// Succeeds only if no other writer replaced the list since it was read at the top. On
		// false the caller retries with a fresh read.
		return fGlobalCacheForRecentlyChangedProjects.compareAndSet(oldProjectStateList, newProjectStateList);
	}

	/**
	 * Get the updated project areas
	 */
	public IProjectAreaHandle[] getRecentlyChangedProjectAreas(Map<String, String> localProjectAreaStateMap) throws TeamRepositoryException {
		
		java.util.ArrayList<String> projectStateList = fGlobalCacheForRecentlyChangedProjects.get();
		
		// An empty cache means no project is reported as changed.
		if (projectStateList.size() == 0)
			return new IProjectAreaHandle[0];

		java.util.ArrayList<IProjectAreaHandle> changedProjecAreas = new java.util.ArrayList<IProjectAreaHandle>();

		for (int i = 0; i < projectStateList.size(); i++) {
			String value = projectStateList.get(i);
			String projectItemId = value.substring(0, value.indexOf("|"));
			// For "A|S|1000" this is "S|1000". A new state or a newer timestamp both count as a
			// change.
			String projectStateIdWithModifiedTime = value.substring(value.indexOf("|") + 1);
			String locallProjectStateIdWithModifiedTime = localProjectAreaStateMap.get(projectItemId); 
			if (locallProjectStateIdWithModifiedTime == null || !projectStateIdWithModifiedTime.equals(locallProjectStateIdWithModifiedTime)) {
				changedProjecAreas.add((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectItemId), null));
				// Writes into the caller's map, so the same map passed again reports only later
				// changes.
				localProjectAreaStateMap.put(projectItemId, projectStateIdWithModifiedTime);
			}
		}
		return changedProjecAreas.toArray(new IProjectAreaHandle[0]);
	}
	
	/**
	 * Same retry policy as the update: 5 attempts, 500 ms apart, and silently given up after that.
	 */
	public void cleanRecentlyChangedProjectAreasGlobalCache(long maxTimeMillis) throws TeamRepositoryException {
		int retryTimes = 0;
		// Retry 5 times to deal with concurrency
		while (retryTimes < 5) {
			if(doCleanRecentlyChangedProjectAreasGlobalCache(maxTimeMillis)) {
				break;
			}
			retryTimes++;
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Remove all the project state information that are older than maxTimeMillis
	 * 
	 * @param maxTimeMillis		The maximum age of the project state that will not be removed
	 */
	private boolean doCleanRecentlyChangedProjectAreasGlobalCache(long maxTimeMillis)
			throws TeamRepositoryException {
		
		java.util.ArrayList<String> oldProjectStateList = fGlobalCacheForRecentlyChangedProjects.get();
		
		if (oldProjectStateList.size() == 0)
			return true;

		// Works on a copy because compareAndSet needs the original list unchanged to compare
		// against.
		java.util.ArrayList<String> newProjectStateList = new java.util.ArrayList<String>(oldProjectStateList);
		
		Iterator<String> iter = newProjectStateList.iterator();

		long currentTime = ((ITimeService)getService(ITimeService.class)).getCurrentTimeMillis();
		
		boolean isNeedToUpdateGlobalCache = false;

		while(iter.hasNext()) {
			String value = iter.next();
			// The timestamp is the text after the last separator.
			long modifiedTime = Long.parseLong(value.substring(value.lastIndexOf("|") + 1));
			// With now 10000, modified 4000 and max 5000, the age 6000 exceeds 5000 and the entry
			// is removed. An entry exactly max old is kept.
			if (currentTime - modifiedTime > maxTimeMillis) {
				isNeedToUpdateGlobalCache = true;
				iter.remove();
			}
		}
		
		// When nothing expired, no write is attempted, so there is nothing to conflict with.
		if (isNeedToUpdateGlobalCache)
			return fGlobalCacheForRecentlyChangedProjects.compareAndSet(oldProjectStateList, newProjectStateList);
		else
			return true;
	}

	public void removeAllDataFromRecentlyChangedProjectAreasGlobalCache()
			throws TeamRepositoryException {
		java.util.ArrayList<String> oldProjectStateList = fGlobalCacheForRecentlyChangedProjects.get();
		// Single attempt. If another writer got in first, the result is ignored and the cache
		// keeps that writer's list.
		fGlobalCacheForRecentlyChangedProjects.compareAndSet(oldProjectStateList, new java.util.ArrayList<String>());
	}

}
