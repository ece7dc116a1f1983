package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.TeamDataRecord;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galbenia.ajax.internal.util.ValidationUtil;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService {

	private void generateProcessChangeEvent(IItem eventItem, IProcessAreaHandle processArea, String category, String description) {
		IChangeEventService changeService = (IChangeEventService)getService(IChangeEventService.class);
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(eventItem);
		IContributorHandle handle = getAuthenticatedContributor();
		event.setAuthor(handle);
		event.setCategory(category);
		event.setTitle(description);
		event.setDescription(description);
		event.setProcessArea(processArea);
		event.setContextId(eventItem.getContextId());
		Exception e = null;
		for(int i = 0 ; i < 5; i++) {
			try {
				changeService.save(event);
				break;
			} catch (RetryableDatabaseException x) {
				e = x;
			} catch (TeamRepositoryException x) {
				e = x;
				break;
			}
		}
		if (e != null) {
			getLog().error(Messages.getServerString("ProcessService.103"), e);
		}
	}

	private ITransactionService getTransactionService() {
		return (ITransactionService) getService(ITransactionService.class);
	}
	
	private boolean equalTeamData(IProcessArea ia1, IProcessArea ia2, String key) {
		IContent c1 = (IContent) ia1.getProcessData().get(key);
		IContent c2 = (IContent) ia2.getProcessData().get(key);
		if (c1 == null) {
			return c2 == null;
		}
		if (c2 == null) {
			return false;
		}
		return c1.getContentId().equals(c2.getContentId());
	}

	private boolean isEmptyOrDefaultString(String s, String defaultString) {
		return s == null || s.equals("") || s.equals(defaultString);
	}

	private void validateProcessDefinitionPreSave(IProcessDefinition newProcessDefinition) throws ProcessDataValidationException, TeamRepositoryException {
		String processId = newProcessDefinition.getProcessId();
		if (processId == null || processId.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.56")); //$NON-NLS-1$
		}
		String owningApplicationKey = newProcessDefinition.getOwningApplicationKey();
		if (isEmptyOrDefaultString(owningApplicationKey, ProcessPackage.eINSTANCE.getProcessDefinition_OwningApplicationKey().getDefaultValueLiteral())) {
			throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for process template with process ID ''{1}''", owningApplicationKey, processId));
		}

		String uniqueProcessId = ApplicationVisibilityUtil.composeUniqueProcessId(processId, owningApplicationKey);
		
		IProcessDefinition existingProcessDefinition = findProcessDefinitionByUniqueProcessId(uniqueProcessId, null);
		if (existingProcessDefinition != null && !existingProcessDefinition.sameItemId(newProcessDefinition)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.109"), processId)); //$NON-NLS-1$
		}
	}
	
	private void validateProcessDefinitionPostSave(IProcessDefinition previousDefinition, IProcessDefinition newDefinition, boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {
		DelegatingProcessDataValidator validator = getProcessDataValidator();
		try {
			validator.validateProcessDefinition(previousDefinition, newDefinition, ignoreLicenseValidation);
		} catch (IllegalArgumentException e) {
			throw new ProcessDataValidationException(e);
		}
	}

	private void validateTeamAreaPreSave(ITeamArea newTeamArea) throws ProcessDataValidationException, TeamRepositoryException {
		validateProcessAreaPreSave(newTeamArea);
		IProjectAreaHandle projectAreaHandle = newTeamArea.getProjectArea();
		if (projectAreaHandle == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.132")); //$NON-NLS-1$
		}
	}

	private void validateProjectAreaPreSave(final IProjectArea newProjectArea) throws ProcessDataValidationException, TeamRepositoryException {
		validateProcessAreaPreSave(newProjectArea);
		String owningApplicationKey = newProjectArea.getOwningApplicationKey();
		if (isEmptyOrDefaultString(owningApplicationKey, ProcessPackage.eINSTANCE.getProjectArea_OwningApplicationKey().getDefaultValueLiteral())) {
			throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for project area ''{1}''", owningApplicationKey, newProjectArea.getName()));
		}
		
		TeamServiceContext.runAsAdmin(new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				validateUniqueProjectAreaName(newProjectArea);
				return null;
			}
		});
		validateEnterpriseProcessPreSave(newProjectArea);
		validateClientCompatibility(newProjectArea);
	}

	private void validateProcessAreaPreSave(IProcessArea newProcessArea) throws ProcessDataValidationException, TeamRepositoryException {
		String name = newProcessArea.getName();
		// name cannot be empty
		if (name == null || name.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.59")); //$NON-NLS-1$
		}
		
		if (!ValidationUtil.isValidName(name)) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.238")); //$NON-NLS-1$
		}
		
		validateTeamDataEmpty(newProcessArea);
	}

	private void validateTeamDataEmpty(IProcessArea newProcessArea) throws ProcessDataValidationException {
		ProcessArea pa = (ProcessArea)newProcessArea;
		List records = pa.getTeamDataRecords();
		for (Iterator iter = records.iterator(); iter.hasNext();) {
			TeamDataRecord record = (TeamDataRecord) iter.next();
			String newValue2 = record.getValue2();
			if (isEmptyOrDefaultString(newValue2, ProcessPackage.eINSTANCE.getTeamDataRecord_Value2().getDefaultValueLiteral())) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.222")); //$NON-NLS-1$
			}
			String oldValue = record.getValue();
			if (oldValue != null && oldValue.length() != 0) {
				throw new ProcessDataValidationException("Illegal attempt to modify TeamDataRecord 'value' field. This field has been replaced with 'value2'");
			}
		}
	}

	private void validateProjectAreaPostSave(IProjectArea previousProjectArea, IProjectArea newProjectArea) throws ProcessDataValidationException, TeamRepositoryException {
		try {
			if (previousProjectArea != null && previousProjectArea.isInitialized() && !newProjectArea.isInitialized()) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.62")); //$NON-NLS-1$
			}
			if (newProjectArea.getReadAccessList() == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.190")); //$NON-NLS-1$
			}
			
			// Run process data and customization validation, then the enterprise post-save checks
			DelegatingProcessDataValidator validator = getProcessDataValidator();
			IRole[] roles = getServerProcess(newProjectArea).getRoles(newProjectArea);
			validator.validateProcessData(previousProjectArea, newProjectArea, roles);
			validator.validateProcessCustomization(previousProjectArea, newProjectArea, roles);
			getRemoteEnterpriseProcessUpdater().validatePostSave(previousProjectArea, newProjectArea);
		} catch (IllegalArgumentException e) {
			throw new ProcessDataValidationException(e);
		}
	}

	private void validateTeamAreaPostSave(ITeamArea previousTeamArea, ITeamArea newTeamArea) throws ProcessDataValidationException, TeamRepositoryException {
		try {
			if (previousTeamArea != null && !previousTeamArea.getProjectArea().sameItemId(newTeamArea.getProjectArea())) {
				throw new ProcessDataValidationException(Messages.getClientString(Messages.getClientString("ProcessService.130"))); //$NON-NLS-1$
			}
			
			// Run process customization validation
			DelegatingProcessDataValidator validator = getProcessDataValidator();
			IRole[] roles = getServerProcess(newTeamArea).getRoles(newTeamArea);
			validator.validateProcessCustomization(previousTeamArea, newTeamArea, roles);
		} catch (IllegalArgumentException e) {
			throw new ProcessDataValidationException(e);
		}
	}

	private void validateHierarchy(IProjectArea projectArea) throws TeamRepositoryException {
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		validatePeers(hierarchy, hierarchy.getRoots(), projectArea.isArchived());
	}

	private void validatePeers(ITeamAreaHierarchy hierarchy, Set peerTeamAreaHandles, boolean areaArchived) throws TeamRepositoryException {
		IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService)getService(IRepositoryItemService.class), (IItemHandle[])peerTeamAreaHandles.toArray(new IItemHandle[peerTeamAreaHandles.size()]), IRepositoryItemService.COMPLETE);

		Set names = new HashSet();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			ITeamArea ta = (ITeamArea) obj;
			if (ta == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.121")); //$NON-NLS-1$
			}
			// Everybody belonging to archived area should be also archived
			if (areaArchived && !ta.isArchived()) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.63"), ta.getName())); //$NON-NLS-1$
			}
			// Check that the names of peers are unique
			if (!names.add(ta.getName())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.64"), ta.getName())); //$NON-NLS-1$
			}

			validatePeers(hierarchy, hierarchy.getChildren(ta), ta.isArchived());
		}
	}

	private void validateUniqueProjectAreaName(IProjectArea projectArea) throws TeamRepositoryException {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel paqm = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(paqm);
		query.filter(paqm.name()._eq(query.newStringArg()));

		IItemQueryPage result = ((IQueryService)getService(IQueryService.class)).queryItems(query, new Object[] { projectArea.getName() }, Integer.MAX_VALUE);
		List pahs = result.getItemHandles();
		for (Iterator iter = pahs.iterator(); iter.hasNext();) {
			IProjectAreaHandle pah = (IProjectAreaHandle) iter.next();
			IProjectArea pa = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(pah, IRepositoryItemService.COMPLETE);
			if (pa.getOwningApplicationKey().equals(projectArea.getOwningApplicationKey()) && !pah.getItemId().equals(projectArea.getItemId())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.65"), projectArea.getName())); //$NON-NLS-1$
			}
		}
	}

	private void validateEnterpriseProcessPreSave(IProjectArea newProjectArea) throws TeamRepositoryException {
		if (((ProjectArea)newProjectArea).isProcessProvider()) {
			// Nothing to validate
			return;
		}

		// Get previous area
		IProjectArea previousProjectArea = null;
		try {
			previousProjectArea = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(newProjectArea, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			// the area has not been stored yet
		} catch (PermissionDeniedException e) {
			return;
		}
		
		if (previousProjectArea == null || !((ProjectArea)previousProjectArea).isProcessProvider()) {
			// Nothing to validate
			return;
		}

		// Check for consumers visible to the current user
		IProjectArea[] consumers = findProjectAreasUsingProcessProvider(previousProjectArea);
		if (consumers.length > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.223"), consumers[0].getName())); //$NON-NLS-1$
		}
		
		// Check again as admin for any remaining consumers
		final IProjectArea finalPreviousArea = previousProjectArea;
		consumers = (IProjectArea[]) TeamServiceContext.runAsAdmin(new ITransactionRunnable() {
			public IProjectArea[] run() throws TeamRepositoryException {
				return findProjectAreasUsingProcessProvider(finalPreviousArea);
			}
		});
		if (consumers.length > 0) {
			// consumer names found as admin are not shown
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.224")); //$NON-NLS-1$
		}
	}

	protected void validateClientCompatibility(IProjectArea newProjectArea) throws TeamRepositoryException {
		if (!is3xClient())
			return;
		UUID predecessor = ((Auditable)newProjectArea).getWorkingCopyPredecessor();
		if (predecessor == null) {
			// This is a new project. Nothing to validate.
			return;
		}
		IProjectAreaHandle previousState = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(newProjectArea.getItemId(), predecessor);
		ProjectArea oldProjectArea = (ProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(previousState, IRepositoryItemService.COMPLETE);
		if (oldProjectArea.getRemoteProcessProvider() != null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.45"));
		}
		Map data = oldProjectArea.getProcessData();
		if (data == null) {
			// No process data in the previous state; nothing to validate
			return;
		}
		IContent xml = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
		if (xml != null && hasConfigDataDelta(xml, this)) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.24"));
		}
	}
	
	private DelegatingProcessDataValidator getProcessDataValidator() throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IContentService contentService = (IContentService)getService(IContentService.class);
		IContributor contributor = (IContributor) itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
		ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		return new DelegatingProcessDataValidator(new ServerProcessContext(this, itemService, contentService, licenseService, contributor, getModelCache(), queryService, this));
	}

	public IItemChangeReport deleteProcessItem(final IProcessItemHandle processItemHandle, final boolean recursively) throws TeamRepositoryException {
		return doDeleteItemLocally(processItemHandle, recursively);
	}
	
	public IItemChangeReport deleteProcessItemLocally(final IProcessItemHandle processItemHandle, final boolean recursively) throws TeamRepositoryException {
		return doDeleteItemLocally(processItemHandle, recursively);
	}

	private IItemChangeReport doDeleteItemLocally(final IProcessItemHandle processItemHandle, final boolean recursively) throws TeamRepositoryException {
		RuntimeException e1 = null;
		for(int i = 0 ; i < 5; i++) {
			try {
				IItemChangeReport retVal = (IItemChangeReport) this.runInTransaction(false, new ITransactionRunnable() {
					public Object run() throws TeamRepositoryException {
						return doDeleteProcessItem(processItemHandle, recursively);
					}
				});
				return retVal;
			} catch (RetryableDatabaseException x) {
				e1 = x;
			} catch (StaleDataException x) {
				e1 = x;
			}
		}
		throw e1;
	}

	protected Object doDeleteProcessItem(final IProcessItemHandle processItemHandle, boolean recursively) throws TeamRepositoryException, PermissionDeniedException {
		IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
		IProcessItem processItem = (IProcessItem)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processItemHandle, IRepositoryItemService.COMPLETE);

		switch (processItem.getProcessItemType()) {
			case 1: { // project area
				((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.66")); //$NON-NLS-1$
				deleteProjectArea((IProjectArea)processItem, recursively, changeReport);
				break;
			}
			case 3: { // process definition
			    ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.68")); //$NON-NLS-1$
				deleteProcessDefinition((IProcessDefinition)processItem, recursively, changeReport);
				break;
			}
			case 2: { // team area
				((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.67")); //$NON-NLS-1$
				deleteTeamArea((ITeamArea)processItem, recursively, changeReport);
				break;
			}
			case 5: { // development line
				((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.69")); //$NON-NLS-1$
				deleteDevelopmentLine((IDevelopmentLine)processItem, recursively, changeReport);
				break;
			}
			case 6: { // iteration
				((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.70")); //$NON-NLS-1$
				deleteIteration((IIteration)processItem, recursively, changeReport);
				break;
			}
			case 8: { // attachment
				((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.71")); //$NON-NLS-1$
				deleteAttachment((IProcessAttachment)processItem, recursively, changeReport);
				break;
			}
			case 4: {
				// deleted directly, without a permission check
				((IRepositoryItemService) getService(IRepositoryItemService.class)).deleteItem(processItemHandle);
				changeReport.addDeleted(processItem);
				break;
			}
			case 10: { // project link
				((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.205"));
				deleteProjectLink((IProjectLink)processItem, recursively, changeReport);
				break;
			}
			default: {
				break;
			}
		}
		
		return changeReport;
	}

	private void deleteAttachment(IProcessAttachment attachment, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
		IProcessContainerHandle containerHandle = attachment.getProcessContainer();
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		if (containerHandle != null) {
			// Remove it from the container's list of attachments
			IProcessContainer container = (IProcessContainer) itemService.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
			container = (IProcessContainer) container.getWorkingCopy();
			container.removeAttachment(attachment);
			changeReport.addUpdated(itemService.saveItem(container));
		}
		changeReport.addDeleted(attachment);
		itemService.deleteItem(attachment);
		List list = getRemoteEnterpriseProcessUpdater().getProcessPushArgs(attachment);
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			RemoteEnterpriseProcessUpdater.ProcessPushArgs args = (RemoteEnterpriseProcessUpdater.ProcessPushArgs) iter.next();
			getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "RemoteProcessProviderChangeTask", args.toTaskParameters());
		}
	}

}
