package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ProcessReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.enterprise.RegisterRemoteProcessConsumerTask;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.eclipse.emf.ecore.EObject;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService
{	
	private void setPublic(IProjectAreaHandle projectArea, IProjectArea previousArea, boolean isPublic) throws TeamRepositoryException {
		// Admin status is taken from the stored area, not the new one; with no stored area the
		// caller must pass the JazzProjectAdmins check.
		if(previousArea == null || !isProcessAreaAdministrator(previousArea)){
			IPermissionService permissionService= (IPermissionService)getService(IPermissionService.class);
			permissionService.assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.131")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IInternalContextManagerService contextManager= (IInternalContextManagerService)getService(IInternalContextManagerService.class);
		contextManager.setPublic(projectArea.getItemId(), isPublic);
	}
	
	public void updateUserContexts(IItem[] savedItems, List previousItems) throws TeamRepositoryException{
		// The update runs with admin rights, not the caller's.
		TeamServiceContext.runAsAdmin(new ITransactionRunnable(){
			public Object run() throws TeamRepositoryException {
				getContextUpdater().updateUserContexts(savedItems, previousItems);
				return null;
			}
		});
	}
	
	/**
	 * A new updater is built on every call.
	 */
	public ProcessAreaContextUpdater getContextUpdater()
	{
		IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
		IContextManagerService contextService= (IContextManagerService)getService(IContextManagerService.class);
		IInternalContextManagerService internalContextService= (IInternalContextManagerService)getService(IInternalContextManagerService.class);
		return new ProcessAreaContextUpdater(this, itemService, contextService, internalContextService);
	}

	/**
	 * Returns the first item with the same item id, or null when none matches.
	 */
	private IProcessItem findItem(IProcessItemHandle handle, IProcessItem[] fullItems) {
		for (int i = 0; i < fullItems.length; i++) {
			IProcessItem processItem = fullItems[i];
			if (handle.sameItemId(processItem)) {
				return processItem;
			}
		}
		return null;
	}
	
	public IItem findItem(IItemHandle handle, List fullItems) {
		if(fullItems != null){
			for(Iterator iterator= fullItems.iterator(); iterator.hasNext();) {
				IItem processItem = (IItem) iterator.next();
				if (handle.sameItemId(processItem)) {
					return processItem;
				}
			}
		}
		return null;
	}


	/**
	 * Matches are found by item id; a requested item with no saved match stays as requested. Saved
	 * items beyond the requested count are copied by their position in savedItems. Example:
	 * requested [A,B], saved [B',A',C'] gives [A',B',C'].
	 */
	private IProcessItem[] reorderItems(List savedItems, IProcessItem[] requestedItems) {
		// Put the saved items in the order of the requested items; extra saved items are appended.
		IProcessItem[] ordered = new IProcessItem[Math.max(savedItems.size(), requestedItems.length)];
		for (int i = 0; i < requestedItems.length; i++) {
			IProcessItem requested = requestedItems[i];
			IProcessItem matching = requested;
			for (Iterator iterator = savedItems.iterator(); iterator.hasNext();) {
				IProcessItem saved = (IProcessItem) iterator.next();
				if (requested.sameItemId(saved)) {
					matching = saved;
					break;
				}
			}
			ordered[i] = matching;
		}
		if (savedItems.size() > requestedItems.length) {
			for (int i = requestedItems.length; i < savedItems.size(); i++) {
				ordered[i] = (IProcessItem) savedItems.get(i);
			}
		}
		return ordered;
	}

	/**
	 * Subclasses can override this to get behavior more appropriate to their use of this API
	 */
	protected IItemsResponse executeProcessItemSaveOperation(AdvisableOperation saveOperation, boolean forceOverride) 
			throws TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException
	{
		// Each failure path below tries an administrative override; when that returns null, the
		// original exception is rethrown unchanged.
		IItemsResponse response = ProcessCommon.createItemsResponse();
		IProcessItem[] saved = null;
		IProcessArea processArea = saveOperation.getProcessArea();
		OperationReport report = null;
		try {
			report = (OperationReport) getServerProcess(processArea).adviseAndExecute(saveOperation);
			response.setOperationReport(report);
			
			// Operations that are not item saves still succeed but return no client items.
			if (saveOperation instanceof IProcessItemSaveOperation) {
				saved = ((IProcessItemSaveOperation) saveOperation).getSavedItems();
			} else {
				saved = new IProcessItem[0];
			}
		} catch (TeamOperationCanceledException e) {
			saved = overrideProcess(saveOperation, response, forceOverride,
					(OperationReport) e.getReport());
			if (saved == null)
				throw e;
		} catch (PermissionDeniedException e) {
			OperationReport exceptionReport = null;
			Object reportData = e.getProcessReportData();
			if (reportData instanceof OperationReport){ 
				exceptionReport = (OperationReport) reportData;
			}
			saved = overrideProcess(saveOperation, response, forceOverride, exceptionReport);
			if (saved == null) {
				throw e;
			}
		} catch(IllegalArgumentException e){
			// No report exists here, so the override can only happen when forceOverride is set.
			saved = overrideProcess(saveOperation, response, forceOverride, null);
			if (saved == null)
				throw e;
		}

		response.setClientItems(saved);

		return response;
	}

	private IProcessItem[] overrideProcess(AdvisableOperation operation,
			IItemsResponse response, boolean forceOverride, OperationReport errorReport) throws ProcessDataValidationException, TeamRepositoryException, TeamOperationCanceledException {

		try{
			if (!isProcessAreaAdministrator(operation.getProcessArea())) {
				IPermissionService permissionService= (IPermissionService)getService(IPermissionService.class);
				permissionService.assertPermission("JazzProjectAdmins"); //$NON-NLS-1$
				// if we got here, then we have project admins group membership, so 
				// continue with the override operation
			}
			
			boolean allowOverride = false;
			if (forceOverride) {
				allowOverride = true;
			} else if (errorReport != null) {
				IReportInfo[] infos = errorReport.getInfos();
				// Without forceOverride, only a report with exactly one info, the
				// permission-denied one, may be overridden; a report with any extra info, or an
				// empty one, blocks the override.
				allowOverride = (infos.length == 1 && infos[0].getIdentifier().equals("com.ibm.team.process.internal.permissionDenied")); //$NON-NLS-1$
			}
			
			if (!allowOverride) {
				return null;
			}

			if (errorReport != null) {
				// downgrade the errors and add an override warning
				reduceSeverity(errorReport);
				ReportInfo info = AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
				info.setDescription(Messages.getClientString("ProcessService.25")); //$NON-NLS-1$
				info.setSummary(Messages.getClientString("ProcessService.26")); //$NON-NLS-1$
				info.setSeverity(2);
				info.setIdentifier("com.ibm.team.process.service.administrativeOverride"); //$NON-NLS-1$
				errorReport.addInfos(new IReportInfo[] { info });
				errorReport.setSeverity(2);
				response.setOperationReport(errorReport);
			}
			
			// The license is checked after the report is downgraded, so a
			// LicenseNotGrantedException is turned into a cancel that carries the downgraded
			// report.
			try {
				ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
				licenseService.assertLicenseAndAssign(operation.getOperationIdentifier());
			} catch (LicenseNotGrantedException ex) {
				OperationAdviceManager manager = (OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();
				throw manager.convertToTeamOperationCanceledException(ex,
						errorReport);
			}
			
			// The operation runs here only if the advisors never got to run it; a report that says
			// it already ran must not cause a second run.
			if (errorReport == null || !errorReport.wasRun()) {
				operation.run(null, null);
			}

			if (operation instanceof IProcessItemSaveOperation) {
				return ((IProcessItemSaveOperation) operation).getSavedItems();
			} else {
				return new IProcessItem[0];
			}
		}catch(PermissionDeniedException e){
			// if project admins group check failed, just return null; 
		}
		return null;
	}
	
	/**
	 * A project area administrator counts as administrator of every team area in it; for a team
	 * area the hierarchy is walked upward.
	 */
	private boolean isProcessAreaAdministrator(IProcessArea processArea) throws TeamRepositoryException{
		IProjectAreaHandle projectAreaHandle= processArea.getProjectArea();
		IRepositoryItemService service= (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProjectArea projectArea= (IProjectArea)service.fetchItem(projectAreaHandle,
				new String[]{ProcessCommon.getPropertyName(IProjectArea.class, "teamAreaHierarchy"), //$NON-NLS-1$
				             ProcessCommon.getPropertyName(IProjectArea.class, "administrators")}); //$NON-NLS-1$
		if(internalIsAdministrator(projectArea)){
			return true;
		}
		// The area is the project area itself, so there is no hierarchy to walk.
		if(processArea.sameItemId(projectArea)){
			return false;
		}
		ITeamAreaHierarchy hierarchy= projectArea.getTeamAreaHierarchy();
		ITeamArea previous = (ITeamArea)service.fetchItem(processArea, IRepositoryItemService.COMPLETE);
		return isProcessAreaAdministrator(previous, hierarchy);
	}
	
	/**
	 * Recurses parent by parent until an administrator match or the root, where getParent returns
	 * null.
	 */
	private boolean isProcessAreaAdministrator(ITeamArea teamArea, ITeamAreaHierarchy hierarchy) throws TeamRepositoryException{
		if(internalIsAdministrator(teamArea)){
			return true;
		}
		ITeamAreaHandle parentHandle= hierarchy.getParent(teamArea);
		if(parentHandle != null){
			IRepositoryItemService service= (IRepositoryItemService)getService(IRepositoryItemService.class);
			ITeamArea parent = (ITeamArea)service.fetchItem(parentHandle,
					new String[]{ProcessCommon.getPropertyName(ITeamArea.class, "administrators")}); //$NON-NLS-1$
			return isProcessAreaAdministrator(parent, hierarchy);
		}
		return false;
	}

	/**
	 * A null administrators array means no administrators, so the answer is false.
	 */
	private boolean internalIsAdministrator(IProcessArea processArea){
		IContributorHandle callerHandel= getAuthenticatedContributor();
		IContributorHandle[] handles= processArea.getAdministrators();
		if(handles != null){
			for(int i= 0; i < handles.length; i++){
				IContributorHandle handle= handles[i];
				if(handle.sameItemId(callerHandel)){
					return true;
				}
			}
		}else{
			return false;
		}
		return false;
	}
	
	/**
	 * Only severity 4 becomes 2; other severities keep their value. The severity is recomputed
	 * after the nested reports so the total reflects the lowered children.
	 */
	private void reduceSeverity(ProcessReport report) {
		IReportInfo[] infos = report.getInfos();
		for (int i = 0; i < infos.length; i++) {
			ReportInfo reportInfo = (ReportInfo) infos[i];
			if (reportInfo.getSeverity() == 4) {
				// reduce errors to warnings
				reportInfo.setSeverity(2);
			}
		}
		IProcessReport[] nestedReports = report.getNestedReports();
		for (int i = 0; i < nestedReports.length; i++) {
			reduceSeverity((ProcessReport) nestedReports[i]);
		}
		report.recomputeSeverity();
	}
	
	/**
	 * Notifications are generated only after the transaction returns; itemStates[0] is null when
	 * the item is new.
	 */
	protected IProcessItem doSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation)
	throws ProcessDataValidationException, TeamRepositoryException
	{
		final IProcessItem[] itemStates= transactionalSaveProcessItem(newItem, ignoreLicenseValidation);
		generateNotifications(itemStates[0], itemStates[1]);
		return itemStates[1];
	}

	private IProcessItem[] transactionalSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation) throws TeamRepositoryException {
		return (IProcessItem[])runInTransaction(false, new ITransactionRunnable(){
			public Object run() throws TeamRepositoryException {
				return doTransactionalSaveProcessItem(newItem, ignoreLicenseValidation);
			}
		});
	}
	
	protected Object doTransactionalSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation)
	throws ProcessDataValidationException, TeamRepositoryException, LicenseNotGrantedException, PermissionDeniedException, StaleDataException {
		IProcessItem previousItem = null;
		
		// Any TeamRepositoryException on fetch is treated as "no previous item", which sends a
		// project area down the creation path below.
		try{
			previousItem = (IProcessItem)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(newItem.getItemHandle(), computeProperties(newItem));
		}catch(TeamRepositoryException e){
			// no previous item
		}
		IProcessItem oldState= previousItem;
		IProcessItem newState= newItem;
		IProcessItem savedState;
		try{
			validatePreSave(newState);
			setComputedFields(newItem);
			// A new project area: permission and license are checked before any setup. The read
			// access list is created and attached before initializeProcess, whose result becomes
			// savedState instead of saveItem.
			if(1 == newItem.getProcessItemType() && previousItem == null){
				// a new project area needs project admin permission and a license
				IPermissionService permissionService= (IPermissionService)getService(IPermissionService.class);
				permissionService.assertPermissionWithMessage("JazzProjectAdmins",Messages.getClientString("ProcessService.28")); //$NON-NLS-1$ //$NON-NLS-2$
				ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
				licenseService.assertLicenseAndAssign("com.ibm.team.process.server.saveProjectArea"); //$NON-NLS-1$
				updateAdministratorsAndUserContexts((IProjectArea)newItem);
				updateProjectAreaVisiblity(new IProcessItem[]{newItem}, new ArrayList());
				addContextURLMapping((IProjectArea)newItem);
				createImpliedItems((IProjectArea)newItem);				
				savedState = initializeProcess((IProjectArea)newItem);
			}else{
				if(newItem instanceof IProcessArea && previousItem instanceof IProcessArea){
					IProcessArea previousArea= (IProcessArea)previousItem;
					IProcessArea newArea= (IProcessArea)newItem;
					if (previousArea instanceof IProjectArea && newArea instanceof IProjectArea) {
						ProjectArea newProjectArea = (ProjectArea) newArea;
						ProjectArea previousProjectArea = (ProjectArea) previousArea;
						// Flipping the initialized flag either way always needs JazzProjectAdmins;
						// being an area administrator is not enough here.
						if (newProjectArea.isInitialized() != previousProjectArea.isInitialized()) {
							IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
							permissionService.assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.29")); //$NON-NLS-1$ //$NON-NLS-2$
						}
						IReadAccessListHandle previousAccess= previousProjectArea.getReadAccessList();
						IReadAccessListHandle newAccess= newProjectArea.getReadAccessList();
						// The read access list counts as changed when it is set, cleared, or
						// points to a different item; any such change needs an administrator of
						// the stored area or JazzProjectAdmins.
						if(((previousAccess == null && newAccess != null) || (newAccess == null && previousAccess != null) || (newAccess != null && !newAccess.sameItemId(previousAccess))) &&
								!isProcessAreaAdministrator(previousProjectArea)){
							IPermissionService permissionService= (IPermissionService)getService(IPermissionService.class);
							permissionService.assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189")); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					
					// Administrator status is judged on the stored area, so a caller cannot add
					// themselves to the list in the same save to pass this check.
					if(!equalAdministrators(previousArea, newArea) && !isProcessAreaAdministrator(previousArea)){
						IPermissionService permissionService= (IPermissionService)getService(IPermissionService.class);
						permissionService.assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.30")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				if(newItem instanceof IProcessDefinition){
					assertCanSaveProcessDefinition((IProcessDefinition)previousItem);
				}else if(newItem instanceof IProcessAttachment && 
						((IProcessAttachment)newItem).getProcessContainer() instanceof IProcessDefinitionHandle){
					IProcessDefinitionHandle definition = (IProcessDefinitionHandle)((IProcessAttachment)newItem).getProcessContainer();
					assertCanSaveProcessDefinition(definition);
				}else if(newItem instanceof IReadAccessList && previousItem instanceof IReadAccessList){
					IReadAccessList previousAccess= (IReadAccessList)previousItem;
					IReadAccessList newAccess= (IReadAccessList)newItem;
					if(!equalReadAccessLists(previousAccess, newAccess)){
						IProjectArea projectArea= (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(newAccess.getProjectArea(), IRepositoryItemService.COMPLETE);
						if(!isProcessAreaAdministrator(projectArea)){
							IPermissionService permissionService= (IPermissionService)getService(IPermissionService.class);
							permissionService.assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189")); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				savedState= saveItem(newState);
			}
			validatePostSave(oldState, savedState, ignoreLicenseValidation);
		}catch(StaleDataException x){
			IReconcileReport report= computeReconcileReport(newState);
			StaleDataReconciler reconciler= new StaleDataReconciler();
			if (reconciler.reconcile(report)) {
				IProcessItem merged = (IProcessItem)report.getMergeResult();
				validatePreSave(merged);
				savedState = (IProcessItem)((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItem(merged);
				validatePostSave(oldState, savedState, ignoreLicenseValidation);
			} else {
				x.setData(report);
				throw x;
			}
		}
		
		// Attachments, and for project areas links, present in the stored version but not in the
		// saved one are deleted.
		if (savedState instanceof IProcessContainer && previousItem instanceof IProcessContainer) {
			IProcessContainer savedContainer = (IProcessContainer) savedState;
			IProcessContainer prevContainer = (IProcessContainer) previousItem;
			deleteRemovedAttachments(savedContainer, prevContainer);
			
			if (savedContainer instanceof IProjectArea) {
				IProjectArea newProjectArea = (IProjectArea) savedContainer;
				IProjectArea previousProjectArea = (IProjectArea) previousItem;
				
				deleteRemovedLinks(newProjectArea, previousProjectArea);

				// The task is queued to run after the outermost transaction, so it runs only once
				// the deletion is part of a finished transaction.
				ProcessProviderCacheItem deletedCache = getRemoteEnterpriseProcessUpdater().deleteUnreferencedProviderCache(previousProjectArea);
				if (deletedCache != null) {
					EObject[] taskParameters = new EObject[] {
							(EObject) deletedCache, new RegisterRemoteProcessConsumerTask.TaskParameter(true) };
					getTransactionService().executeTaskAfterCurrentOutermostTransaction(
							"com.ibm.team.process", //$NON-NLS-1$
							"RegisterRemoteProcessConsumerTask", //$NON-NLS-1$
							taskParameters);
				}				

			}
		}
		//update the backward compatibility entries
		if(savedState instanceof ProjectArea && previousItem instanceof ProjectArea) {
			if( ((ProjectArea) savedState).isProcessProvider()) {
				final ProjectArea newArea = (ProjectArea) savedState;
				final ProjectArea oldArea = (ProjectArea) previousItem;
				final IContent newContent = (IContent)newArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				final IContent prevContent = (IContent)oldArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				// Runs only when both versions have compiled content and their content ids differ;
				// adding or removing the content does not trigger an update.
				if(prevContent != null && newContent != null && !newContent.getContentId().equals(prevContent.getContentId())) {
				    // The compiled process definition has changed; update the local consumers.
				    updateBackwardCompatibilityForLocalProcessConsumers(newArea,  newContent);
				}
			}
		}

		
		// Element 0 is the stored state (null for a new item) and element 1 the saved state.
		return new IProcessItem[] {oldState, savedState};
	}
	
	private IProcessItem saveItem(IProcessItem newState) throws TeamRepositoryException{
		return (IProcessItem)((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItem(newState);
	}
	
	public void addContextURLMapping(IProjectArea projectArea) throws TeamRepositoryException {
		String contextURL= computeURL(projectArea);
		
		IInternalContextManagerService contextManager= (IInternalContextManagerService)getService(IInternalContextManagerService.class);
		contextManager.addContextURLMapping(contextURL, projectArea.getItemId());
	}
	
	/**
	 * Gives "/process/project-areas/" followed by the item's UUID value.
	 */
	private String computeURL(IProjectArea projectArea){
		StringBuffer buffer= new StringBuffer();
		buffer.append("/process/project-areas/"); //$NON-NLS-1$
		buffer.append(projectArea.getItemId().getUuidValue());
		return buffer.toString();
	}

	protected void createImpliedItems(IProjectArea projectArea) throws TeamRepositoryException{
		// Only a project area without a read access list gets one; its context id is the project
		// area's item id, and it is saved as its own item.
		if(projectArea.getReadAccessList() == null){
			IReadAccessList accessList= (IReadAccessList)IReadAccessList.ITEM_TYPE.createItem();
			accessList.setProjectArea(projectArea);
			accessList.setContextId(projectArea.getItemId());
			ProjectArea _projectArea= (ProjectArea) projectArea;
			_projectArea.setReadAccessList(accessList);
			((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItem(accessList);
		}
	}

	/**
	 * Compares contributors as a multiset by item id, ignoring order. Matched entries are
	 * overwritten with null in the array from getContributors, so each is matched once. [A,B] vs
	 * [B,A] is true; [A,A] vs [A,B] is false.
	 */
	protected boolean equalReadAccessLists(
			IReadAccessList previousAccess, IReadAccessList newAccess) throws TeamRepositoryException {
		IContributorHandle[] previousContributors= previousAccess.getContributors();
		IContributorHandle[] newContributors= newAccess.getContributors();
		for(int i= 0; i < previousContributors.length; i++){
			IContributorHandle previousContributor= previousContributors[i];
			boolean found= false;
			for(int j= 0; j < newContributors.length; j++){
				if(previousContributor.sameItemId(newContributors[j])){
					found= true;
					newContributors[j]= null;
					break;
				}
			}
			if(!found){
				return false;
			}
		}
		for(int i= 0; i < newContributors.length; i++){
			if(newContributors[i] != null){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * validatePreSetComputedFields always runs first; items other than areas, links and
	 * definitions get no computed fields.
	 */
	private void setComputedFields(IProcessItem item)
	throws TeamRepositoryException {
		validatePreSetComputedFields(item);
		if (item instanceof IProcessArea) {
			setProcessAreaComputedFields((ProcessArea) item);
		} else if (item instanceof IProjectLink) {
			setProjectLinkComputedFields((ProjectLink) item);
		} else if (item instanceof IProcessDefinition) {
			setProcessDefinitionComputedFields((IProcessDefinition) item);
		}
	}
}
