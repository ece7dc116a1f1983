package com.ibm.team.process.internal.service;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.admin.resources.IterationResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService 
                         implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService
{
    private static final String ENABLE_ACCESS_GROUP_EXTENSION_POINT_ID = "enableAccessGroup";  //$NON-NLS-1$
    
    private static final String WEB_UI_OPERATION_BEHAVIOR_CONFIGURATION_EXTENSION_POINT_ID = "enableWebUIOperationBehaviorConfiguration";  //$NON-NLS-1$
    
    private static final String ECLIPSE_CLIENT_CONNECTION_EXTENSION_POINT_ID = "enableEclipseClientConnection";  //$NON-NLS-1$
   
    /**
     * Returns null when there is no friends configuration or no friend matches the OAuth domain.
     */
    @Override
    public String getTitleForRemoteServer(String remoteServerId)
    {
        String title = null;
        FriendsConfig config = FriendsConfig.getFriendsConfig();
        if (config != null){
            IFriend friend = config.getFriendMatchForOauthDomain(remoteServerId);
            if (friend != null){
                title = friend.getTitle();
            }	    	
        }
        return title;
    }

    /**
     * Returns null when the definition has no attachment at the participant's path, or the
     * attachment has no content.
     */
    public byte[] getTemplatizationData(IProcessDefinitionHandle handle, String templatizationParticipantId) throws TeamRepositoryException {
    	
    	String attachmentPath = ProcessTemplatizationParticipantUtil.createProcessAttachmentPath(templatizationParticipantId);
    	IProcessAttachment attachment = getProcessAttachment(handle, attachmentPath);
    	if (attachment != null ) {
			IContent content = attachment.getContent();
    		if (content != null) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				IContentService contentService = (IContentService) getService(IContentService.class);
				contentService.retrieveContent(content, byteStream);
	    		byte[] processTemplatizationData = byteStream.toByteArray();
	    		return processTemplatizationData;
    		}
    	}
    	
    	return null;
    }
    
	public void set30Specification(IContent specification, IProjectArea area,
			boolean isCopyNeeded) throws TeamRepositoryException {
		IContent specificationContent;
		// Without a copy, the area's process data refers to the same content as the caller's.
		if (isCopyNeeded) 
			specificationContent = copyContent(specification, null);
		else
			specificationContent = specification;
		area.getProcessData().put("com.ibm.team.internal.process.compiled.xml", specificationContent); //$NON-NLS-1$
	}
	
	/**
	 * Enabled only outside JTS mode and only when at least one extension contributes to the point.
	 */
	public boolean isAccessGroupEnabled() throws TeamRepositoryException {
		boolean enabled = false;
		if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
			IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", ENABLE_ACCESS_GROUP_EXTENSION_POINT_ID); //$NON-NLS-1$
			if (point != null) {
				IExtension[] extensions = point.getExtensions();
				if (extensions != null && extensions.length > 0) {
					enabled = true;
				}
			}			
		}
		return enabled;
	}
	
	/**
	 * Same rule as isAccessGroupEnabled, for the Web UI operation behavior point.
	 */
	public boolean isWebUIOperationBehaviorConfigurationEnabled() throws TeamRepositoryException {
		boolean enabled = false;
		if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
			IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", WEB_UI_OPERATION_BEHAVIOR_CONFIGURATION_EXTENSION_POINT_ID); //$NON-NLS-1$
			if (point != null) {
				IExtension[] extensions = point.getExtensions();
				if (extensions != null && extensions.length > 0) {
					enabled = true;
				}
			}
		}
		return enabled;
	}
	
    public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributorHandles, IProcessAreaHandle projectAreaHandle, String[] roleIDs) throws TeamRepositoryException {

        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessArea projectArea = (IProcessArea) itemService.fetchItem(projectAreaHandle, null);
        
        IServerProcess serverProcess = getServerProcess(projectArea);
        
        IContributorHandle[] handles = serverProcess.getContributorsWithRole(contributorHandles, projectArea, roleIDs);
        
        return handles;
    }
    
	public boolean useThinClientProcess() {
		return true;
	}
	
	/**
	 * Same rule as isAccessGroupEnabled, for the Eclipse client connection point.
	 */
	public boolean isEclipseClientConnectionEnabled() throws TeamRepositoryException {
		boolean enabled = false;
		if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
			IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.process.service", ECLIPSE_CLIENT_CONNECTION_EXTENSION_POINT_ID); //$NON-NLS-1$
			if (point != null) {
				IExtension[] extensions = point.getExtensions();
				if (extensions != null && extensions.length > 0) {
					enabled = true;
				}
			}
		}
		return enabled;
	}

	@Override
	public IIterationType[] getInheritedIterationTypes(
			IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		// A handle with a state id fetches exactly that state; otherwise the current state is
		// fetched.
		if (projectAreaHandle.hasStateId()) {
			projectArea = (IProjectArea) itemService.fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE);
		} else {
			projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		}
		
		// The local process provider takes precedence; the remote one is used only when no local
		// one is set.
		IItemHandle processProviderHandle = ((ProjectArea)projectArea).getProcessProvider();
		if (processProviderHandle == null) {
			processProviderHandle = ((ProjectArea)projectArea).getRemoteProcessProvider();
		}
		
		IProcessProvider processProvider = null;
		if (processProviderHandle != null) {
			processProvider = (IProcessProvider) itemService.fetchItem(processProviderHandle, IRepositoryItemService.COMPLETE);
		}
		if (processProvider != null) {		 
			IIterationTypeHandle[] theIterationTypes = processProvider.getIterationTypes();
			IItem[] iterationTypes = itemService.fetchItems(theIterationTypes, IRepositoryItemService.COMPLETE);		
			// Every fetched item must be an IIterationType, or the copy into the typed array
			// throws ArrayStoreException.
			return Arrays.asList(iterationTypes).toArray(new IIterationType[iterationTypes.length]);
		} else {
			// Without a provider the result is an empty array, never null.
			return new IIterationType[0];
		}
	}
	
	/**
	 * When a project area's local or remote process provider changes, iterations whose type is
	 * neither one of the area's own types nor an inherited one get their type cleared and saved.
	 * Entries of itemsToSave that refer to such iterations are replaced with the saved copies.
	 */
	private void updateIterationsUsingIterationTypes(IProcessItem[] itemsToSave, List oldItems) throws TeamRepositoryException {
		// Maps each iteration in itemsToSave to its index, so a saved iteration can be written
		// back to the same slot.
		ItemHandleAwareHashMap iterationItems = new ItemHandleAwareHashMap();
		for (int t = 0; t < itemsToSave.length; t++) {
			if (itemsToSave[t] instanceof IIteration ) {
				iterationItems.put(itemsToSave[t], t);
			}
		}
		
		for ( IProcessItem newItem : itemsToSave) {
			if (newItem instanceof IProjectArea) {
				ProjectArea theProjectArea = (ProjectArea) newItem;
				ProjectArea oldItem = (ProjectArea) findItem(theProjectArea, oldItems);
				// Nothing is done for a new project area (no old item) or when neither provider
				// reference changed.
				if (oldItem != null && 
						(!isSameItem(theProjectArea.getProcessProvider(), oldItem.getProcessProvider())
						|| !isSameItem(theProjectArea.getRemoteProcessProvider(), oldItem.getRemoteProcessProvider()))) {
					// we have to change all iterations that have iteration types in the execution hierarchy,
					// but the type is not there anymore
					
					IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
					IItem[] iterationTypes = itemService.fetchItems(theProjectArea.getIterationTypes(), IRepositoryItemService.COMPLETE);
					IIterationType[] inheritedIterationTypes = getInheritedIterationTypes(theProjectArea);
					// Layout: index 0 is the project area, then the area's own types, then the
					// inherited ones. With 2 own and 3 inherited types the length is 6 and 5 type
					// arguments are needed.
					Object[] parameters = new Object[  1 + iterationTypes.length + inheritedIterationTypes.length];
					parameters[0] = theProjectArea;
					System.arraycopy(iterationTypes, 0, parameters, 1, iterationTypes.length);
					System.arraycopy(inheritedIterationTypes, 0, parameters, 1 + iterationTypes.length, inheritedIterationTypes.length);
                    BaseIterationQueryModel.IterationQueryModel iterationModel = BaseIterationQueryModel.IterationQueryModel.ROOT;
					
                    IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(iterationModel);
		            IItemHandleInputArg pArg = query.newItemHandleArg();
		            // One handle argument per iteration type, matching parameters 1 to n in order.
		            IItemHandleInputArg[] iterationTypeArgs = new IItemHandleInputArg[parameters.length-1];
		            for (int u = 0; u < iterationTypeArgs.length; u++) {
		            	iterationTypeArgs[u] = query.newItemHandleArg();
		            }
					IPredicate pred = iterationModel.internalDevelopmentLine().internalProjectArea()._eq(pArg);
					
					// With no known types an empty _in list is avoided. Instead every iteration of
					// the area that has any type set is matched, since none of those types is
					// valid any more.
					if (iterationTypeArgs.length > 0) {
						pred = pred._and(iterationModel.iterationType()._in(iterationTypeArgs)._not());
					} else {
						pred = pred._and(iterationModel.iterationType()._isNull()._not());
					}
					
					query.filter(pred);
					query.distinct();
					
		            // Results come back 512 at a time; the loop below fetches the remaining pages
		            // until hasNext is false.
		            IItemQueryPage queryPage = ((IQueryService) getService(IQueryService.class)).queryItems(query, parameters, 512);
				
					ArrayList<IIterationHandle> allItems = new ArrayList<IIterationHandle>();
					allItems.addAll(queryPage.getItemHandles());
					while( queryPage.hasNext() ) {
						queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), 512);
						allItems.addAll(queryPage.getItemHandles());
					}
										
					// Skips the fetch and save when no iteration holds an invalid type.
					if (allItems.size() > 0) {
						IItem[] invalidIterations = itemService.fetchItems(allItems.toArray(new IIterationHandle[allItems.size()]), IRepositoryItemService.COMPLETE);
						for ( IItem aProcessItem : invalidIterations ) {
							IIteration iteration = (IIteration) aProcessItem.getWorkingCopy();
							iteration.setIterationType(null);
							iteration = (IIteration) itemService.saveItem(iteration);
							// Keeps itemsToSave holding the state returned by saveItem rather than
							// the state read before the type was cleared.
							if (iterationItems.containsKey(iteration)) {
								itemsToSave[(Integer)iterationItems.get(iteration)] = iteration;
							}
						}
					}					
				}
			}
				
		}
	}
    
    /**
     * Only the iteration item type is supported; any other type, or a null argument, throws
     * IllegalArgumentException.
     */
    public IProcessItemHandle getProcessItemHandleForResourceURL(String resourceURL, IItemType itemType) throws TeamRepositoryException {
        if (resourceURL == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.233")); //$NON-NLS-1$
        }
        if (itemType == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.234")); //$NON-NLS-1$
        }
        
        // Item types are compared by identity.
        if (itemType == IIteration.ITEM_TYPE) {
        	return IterationResource.getIterationHandleForResourceURL(resourceURL, this);
        }
        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessService.235"), itemType.getName(), resourceURL)); //$NON-NLS-1$
    }

    /**
     * Only iteration handles are supported; any other handle, or null, throws
     * IllegalArgumentException.
     */
    public String getResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException {
        if (processItemHandle == null) {
            throw new IllegalArgumentException(Messages.getClientString("ProcessService.236")); //$NON-NLS-1$
        }
        if (processItemHandle instanceof IIterationHandle) {
        	return IterationResource.getResourceURLForIterationHandle((IIterationHandle) processItemHandle, this);
        }
        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessService.237"), processItemHandle.getItemType().getName())); //$NON-NLS-1$
    }
}
