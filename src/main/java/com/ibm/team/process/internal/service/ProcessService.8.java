package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessDefinitionDeleteParticipantService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext,
        IProcessInternalServerService {

	/**
	 * Removes the project link from its project area and deletes the link.
	 * 
	 * @param link The project link to delete.
	 * @param recursively Whether the deletion should be allowed if there are items that refer to the link.
	 * @param changeReport The report to which changes should be reported.
	 * @throws TeamRepositoryException A problem occurred during the deletion.
	 */
	private void deleteProjectLink(IProjectLink link, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
	    IProjectAreaHandle projectHandle = link.getProjectArea();
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
	    // A link without a project area is deleted without touching any area. Otherwise the area
	    // is updated and saved before the link itself is deleted.
	    if (projectHandle != null) {
	        IProjectArea projectArea = (IProjectArea)service.fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
	        projectArea = (IProjectArea)projectArea.getWorkingCopy();
	        projectArea.removeProjectLink(link);
	        changeReport.addUpdated(service.saveItem(projectArea));
	    }
		
		changeReport.addDeleted(link);
		service.deleteItem(link);
	}
	    
    /**
     * Deletes the given development line.
     * 
     * @param line The development line to delete.
     * @param recursively Whether the deletion should be allowed if there are items that refer to the development line,
     * 			such as its iterations.
     * @param changeReport The report to which changes should be reported.
     * @throws TeamRepositoryException A problem occurred during the deletion.
     */
	private void deleteDevelopmentLine(IDevelopmentLine line, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IIterationHandle[] iterHandles = line.getIterations();
		// With recursively false, a line that has iterations is refused before anything is
		// changed.
		if (iterHandles.length > 0) {
	        if (!recursively) {
	            throw new TeamRepositoryException(Messages.getClientString("ProcessService.72")); //$NON-NLS-1$
	        }
	        
        	// All descendants are collected before any is deleted, so a permission-denied
        	// iteration anywhere under the line aborts with nothing deleted yet. In the list each
        	// iteration is followed by its own descendants, and deletion follows that order,
        	// parents first.
        	ArrayList allChildren = new ArrayList();
        	for(int i = 0 ; i < iterHandles.length; i++){
	        	IIteration child = (IIteration) service.fetchItem(iterHandles[i], IRepositoryItemService.COMPLETE);
	        	allChildren.add(child);
	        	addAllChildren(child, allChildren, service);
        	}
        	
        	Iterator iter = allChildren.iterator();
        	while (iter.hasNext()) {
        		IIteration childIteration = (IIteration) iter.next();
        		changeReport.addDeleted(childIteration);
        		service.deleteItem(childIteration);
        	}
		}

		IProjectArea area = (IProjectArea)service.fetchItem(line.getProjectArea(), IRepositoryItemService.COMPLETE);
		IDevelopmentLineHandle[] currents = area.getDevelopmentLines();
		if (currents.length > 0) {
			// The length check above is needed because for an empty array the capacity
			// currents.length - 1 would be negative, and the ArrayList constructor throws on that.
			// The capacity assumes the line appears once; if it is absent the list just grows.
			List<IDevelopmentLineHandle> remaining = new ArrayList<IDevelopmentLineHandle>(currents.length - 1);
			for (int i = 0; i < currents.length; i++) {
				IDevelopmentLineHandle currentHandle = currents[i];
				if (!line.sameItemId(currentHandle)) {
					remaining.add(currentHandle);
				}
			}
			
			area = (IProjectArea)area.getWorkingCopy();
			area.setDevelopmentLines(remaining.toArray(new IDevelopmentLineHandle[remaining.size()]));
            // The project development line must not keep pointing at the deleted line, so it is
            // cleared in the same save as the list update.
            if (line.sameItemId(area.getProjectDevelopmentLine())) { 
                area.setProjectDevelopmentLine(null);
            }
			changeReport.addUpdated(service.saveItem(area));
		}

		changeReport.addDeleted(line);
        service.deleteItem(line);
    }
    
    /**
     * Deletes the given iteration.
     * 
     * @param iteration The iteration to delete.
     * @param recursively Whether the deletion should be allowed if there are items that refer to the iteration.
     * @param changeReport The report to which changes should be reported.
     * @throws TeamRepositoryException A problem occurred during the deletion.
     */
	private void deleteIteration(IIteration iteration, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// first delete the children
        IIterationHandle[] childHandles = iteration.getChildren();
        // With recursively false, an iteration that has children is refused before anything is
        // changed.
        if (childHandles.length > 0) {
            if (!recursively) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.73")); //$NON-NLS-1$
            }
            
        	// Unlike deleteDevelopmentLine, the iteration itself is not collected here; its
        	// descendants go first, and the iteration is unlinked and deleted below.
        	ArrayList allChildren = new ArrayList();
    		addAllChildren(iteration, allChildren, service);
        	
        	Iterator iter = allChildren.iterator();
        	while (iter.hasNext()) {
        		IIteration childIteration = (IIteration) iter.next();
        		changeReport.addDeleted(childIteration);
        		service.deleteItem(childIteration);
        	}
        }
        
        // A top-level iteration has no parent and is listed directly on its development line, so
        // that list is updated instead of a parent's children.
        IIterationHandle parentHandle = iteration.getParent();
        if (parentHandle != null) {
	        IIteration parent = (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
	        IIterationHandle[] currents = parent.getChildren();
			if (currents.length > 0) {
				// Same guard as in deleteDevelopmentLine: an empty array would give a negative
				// capacity.
				List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
				for (int i = 0; i < currents.length; i++) {
					IIterationHandle currentHandle = currents[i];
					if (!iteration.sameItemId(currentHandle)) {
						remaining.add(currentHandle);
					}
				}
				
				parent = (IIteration)parent.getWorkingCopy();
				parent.setChildren(remaining.toArray(new IIterationHandle[remaining.size()]));
				changeReport.addUpdated(service.saveItem(parent));
			}
	    } else {
			IDevelopmentLine line = (IDevelopmentLine)service.fetchItem(iteration.getDevelopmentLine(), IRepositoryItemService.COMPLETE);
			IIterationHandle[] currents = line.getIterations();
			if (currents.length > 0) {
				List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
				for (int i = 0; i < currents.length; i++) {
					IIterationHandle currentHandle = currents[i];
					if (!iteration.sameItemId(currentHandle)) {
						remaining.add(currentHandle);
					}
				}
				line = (IDevelopmentLine)line.getWorkingCopy();
				line.setIterations(remaining.toArray(new IIterationHandle[remaining.size()]));
				changeReport.addUpdated(service.saveItem(line));
			}
	    }

		changeReport.addDeleted(iteration);        
		service.deleteItem(iteration);
	}
    
    /**
     * Helper method that collects all descendants of an iteration.
     * 
     * @param iteration An iteration.
     * @param collector A list in which the collected descendants are placed.
     * @param service The repository service.
     * @throws TeamRepositoryException An exception occurred.
     */
    private void addAllChildren(IIteration iteration, List collector, IRepositoryItemService service) throws TeamRepositoryException {
    	IFetchResult fetchResult = service.fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
    	if (fetchResult.getPermissionDeniedItems().size() > 0) {
    			// Descendants the caller may not access cannot be collected, so the
    			// iteration's descendants cannot all be handled.
    			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.163"), iteration)); //$NON-NLS-1$
    	}
    	// Only direct children are fetched here; the recursion reaches deeper levels, so the
    	// collector ends up in pre-order, each iteration followed by all of its descendants. The
    	// iteration passed in is never added itself. An exception thrown deep in the recursion
    	// leaves the collector partly filled, which is why callers delete only after collection
    	// completes.
    	List children = fetchResult.getRetrievedItems();
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            IIteration child = (IIteration) iterator.next();
        	collector.add(child);
        	addAllChildren(child, collector, service);
        }
    }

    /**
     * Deletes the given project area.
     * 
     * @param projectArea The project area to delete.
     * @param recursively Whether the deletion should be allowed if there are items that refer to the project area,
     * 			such as a team area.
     * @param changeReport The report to which changes should be reported.
     * @throws TeamRepositoryException A problem occurred during the deletion.
     */
	private void deleteProjectArea(IProjectArea projectArea, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// delete the team areas
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		List teamAreaHandles = hierarchy.getTeamAreas();
		if (!teamAreaHandles.isEmpty()) {
	        if (!recursively) {
	            throw new TeamRepositoryException(Messages.getClientString("ProcessService.74")); //$NON-NLS-1$
	        }

	        // Team areas are deleted directly, with no hierarchy edits, because the project area
	        // holding the hierarchy is itself deleted at the end of this method. Null entries from
	        // the fetch iterator are skipped.
	        IItemHandle[] handles = (IItemHandle[])teamAreaHandles.toArray(new IItemHandle[teamAreaHandles.size()]);
	        IItemServiceIterator itemIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class),
	                        handles, 
	                        IRepositoryItemService.COMPLETE);
	                    
	        while (itemIterator.hasNext()) {
	            IItem area = itemIterator.next();                
	            if (area != null) {
				    deleteProcessArea((IProcessArea)area, changeReport);
	            }
	        }
		}		

		// delete the development lines
        IDevelopmentLineHandle[] devLineHandles = projectArea.getDevelopmentLines();
        if (devLineHandles.length > 0) {
            if (!recursively) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.75")); //$NON-NLS-1$
            }
            
        	// Each deleteDevelopmentLine call fetches the project area again, removes the line's
        	// handle and saves it, so the area is saved once per line before it is deleted.
        	for (int i = 0; i < devLineHandles.length; i++) {
        		IDevelopmentLine line = (IDevelopmentLine)service.fetchItem(devLineHandles[i], IRepositoryItemService.COMPLETE);
				deleteDevelopmentLine(line, recursively, changeReport);
    		}
        }
        
		// delete the process attachments
        IProcessAttachmentHandle[] attachmentHandles = projectArea.getAttachments();
        if (attachmentHandles.length > 0) {
            if (!recursively) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.76")); //$NON-NLS-1$
            }
            
        	for (int i = 0; i < attachmentHandles.length; i++) {
				service.deleteItem(attachmentHandles[i]);
    		}
        }

		// delete the iteration types
        IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
        if (iterationTypeHandles.length > 0) {
            if (!recursively) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.117")); //$NON-NLS-1$
            }
            
        	for (int i = 0; i < iterationTypeHandles.length; i++) {
				service.deleteItem(iterationTypeHandles[i]);
    		}
        }
        
        IReadAccessListHandle readAccessList = projectArea.getReadAccessList();
        if(readAccessList != null){
            service.deleteItem(readAccessList);
        }

		// Remove the context mapping. 
		String contextURL = computeURL(projectArea);
        IInternalContextManagerService contextManager = (IInternalContextManagerService) getService(IInternalContextManagerService.class);
		contextManager.removeContextURLMapping(contextURL);

		// Delete the project links of this project area.
        IProjectLinkHandle[] links = projectArea.getProjectLinks();
		// With recursively false, every earlier check throws on the first non-empty category, so
		// this one is reached only when those were all empty; by then the read access list and the
		// context mapping have already been removed.
		if (links.length > 0) {
            if (!recursively) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.206")); //$NON-NLS-1$
            }
        	
        	for (int i = 0; i < links.length; i++) {
        		service.deleteItem(links[i]);
        	}
		}

		// Release the reference to the remote process provider cache item.
		IProcessProviderCacheItemHandle cacheHandle = ((ProjectArea)projectArea).getRemoteProcessProvider();
	    if (cacheHandle != null) {
	    	try {
		        ProcessProviderCacheItem cache = (ProcessProviderCacheItem) service.fetchItem(cacheHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
		        cache.decrementReferenceCount();
		        if (cache.isNotReferenced()) {
		        	service.deleteItem(cache);
		        } else {
			        service.saveItem(cache);
		        }
	    	}catch(ItemNotFoundException ex){
	    		// a missing cache item is not an error condition
	    	}
	    }

		// Delete the project area itself and send the deletion notification.
        deleteProcessArea(projectArea, changeReport);
	}	
    
    /**
     * Deletes the given team area.
     * 
     * @param teamArea The team area to delete.
     * @param recursively Whether the deletion should be allowed if there are items that refer to the team area,
     * 			such as a process attachment.
     * @param changeReport The report to which changes should be reported.
     * @throws TeamRepositoryException A problem occurred during the deletion.
     */
	private void deleteTeamArea(ITeamArea teamArea, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// delete the process attachments
        IProcessAttachmentHandle[] attachmentHandles = teamArea.getAttachments();
        if (attachmentHandles.length > 0) {
            if (!recursively) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.77")); //$NON-NLS-1$
            }
            
        	for (int i = 0; i < attachmentHandles.length; i++) {
				service.deleteItem(attachmentHandles[i]);
    		}
        }
        
        // All hierarchy changes for the whole subtree are made on this one working copy and saved
        // once at the end.
        IProjectArea projectArea = (IProjectArea)service.fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        IProjectArea mutableCopy = (IProjectArea)projectArea.getWorkingCopy();

		// Remove the hierarchy data
		ITeamAreaHierarchy hierarchy = mutableCopy.getTeamAreaHierarchy();
        // The parent is read from the hierarchy before any change, so kept children can be moved
        // to it.
        deleteTeamArea(teamArea, recursively, hierarchy.getParent(teamArea), hierarchy, mutableCopy, changeReport);

        changeReport.addUpdated(service.saveItem(mutableCopy));
    }

    /**
     * Deletes the given team area, and its child team areas if recursively is set.
     * 
     * @param teamArea The team area to delete.
     * @param recursively Whether the child team areas should be deleted as well.
     * @param parentHandle The handle of the parent.
     * @param hierarchy The team area hierarchy
     * @param projectArea The project area whose hierarchy manages the team area
     * @param changeReport The report to which changes should be reported
     * @throws TeamRepositoryException A problem occurred during the deletion.
     */
	private void deleteTeamArea(ITeamArea teamArea, boolean recursively, ITeamAreaHandle parentHandle,
				ITeamAreaHierarchy hierarchy, IProjectArea projectArea, IItemChangeReport changeReport) throws TeamRepositoryException {

		// delete all the child team areas
		Set childHandles = hierarchy.getChildren((ITeamAreaHandle)teamArea.getItemHandle());
		// Without recursively, child team areas do not make the delete fail: they are kept and
		// moved up to this area's parent, or to the root. Only attachments make a non-recursive
		// team area delete throw.
		if (!recursively || childHandles.isEmpty()) {
			deleteTeamArea(teamArea, parentHandle, childHandles, hierarchy, projectArea, changeReport);
		} else {
		    IItemHandle[] children = (IItemHandle[])childHandles.toArray(new IItemHandle[childHandles.size()]);
		    IItemServiceIterator childIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class),
		                    children, 
		                    IRepositoryItemService.COMPLETE);			
		    while (childIterator.hasNext()) {
		        IItem item = childIterator.next();                
		        if (item != null) {
		            // Each child gets this team area as its parent handle, so its own subtree is
		            // handled the same way; children leave the hierarchy before their parent does.
		            deleteTeamArea((ITeamArea)item, recursively, (ITeamAreaHandle)teamArea.getItemHandle(), hierarchy, projectArea, changeReport);
		        }
		    }		    
			
			// pass null here to indicate that the child nodes have already been deleted
			deleteTeamArea(teamArea, parentHandle, null, hierarchy, projectArea, changeReport);
		}
	}

    /**
     * Deletes the given team area, moving its children to its parent or to the root.
     * 
     * @param teamArea The team area to delete.
     * @param parentHandle The handle of the parent.
     * @param childHandles The handles of the children. If a null value is provided, the children have been already deleted.
     * @param hierarchy The team area hierarchy
     * @param projectArea The project area whose hierarchy manages the team area
     * @param changeReport The report to which changes should be reported
     * @throws TeamRepositoryException A problem occurred during the deletion.
     */
	private void deleteTeamArea(ITeamArea teamArea, ITeamAreaHandle parentHandle, Set childHandles,
				ITeamAreaHierarchy hierarchy, IProjectArea projectArea, IItemChangeReport changeReport) throws TeamRepositoryException {

		// Children are moved before remove is called, so they are never left under an area that is
		// no longer in the hierarchy. A null set means the children were already deleted and
		// nothing is moved.
		if (childHandles != null && !childHandles.isEmpty()) {
			Iterator e = childHandles.iterator();
			while (e.hasNext()) {
				ITeamAreaHandle child = (ITeamAreaHandle)e.next();
				if (parentHandle != null) {
					hierarchy.reparent(parentHandle, child);
				} else {
					hierarchy.promoteToRoot(child);
				}
			}
		}
		hierarchy.remove((ITeamAreaHandle)teamArea.getItemHandle());
		
		deleteProcessArea(teamArea, changeReport);
	}
	
    /**
     * Deletes a process area
     * @param processArea The process area to delete.
     * @param changeReport The report to which changes should be reported.
     * @throws TeamRepositoryException A problem occurred during the deletion.
     */
	private void deleteProcessArea(IProcessArea processArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The notification is generated only after the item is deleted and recorded in the change
        // report.
        service.deleteItem(processArea.getItemHandle());
		changeReport.addDeleted(processArea);    
        generateDeletedNotification(processArea);
	}
    
    /**
     * Deletes the given process definition.
     * @param definition The process definition to delete.
     * @param recursively Whether the deletion should be allowed if there are items that refer to the process definition,
     * 			such as a process attachment.
     * @param changeReport The report to which changes should be reported.
     * @throws TeamRepositoryException A problem occurred during the deletion.
     */
    private void deleteProcessDefinition(IProcessDefinition definition, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {

    	BaseProjectAreaQueryModel.ProjectAreaQueryModel paqm = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
    	IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(paqm);
    	IItemHandleInputArg definitionHandleInputArg = query.newItemHandleArg();
    	query.filter(paqm.processDefinition()._eq(definitionHandleInputArg));
		// A page size of 1 is enough: any project area that uses the definition blocks the delete,
		// and the first one found names it in the message. This check applies even when
		// recursively is true.
		IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, new Object[] {definition}, 1);
    	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
    	if (page.getResultSize() > 0) {
            IProjectArea area = (IProjectArea)service.fetchItem(
            	(IProjectAreaHandle)page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.78"),  //$NON-NLS-1$
                                                            area.getName()));
		}
		
		IProcessAttachmentHandle[] attachmentHandles = definition.getAttachments();
		if (attachmentHandles.length > 0) {
            if (!recursively) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.79")); //$NON-NLS-1$
            }
            
        	for (int i = 0; i < attachmentHandles.length; i++) {
				service.deleteItem(attachmentHandles[i]);
    		}
        }
        
		// The definition is deleted before the participants run, so they get only its id, captured
		// as a final string for the anonymous class.
		service.deleteItem(definition);
		changeReport.addDeleted(definition);
		
		try {
			final String definitionId = definition.getItemId().getUuidValue();
			
			final TeamRepositoryException[] tre = new TeamRepositoryException[1];
			
			ProcessDefinitionDeleteParticipantRegistry registry = new ProcessDefinitionDeleteParticipantRegistry();
			IProcessDefinitionDeleteParticipantService[] participants = registry.getDeleteParticipants();
			
			// SafeRunner keeps one failing participant from stopping the others. Only the first
			// failure is kept, wrapped in a TeamRepositoryException if it is not one, and thrown
			// after all participants have run.
			for (final IProcessDefinitionDeleteParticipantService participant : participants) {
					SafeRunner.run(new ISafeRunnable() {
	
						public void handleException(Throwable e) {
							if (tre[0] == null) {
								if (!(e instanceof TeamRepositoryException)) {
									tre[0] = new TeamRepositoryException(e);
								} else {
									tre[0] = (TeamRepositoryException)e;
								}
							}
						}
	
						public void run() throws Exception {
							participant.deleteParticipant(definitionId);
						}
	
					});
				}

				if (tre[0] != null) {
					throw tre[0];
				}
		} catch (CoreException e) {
			throw new TeamRepositoryException(e);
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}
        
    }
        
    @Override
    public IProcessDefinition findProcessDefinition(String processId, String owningApplicationKey, String[] properties) throws TeamRepositoryException {
        // The lookup uses the unique id built from processId and owningApplicationKey, not
        // processId alone.
        String uniqueProcessId = ApplicationVisibilityUtil.constructUniqueProcessId(processId, owningApplicationKey, this);
        return findProcessDefinitionByUniqueProcessId(uniqueProcessId, properties);
    }

    public IProcessDefinition findProcessDefinitionByUniqueProcessId(String uniqueProcessId, String[] properties) throws TeamRepositoryException {
    	BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel pdqm = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
    	IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(pdqm);
    	query.filter(pdqm.uniqueProcessId()._eq(query.newStringArg()));
		// Two results are requested so an ambiguous id can be told apart from a unique one: a
		// definition is returned only when exactly one matches, and null for none or several.
		IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, new Object[] {uniqueProcessId}, 2);

		if (page.getResultSize() == 1) {
		    return (IProcessDefinition)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)page.getItemHandles().get(0), properties);
		}
		return null;
    }
    // Necessary interface implementations     
    
    /**
     * @see IProcessServerService#getServerProcess(IProcessArea)
     */
    @Override
    public IServerProcess getServerProcess(IProcessArea processArea) throws TeamRepositoryException {
            
        // Get the project area.
        IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
        IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) repositoryService.fetchItem(projectAreaHandle, computeProperties(projectAreaHandle));
        IContentService contentService = (IContentService) getService(IContentService.class);
        IContributor contributor = (IContributor) repositoryService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
        ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        // A new ServerProcess is built on every call, bound to the currently authenticated
        // contributor.
        ServerProcess process = new ServerProcess(projectArea, new ServerProcessContext(this, repositoryService, contentService, licenseService, contributor, getModelCache(), queryService, this));
                
        return process;
    }

	@Override
	public IDevelopmentLine getDevelopmentLine(IProcessArea processArea) throws TeamRepositoryException {
		IDevelopmentLineHandle handle;
		// A team area gets its development line from its project area's hierarchy. Any other
		// process area is cast to IProjectArea, so a third kind would fail with
		// ClassCastException.
		if (processArea instanceof ITeamArea) {
			IProjectArea projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			handle = projectArea.getTeamAreaHierarchy().getDevelopmentLine((ITeamArea)processArea);
		} else {
            handle = ((IProjectArea)processArea).getProjectDevelopmentLine();
	    }
        // No development line assigned yields null without a fetch.
        if (handle == null) {
            return null;
        }
        return (IDevelopmentLine)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
	}
}
