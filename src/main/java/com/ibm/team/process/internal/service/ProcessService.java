package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService {
    
    private static final String ID_SAVE_TEMPLATE_OPERATION = "com.ibm.team.process.server.saveProcessTemplate"; //$NON-NLS-1$
    
    private static final String PROJECTAREA_INIT_SERVICE = "projectAreaInitService"; //$NON-NLS-1$
    
    /** Categories of process change events */
    public final static List fgProcessChangeEventCategories;    
    
    
    
    
    static {
    	fgProcessChangeEventCategories = new ArrayList();    	
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.processCustomizationChanged"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.processSpecificationChanged"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.currentIterationChanged"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaCreated"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaDeleted"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaCreated"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaDeleted"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.membershipChanged"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.accessControlChanged"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.accessControlListChanged"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.serviceProviderChanged"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.commonPropertiesChanged"); //$NON-NLS-1$
    	fgProcessChangeEventCategories.add("com.ibm.team.process.service.processAreaArchivedChanged"); //$NON-NLS-1$
    }    
   
    
    private static final int EVENT_QUERY_PAGE_SIZE = 100;
    private static final int TEAM_AREAS_QUERY_PAGE_SIZE = 100;
    private static final int PROCESS_PROVIDER_QUERY_PAGE_SIZE = 100;
    
    private static final int NUMBER_OF_RETRIES = 5;
    
    /* Cache for process models */
    private ProcessModelCache fModelCache;
    
    /**
     * Cache for recently changed projects.
     */
    private IDistributedOperationService.IDistributedValue<ArrayList<String>> fGlobalCacheForRecentlyChangedProjects;
    private static final String SEPARATOR_VERTICAL_LINE = "|"; //$NON-NLS-1$
        
    //retry 5 times, with an interval of 500 for every retry.
    private static final int MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE = 5;
    private static final int INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE = 500;
        
    private static final String TEAM_INVITATION_CONFIGURATION_DATA_ID = "com.ibm.team.process.service.configurationData.teamInvitation"; //$NON-NLS-1$
           
    /**
     * Each saved item is checked from its own side. Containers check the attachments they list,
     * and attachments check the container they name, so a save holding either end of the
     * relationship is validated.
     */
    protected void validateAttachments(IProcessItem[] savedItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
	        if (item instanceof IProcessContainer) {
	        	validateContainerAttachments((IProcessContainer)item);
	        } else if (item instanceof IProcessAttachment) {
	            validateAttachment((IProcessAttachment)item);
	        }
		}
    }
    
    /**
     * Mirrors validateAttachments for project areas and project links.
     */
    private void validateProjectLinks(IProcessItem[] savedItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
	        if (item instanceof IProjectArea) {
	        	validateProjectLinks((IProjectArea)item);
	        } else if (item instanceof IProjectLink) {
	            validateProjectLink((IProjectLink)item);
	        }
		}
    }
    
    /**
     * Enforces the two-way link between a project area and its read access list: the area's list
     * must point back to the area, and a saved list must be the one its area names. A missing or
     * unreadable item on either side is reported as a validation error, not a permission error.
     */
    protected void validateReadAccessLists(IProcessItem[] savedItems) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
	        if (item instanceof IProjectArea) {
	        	IProjectArea area = (IProjectArea)item;
	        	IReadAccessListHandle accessListHandle = area.getReadAccessList();
	        	if (accessListHandle != null) {
	        	    IReadAccessList accessList = null;
	        	    try {
	        	        accessList = (IReadAccessList)itemService.fetchItem(accessListHandle, IRepositoryItemService.COMPLETE);	        		
	        	    } catch (ItemNotFoundException e) {
	        			// Both fetch failures are reported as invalid data naming the project
	        			// area, so callers see ProcessDataValidationException even when access was
	        			// denied.
	        			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.183"), item.getName()));  //$NON-NLS-1$
	        	    } catch (PermissionDeniedException e) {
	        			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.184"), item.getName())); //$NON-NLS-1$
	        	    }
	        		
	        		// Make sure the read access list references this project area
	        		if (!area.sameItemId(accessList.getProjectArea())) {
	        			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.185"), item.getName())); //$NON-NLS-1$
	        		}
	        	}
	        } else if (item instanceof IReadAccessList) {
	        	// Make sure this access list is associated with a project area via a bi-directional link
	        	IProjectArea projectArea = null;
	        	try {
	        		projectArea = (IProjectArea)itemService.fetchItem(((IReadAccessList)item).getProjectArea(), IRepositoryItemService.COMPLETE);
	        	} catch (ItemNotFoundException e) {
	    			// Unlike the branch above, these messages take no item name, since the project
	    			// area could not be read.
	    			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.186")); //$NON-NLS-1$
	   	    	} catch (PermissionDeniedException e) {
	    			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.187")); //$NON-NLS-1$
	        	}
	        	
	        	if (!item.sameItemId(projectArea.getReadAccessList())) {
	    			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.188"), projectArea.getName())); //$NON-NLS-1$
	        	}
	        }
	    }
    }
    
    /**
     * The reverse of validateContainerAttachments: a saved attachment must have a container, and
     * that container must list it. A missing container is a validation error; an unreadable one
     * stays a permission error, with the attachment path in the message.
     */
    private void validateAttachment(IProcessAttachment attachment) throws TeamRepositoryException {
    	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
    	IProcessContainerHandle containerHandle = (IProcessContainerHandle) attachment.getProcessContainer();
    	if (containerHandle == null) {
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.0"), attachment.getPath())); //$NON-NLS-1$
    	}
    	IProcessContainer container = null;
    	try {
    		container = (IProcessContainer) service.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
    	} catch (ItemNotFoundException e) {
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.133"), attachment.getPath())); //$NON-NLS-1$
    	} catch (PermissionDeniedException e) {
    		throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.134"), attachment.getPath())); //$NON-NLS-1$
    	}
    	IProcessAttachmentHandle[] attachmentHandles = container.getAttachments();
    	if (!containsHandle(attachmentHandles, attachment)) {
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.1"), attachment.getPath(), container.getName()));  //$NON-NLS-1$
    	}
    }
    
    /**
     * Enforces two rules on a container's attachments: each must name this container as its owner,
     * and no two may share a path. A single missing attachment fails the whole save as a
     * validation error, checked before permissions.
     */
    private void validateContainerAttachments(IProcessContainer container) throws TeamRepositoryException {
    	Set paths = new HashSet();
    	
    	
    	// Fetch the attachments that were saved
        IProcessAttachmentHandle[] attachmentHandles = container.getAttachments();
    	
    	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult fetchResult = service.fetchItemsPermissionAware(attachmentHandles, IRepositoryItemService.COMPLETE);
        if (fetchResult.getNotFoundItems().size() > 0) { 
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.2"), container.getName())); //$NON-NLS-1$
        }
    	// Permission failures stay PermissionDeniedException rather than becoming validation
    	// errors. The message differs for process areas and for other containers.
    	if (fetchResult.getPermissionDeniedItems().size() > 0) {
    		if (container instanceof IProcessArea) {
    		    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.135"), container.getName())); //$NON-NLS-1$ 		    	
    		} else {
    		    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.136"), container.getName())); //$NON-NLS-1$
    		}
    	}
    	// Check container constraint for attachments
    	List retrieved = fetchResult.getRetrievedItems();
    	Iterator itr = retrieved.iterator();
    	while (itr.hasNext()) {
    		IProcessAttachment attachment = (IProcessAttachment)itr.next();
    		// No duplicate attachments for a container
        	IProcessContainerHandle attachmentContainer =  attachment.getProcessContainer();
        	if (!container.sameItemId(attachmentContainer)) { 
        		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.3"), container.getName())); //$NON-NLS-1$
        	}
        	String path = attachment.getPath();
        	// Paths are compared by string equality through the set. For example, two attachments
        	// both at the same path under one container fail on the second one, whichever order
        	// the fetch returns them in.
        	if (!paths.add(path)) {
        		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.4"), path, container.getName())); //$NON-NLS-1$
        	}
    	}
    }
    
    /**
     * Every link a project area lists must exist, be readable, and name this area as its owner.
     */
    private void validateProjectLinks(IProjectArea projectArea) throws TeamRepositoryException {
    	// Fetch the links that were saved
        IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
    	
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult fetchResult = service.fetchItemsPermissionAware(projectLinks, IRepositoryItemService.COMPLETE);
        if (fetchResult.getNotFoundItems().size() > 0) { 
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.194"), projectArea.getName())); //$NON-NLS-1$
        }
    	if (fetchResult.getPermissionDeniedItems().size() > 0) {
   		    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.195"), projectArea.getName())); //$NON-NLS-1$ 		    	
    	}
    	// Check container constraint for links
    	List retrieved = fetchResult.getRetrievedItems();
    	Iterator itr = retrieved.iterator();
    	while (itr.hasNext()) {
    		IProjectLink link = (IProjectLink)itr.next();
    		IProjectAreaHandle linkProjectArea =  link.getProjectArea();
    		if (!projectArea.sameItemId(linkProjectArea)) { 
        		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.196"), projectArea.getName())); //$NON-NLS-1$
        	}
    	}
    }
    
    /**
     * Same two-way rule for project links: the link's project area must exist and must list the
     * link. An unreadable area is rethrown as PermissionDeniedException naming the link label.
     */
    private void validateProjectLink(IProjectLink link) throws TeamRepositoryException {
    	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
    	IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) link.getProjectArea();
    	if (projectAreaHandle == null) {
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.197"), link.getLabel())); //$NON-NLS-1$
    	}
    	IProjectArea projectArea = null;
    	try {
    		projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
    	} catch (ItemNotFoundException e) {
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.198"), link.getLabel())); //$NON-NLS-1$
    	} catch (PermissionDeniedException e) {
    		throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.199"), link.getLabel())); //$NON-NLS-1$
    	}
    	IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
    	if (!containsHandle(projectLinks, link)) {
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.200"), link.getLabel(), projectArea.getName()));  //$NON-NLS-1$
    	}
    }
    
	/**
	 * previousItems holds the stored state of the saved items, looked up by findItem, so removals
	 * can be detected. Checks run item by item, and the first failure stops the save.
	 */
	private void validateIterationStructure(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
	        if (item instanceof IProjectArea) {
	        	// Development lines are checked before iteration types, so a project area that
	        	// breaks both rules reports the development line error.
	        	validateProjectAreaDevelopmentLines((IProjectArea)item, previousItems) ;
        		validateProjectAreaIterationTypes((IProjectArea)item) ;
	        } else if (item instanceof IDevelopmentLine) {
	        	validateDevelopmentLine((IDevelopmentLine)item, previousItems);
	        } else if (item instanceof IIteration) {
	            validateIteration((IIteration)item, previousItems);
	        } else if (item instanceof IIterationType) {
	            validateIterationType((IIterationType)item);
	        }
		}
    }

    /**
     * Every iteration type a project area lists must belong to that area. While the area is
     * archived, each type must be archived too; an unarchived area places no archive constraint on
     * its types.
     */
    private void validateProjectAreaIterationTypes(IProjectArea projectArea) throws TeamRepositoryException {
    	boolean projectAreaArchived = projectArea.isArchived();
    	
    	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult fetchResult = service.fetchItemsPermissionAware(projectArea.getIterationTypes(), IRepositoryItemService.COMPLETE);
        if (fetchResult.getNotFoundItems().size() > 0) { 
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.110"), projectArea.getName())); //$NON-NLS-1$
        }
    	// Not-found types are reported before permission problems, so a save with both kinds of
    	// failure gets the validation error.
    	if (fetchResult.getPermissionDeniedItems().size() > 0) {
    	    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.137"), projectArea.getName())); //$NON-NLS-1$
    	}
   		List list = fetchResult.getRetrievedItems();
   		Iterator iter = list.iterator();
   		while (iter.hasNext()) {
   			IIterationType iterationType = (IIterationType)iter.next();
   			if (!projectArea.sameItemId(iterationType.getProjectArea())) {
        		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.116"), projectArea.getName(), iterationType.getId())); //$NON-NLS-1$
   			}
   			if (projectAreaArchived && !iterationType.isArchived()) {
        		 throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.118"), projectArea.getName(), iterationType.getId())); //$NON-NLS-1$
   			}
   		}
    }
    
    /**
     * Checks the development lines a saved project area lists. Every listed line must exist, be
     * readable, point back to this area, and be archived whenever the area is. A line may leave
     * the list only if it no longer points to this area. If a project development line is set, it
     * must be one of the listed lines.
     */
    private void validateProjectAreaDevelopmentLines(IProjectArea projectArea, List previousItems) throws TeamRepositoryException {
    	IDevelopmentLineHandle[] handles = projectArea.getDevelopmentLines();
    	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult fetchResult = service.fetchItemsPermissionAware(handles, IRepositoryItemService.COMPLETE);
        if (fetchResult.getNotFoundItems().size() > 0) { 
    		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.5"), projectArea.getName())); //$NON-NLS-1$
        }
    	if (fetchResult.getPermissionDeniedItems().size() > 0) {
    	    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.138"), projectArea.getName())); //$NON-NLS-1$
    	}
   		List list = fetchResult.getRetrievedItems();
   		
   		// A development line that belongs to this project area must not be removed from it
   		IProjectArea previousProjectArea = (IProjectArea)findItem(projectArea, previousItems);
   		if (previousProjectArea != null) {
   			IDevelopmentLineHandle[] previousHandles = previousProjectArea.getDevelopmentLines();
   			// With no previous state, or a previous state with no lines, nothing can have been
   			// removed, so the removal check is skipped.
   			if (previousHandles.length > 0) {
   				// The retrieved list matches the listed handles one for one here, because any
   				// not-found or denied line has already thrown above.
   				IDevelopmentLine[] currentDevelopmentLine = (IDevelopmentLine[]) list.toArray(new IDevelopmentLine[list.size()]);
   	   			List removed = new ArrayList();
   				for (int i = 0; i < previousHandles.length; i++) {
   					IDevelopmentLineHandle handle = previousHandles[i];
   					if (!containsHandle(currentDevelopmentLine, handle)) {
   						removed.add(handle);
   					}
				}
   	   			// Only lines that still name this project area block the save. A line whose own
   	   			// project area was changed elsewhere can drop out of the list. Fetch failures here
   	   			// are not caught, so a removed line that is missing or unreadable propagates its
   	   			// ItemNotFoundException or PermissionDeniedException unchanged.
   	   			Iterator iter = removed.iterator();
   	   			while (iter.hasNext()) {
   	   				IDevelopmentLineHandle lineHandle = (IDevelopmentLineHandle)iter.next();
   	   				IDevelopmentLine developmentLine = (IDevelopmentLine) service.fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
   	   				// Only check if item was in this projectArea
   	   				if (projectArea.sameItemId(developmentLine.getProjectArea())) {
   	   					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.49"), developmentLine.getLabel(), projectArea.getName()));  //$NON-NLS-1$
   	   				}
   	   			}
   			}
   		}
   		
   		Iterator iter = list.iterator();
   		while (iter.hasNext()) {
   			IDevelopmentLine item = (IDevelopmentLine)iter.next();
   			if (!projectArea.sameItemId(item.getProjectArea())) {
        		throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.6"), projectArea.getName(), item.getLabel())); //$NON-NLS-1$
   			}
   			// The archive rule runs in one direction only: an archived line under an active area
   			// is allowed.
   			if (projectArea.isArchived() && !item.isArchived()) {
        		 throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.7"), projectArea.getName(), item.getLabel())); //$NON-NLS-1$
   			}
   		}
   		// Ensure project development line was set correctly
		IDevelopmentLineHandle lineHandle = (IDevelopmentLineHandle)projectArea.getProjectDevelopmentLine();				
   		// A null project development line means none is set and is accepted. When set, it is
   		// compared by item id against the current handles, not the retrieved items, so its
   		// position in the list does not matter.
   		if (lineHandle != null) {
   			// Line must be in developmentLines for project area
   			boolean found = false;
   			for (int i = 0; i < handles.length; i++) {
   				if (lineHandle.sameItemId(handles[i])) {
   					found = true;
   					break;
   				}
			}
   			if (!found) {
        		 throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.191"), projectArea.getName())); //$NON-NLS-1$
   			}
   		}
    }
}
