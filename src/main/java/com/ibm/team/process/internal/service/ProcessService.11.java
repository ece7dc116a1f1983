package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.ProcessChangeEventCheckHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessChangeEventCheckQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService {

	public ITeamArea[] findTeamAreas(IContributor user, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException {
		BaseTeamAreaQueryModel.TeamAreaQueryModel rootVar = BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(rootVar);
		// The user argument is created before the project area argument, so parameters must list
		// the user id first.
		IPredicate predicate = rootVar.contributors().itemId()._eq(query.newUUIDArg());
		Object[] parameters = null;
		// A null project area searches areas in every project area.
		if (projectAreaHandle == null) {
			parameters = new Object[] {user.getItemId()};
			query.filter(predicate);
		}
		else {
			parameters = new Object[] {user.getItemId(), projectAreaHandle};
			query.filter(rootVar.projectArea()._eq(query.newItemHandleArg())._and(predicate));
		}
		// Distinct prevents an area from appearing once per matching contributor.
		query.distinct();

		IItemQueryResult result = ((IServerQueryService)getService(IServerQueryService.class)).queryItems(query, parameters);
		IItemHandle[] handles = result.toHandleArray();
		IItem[] items = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItems(handles, properties);
		return Arrays.asList(items).toArray(new ITeamArea[items.length]);
	}

	public IProcessArea[] findProcessAreas(IContributor user, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException {

		BaseProcessAreaQueryModel.ProcessAreaQueryModel rootVar = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(rootVar);
		IPredicate contributorPredicate = rootVar.contributors().itemId()._eq(query.newUUIDArg());

		Object[] parameters = null;
		if (projectAreaHandle == null) {
			query.filter(contributorPredicate);
			parameters = new Object[] {user.getItemId()};
		}
		else {
			parameters = new Object[] {user.getItemId(), projectAreaHandle};
			IPredicate projectAreaPredicate = rootVar.projectArea()._eq(query.newItemHandleArg())._and(contributorPredicate);
			query.filter(projectAreaPredicate);
		}

		query.distinct();

		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		// Results are read in pages of 100, and each page is fetched complete before the next is
		// requested. An empty result gives an empty array.
		int pageSize = 100;
		IItemQueryPage page = queryService.queryItems(query, parameters, pageSize);
		List/*<IProcessArea>*/ userProcessAreas = new ArrayList();
		List/*<IItemHandle>*/ handles;
		final IRepositoryItemService itemService = ((IRepositoryItemService)getService(IRepositoryItemService.class));
		IItemServiceIterator iterator;
		if (page.getResultSize() > 0) {
			handles = page.getItemHandles();
			iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
					itemService, (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
			while (iterator.hasNext()) {
				userProcessAreas.add(iterator.next());
			}

			while (page.hasNext()) {
				page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), pageSize);
				handles = page.getItemHandles();
				iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
						itemService, (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
				while (iterator.hasNext()) {
					userProcessAreas.add(iterator.next());
				}
			}
		}

		return (IProcessArea[]) userProcessAreas.toArray(new IProcessArea[userProcessAreas.size()]);
	}

	/**
	 * Depth-first search that fetches each child team area and stops at the first area containing
	 * the user.
	 */
	private boolean hasMemberInHierarchy(IContributor user, ITeamArea teamArea, final ITeamAreaHierarchy teamAreaHierarchy) throws TeamRepositoryException {

		if (teamArea.hasMember(user)) return true;

		for (Iterator i = teamAreaHierarchy.getChildren(teamArea).iterator(); i.hasNext();) {
			ITeamAreaHandle childHandle = (ITeamAreaHandle)i.next();
			IRepositoryItemService itemService = ((IRepositoryItemService)getService(IRepositoryItemService.class));
			ITeamArea childTeamArea = (ITeamArea)itemService.fetchItem(childHandle, computeProperties(childHandle));
			if (hasMemberInHierarchy(user, childTeamArea, teamAreaHierarchy))
				return true;
		}

		return false;
	}

	/**
	 * The query runs before the transaction. Any repository failure is logged and not rethrown, so
	 * the check time stays where it was.
	 */
	public void processChangeEvents() {
		try {
			final ProcessChangeEventCheck eventCheck = getEventCheck();
			final IItemQueryResult result = queryNewChangeEvents(eventCheck);
			runInTransaction(false, new ITransactionRunnable() {
				public Object run() throws TeamRepositoryException {
					doProcessChangeEvents(result, eventCheck);
					return null;
				}
			});
		}
		catch (TeamRepositoryException ex) {
			getLog().error(Messages.getServerString("ProcessService.106"), ex); //$NON-NLS-1$
		}
	}

	/**
	 * Only events modified strictly after the stored next check time are returned, oldest first,
	 * in event categories from getProcessEventCategories. The stored time is bound as the single
	 * date-time argument.
	 */
	public IItemQueryResult queryNewChangeEvents( ProcessChangeEventCheck eventCheck) throws TeamRepositoryException {

		Timestamp lastTime = eventCheck.getNextCheckTime();
		BaseChangeEventQueryModel.ChangeEventQueryModel rootVar = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(rootVar);
		IPredicate predicate = rootVar.modified()._gt(query.newDateTimeArg());
		String[] processEventCategories = getProcessEventCategories();
		IPredicate enum_predicate = rootVar.eventCategory()._in(processEventCategories);
		query.filter(predicate._and(enum_predicate)).orderByAsc(rootVar.modified());
		IItemQueryResult result = ((IServerQueryService)getService(IServerQueryService.class)).uncommittedQueryItems(query, new Object[] {lastTime});
		return result;
	}

	/**
	 * Collects the id of every "event" and "projectEvent" configuration point. Duplicates
	 * collapse, elements without an id are skipped, and the order is unspecified.
	 */
	private String[] getProcessEventCategories() {
		final Set<String> eventCategories = new HashSet<String>();
		IConfigurationElement[] configPoints = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", "configurationPoints"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < configPoints.length; ++i) {
			IConfigurationElement configPoint = configPoints[i];
			String name = configPoint.getName();
			if ("event".equals(name) || "projectEvent".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				String id = configPoint.getAttribute("id"); //$NON-NLS-1$
				if (id != null) {
					eventCategories.add(id);
				}
			}
		}
		return eventCategories.toArray(new String[eventCategories.size()]);
	}

	/**
	 * Advances the check time to the newest modified time among the handled events. It starts from
	 * the stored time, so the check time never moves backwards. With no events, the same time is
	 * saved again.
	 */
	public void doProcessChangeEvents(IItemQueryResult result, ProcessChangeEventCheck eventCheck) throws TeamRepositoryException {
		final long[] lastModified = new long[1];
		lastModified[0] = eventCheck.getNextCheckTime().getTime();
		final IRepositoryItemService repoSvs = ((IRepositoryItemService)getService(IRepositoryItemService.class));
		while (result.hasNext()) {
			IItemHandle eventHandle = result.nextHandle();
			// Handles that are not change events are skipped. An event that cannot be fetched is
			// dropped and does not count towards the new check time.
			if (eventHandle instanceof IChangeEventHandle) {
				try {
					IChangeEvent event = (IChangeEvent) repoSvs.fetchItem(eventHandle, IRepositoryItemService.COMPLETE);
					doProcessChangeEvent(event, repoSvs);
					long modified = event.modified().getTime();
					if (modified > lastModified[0]) {
						lastModified[0] = event.modified().getTime();
					}
				}
				catch (ItemNotFoundException ignore) {
				}
			}
		}

		// Move the last check time up
		Timestamp previousCheckTime = eventCheck.getNextCheckTime();
		Timestamp newTime = new Timestamp(lastModified[0]);
		// The new time is set on a working copy and saved. The previous time is passed along so a
		// stale save can tell a concurrent update from one that did not move the time.
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		eventCheck.setNextCheckTime(newTime);
		saveProcessChangeEventCheck(eventCheck, previousCheckTime, repoSvs);
	}

	public void saveProcessChangeEventCheck(ProcessChangeEventCheck eventCheck, Timestamp previousCheckTime, final IRepositoryItemService itemService)
			throws TeamRepositoryException {	
		try {
			itemService.saveItem(eventCheck);
		}
		catch (StaleDataException exception) {
			// On a stale save, the stored item is read again. If its time differs from the one
			// read before processing, another run has already moved it, and the exception is
			// rethrown.
			ProcessChangeEventCheck retrievedCheck = (ProcessChangeEventCheck) itemService.fetchItem(eventCheck, IRepositoryItemService.COMPLETE);
			if (!previousCheckTime.equals(retrievedCheck.getNextCheckTime())) {
				throw exception;
			}
			// The stored time is unchanged, so the item is deleted and recreated. It receives the
			// time from the working copy, which is the newly computed time.
			resetEventCheck(eventCheck, itemService);	
		}
	}

	private void resetEventCheck( final ProcessChangeEventCheck eventCheck, final IRepositoryItemService itemService)
			throws TeamRepositoryException {
		Timestamp nextCheckTime = eventCheck.getNextCheckTime();
		itemService.deleteItem(eventCheck);
		createProcessChangeEventCheck(nextCheckTime, itemService);
	}

	/**
	 * Each event runs in its own transaction, so a failing area does not roll back others. An area
	 * that no longer exists is ignored.
	 */
	private void doProcessChangeEvent(IChangeEvent event, final IRepositoryItemService repoSvs) throws TeamRepositoryException {
		// Only events belonging to a process area are passed on to that area's server process
		IAuditableHandle areaHandle = event.getProcessArea();
		if (areaHandle instanceof IProcessAreaHandle) {
			try {
				final IAuditableHandle f_areaHandle = areaHandle;
				final IChangeEvent f_event = event;
				runInTransaction(false, new ITransactionRunnable() {
					public Object run() throws TeamRepositoryException {
						IProcessArea processArea = (IProcessArea) repoSvs.fetchItem(f_areaHandle, IRepositoryItemService.COMPLETE);
						IServerProcess serverProcess = getServerProcess(processArea);
						serverProcess.handleChangeEvent(f_event, processArea);
						return null;
					}});
			}
			catch (ItemNotFoundException ignore) {
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	//
	// Helper methods
	//
	// ///////////////////////////////////////////////////////////////////////////////////////

	public ProcessChangeEventCheck getEventCheck() throws TeamRepositoryException {
		ProcessChangeEventCheck eventCheck = null;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(BaseProcessChangeEventCheckQueryModel.ProcessChangeEventCheckQueryModel.ROOT);
		// Only the first stored check item is read. If none exists, one is created with time zero,
		// so every matching event after the epoch is processed.
		IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);
		final IRepositoryItemService service = ((IRepositoryItemService)getService(IRepositoryItemService.class));
		if (page.getResultSize() > 0) {
			eventCheck = (ProcessChangeEventCheck) service.fetchItem((ProcessChangeEventCheckHandle)page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
			eventCheck.setContextId(IContext.PUBLIC);
		}
		else {
			eventCheck = createProcessChangeEventCheck(new Timestamp(0l), service);
		}
		return eventCheck;
	}

	private ProcessChangeEventCheck createProcessChangeEventCheck(Timestamp nextCheckTime, final IRepositoryItemService service)
			throws TeamRepositoryException {
		IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProcessChangeEventCheck().getName(), "com.ibm.team.process"); //$NON-NLS-1$
		ProcessChangeEventCheck eventCheck = (ProcessChangeEventCheck) itemType.createItem();

		eventCheck.setNextCheckTime(nextCheckTime);
		eventCheck.setContextId(IContext.PUBLIC);
		eventCheck = (ProcessChangeEventCheck) service.saveItem(eventCheck);
		return eventCheck;
	}
	
	/**
	 * Returns silently unless the system property equals "true", ignoring case. Only then is
	 * JazzAdmins permission required.
	 */
	public void resetChangeEventQueue() throws TeamRepositoryException {

		// Resetting is only allowed when enabled through a system property
		String allowResetChangeEventQueue = System.getProperty("com.ibm.team.process.allowResetChangeEventQueue", Boolean.FALSE.toString()); //$NON-NLS-1$
		if (!allowResetChangeEventQueue.equalsIgnoreCase(Boolean.TRUE.toString())) return;

		IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
		permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$

		// Reset the queue with a timestamp just before the current time
		ProcessChangeEventCheck eventCheck = getEventCheck();
		// One millisecond before now, because the query uses a strictly-greater comparison. Events
		// from the current millisecond onward are still processed.
		Timestamp newTime = new Timestamp(new Date().getTime() - 1);
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		eventCheck.setNextCheckTime(newTime);
		((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItem(eventCheck);
	}

	/**
	 * Returns up to numPredecessors earlier states, newest first, excluding the given state. It
	 * stops at the first state with no predecessor. Zero or less returns an empty array.
	 */
	public IAuditable[] fetchPredecessorStates(IAuditable state, int numPredecessors, String[] properties) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		List/* IAuditable */predecessors = new ArrayList();
		while (predecessors.size() < numPredecessors) {
			IAuditableHandle predecessorHandle = state.getPredecessorState();
			if (predecessorHandle == null) {
				break;
			}
			state = (IAuditable)itemService.fetchState(predecessorHandle, properties);
			predecessors.add(state);
		}
		return (IAuditable[]) predecessors.toArray(new IAuditable[predecessors.size()]);
	}

	/**
	 * Walks back through predecessor states and keeps each state whose content under contentKey
	 * differs from its predecessor's. Each kept state is the oldest in a run of equal content, and
	 * the root state is always kept. For example, with C3(B), C2(B), C1(A), C0(A, no predecessor)
	 * and enough room, this returns [C2, C0]. The walk stops once numPredecessors states are
	 * collected, or at the first missing state, keeping what was found so far.
	 */
	public IProcessContainer[] fetchContentPredecessorStates(IProcessContainer state, int numPredecessors, String contentKey, String[] properties) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProcessContainer predecessor = null;
		List/* IProcessContainer */predecessors = new ArrayList();
		String stateContentUuid = getContentUuid(state, contentKey);
		boolean previousWas301Key = false;
		try {
			while (predecessors.size() < numPredecessors) {
				IAuditableHandle predecessorHandle = state.getPredecessorState();
				if (predecessorHandle == null) {
					predecessors.add(state);
					break;
				}
				predecessor = (IProcessContainer)itemService.fetchState(predecessorHandle, properties);
				String contentUuid = getContentUuid(predecessor, contentKey);

				// if there was no content with the key and the key is for 4.0 compiled.xml
				// fall back to the older compiled.xml key
				if (contentUuid == null && "com.ibm.team.internal.process.40.compiled.xml".equals(contentKey)) { //$NON-NLS-1$
					contentUuid = getContentUuid(predecessor, "com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$

					// compare against the current state's content under the older key as well
					if (!previousWas301Key) {
						stateContentUuid = getContentUuid(state, "com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
					}
					previousWas301Key = true;
				}
				else {
					previousWas301Key = false;
				}

				// When neither state has content, nothing is added. Content that disappears
				// between the two states counts as a change.
				if ((stateContentUuid != null && contentUuid == null)	|| (contentUuid != null && !contentUuid.equals(stateContentUuid))) {
					predecessors.add(state);
					stateContentUuid = contentUuid;
				}
				state = predecessor;
			}
		}
		catch (ItemNotFoundException ignore) {
		}
		return (IProcessContainer[]) predecessors.toArray(new IProcessContainer[predecessors.size()]);
	}

	/**
	 * Returns null when the key is null or the container has no content under it.
	 */
	private String getContentUuid(IProcessContainer area, String contentKey) {
		if (contentKey != null) {
			IContent content = (IContent) area.getProcessData().get(contentKey);
			if (content != null) {
				return content.getContentId().getUuidValue();
			}
		}
		return null;
	}

	public IOperationReport execute(ProcessRunnable runnable, String name) throws TeamRepositoryException {
		OperationAdviceManager manager = (OperationAdviceManager)ProcessServicePlugin.getDefault().getOperationAdviceManager();
		return manager.execute(runnable, name, null);
	}

	/**
	 * Same as execute, but the whole operation runs inside a write transaction.
	 */
	public IOperationReport executeInTransaction(final ProcessRunnable runnable, final String name) throws TeamRepositoryException {
		return (IOperationReport)runInTransaction(false, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				OperationAdviceManager manager = (OperationAdviceManager)ProcessServicePlugin.getDefault().getOperationAdviceManager();
				return manager.execute(runnable, name, null);
			}
		});
	}

	public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException {
		return ((ITransactionService) getService(ITransactionService.class)).runInTransaction(readOnly, runnable);
	}

	/**
	 * Defaults to a write transaction.
	 */
	public Object runInTransaction(ITransactionRunnable runnable) throws TeamRepositoryException	{
		return runInTransaction(false, runnable);
	}

	/**
	 * @param projectAreaHandle Handle to the project area from which to retrieve the iterations.
	 * @param projectAreaProperties Not used; the project area is fetched complete.
	 * @param developmentLineProperties Not used; the development lines are fetched complete.
	 * @param iterationProperties Not used here.
	 * @return The complete iteration (aka time-line) for the project area, including iteration types, development lines, and iterations.
	 */
	public IProcessItem[] fetchCompleteIterationStructure(IProjectAreaHandle projectAreaHandle, String[] projectAreaProperties, String[] developmentLineProperties, String[] iterationProperties)
	throws TeamRepositoryException {

		// The result order is the project area, its iteration types, then each development line
		// followed by its iterations.
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		List iterationStructure = new ArrayList();

		// Fetch and add the project area
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		iterationStructure.add(projectArea);

		// Fetch and add the iteration types
		IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
		// A single unreadable item fails the whole call instead of returning a partial time-line.
		if (iterationTypeHandles != null && iterationTypeHandles.length > 0) {
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationTypeHandles, IRepositoryItemService.COMPLETE);
			// Throw an exception if a permission denied result occurs. The user needs to at least have read access to the full time-line.
			if (fetchResult.getPermissionDeniedItems().size() > 0) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.167"), projectArea.getName())); //$NON-NLS-1$
			}
			List iterationTypes = fetchResult.getRetrievedItems();
			for (Iterator iterator = iterationTypes.iterator(); iterator.hasNext();) {
				IIterationType iterationType = (IIterationType) iterator.next();
				iterationStructure.add(iterationType);
			}
		}

		// Fetch and add the development lines
		IDevelopmentLineHandle[] developmentLineHandles = projectArea.getDevelopmentLines();
		if (developmentLineHandles != null && developmentLineHandles.length > 0) {
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(developmentLineHandles, IRepositoryItemService.COMPLETE);
			// Throw an exception if a permission denied result occurs. The user needs to at least have read access to the full time-line.
			if (fetchResult.getPermissionDeniedItems().size() > 0) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.168"), projectArea.getName())); //$NON-NLS-1$
			}
			List developmentLines = fetchResult.getRetrievedItems();
			for (Iterator iterator = developmentLines.iterator(); iterator.hasNext();) {
				IDevelopmentLine developmentLine = (IDevelopmentLine) iterator.next();
				iterationStructure.add(developmentLine);
				// Fetch and add the iterations for each development line
				fetchAllIterations(developmentLine.getIterations(), iterationStructure, itemService);
			}
		}

		return (IProcessItem[])iterationStructure.toArray(new IProcessItem[iterationStructure.size()]);
	}

}
