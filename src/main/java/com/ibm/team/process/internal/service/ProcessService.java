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
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.eclipse.emf.ecore.util.EcoreUtil;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import java.sql.Timestamp;
import java.util.Collection;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ProcessReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.service.enterprise.RegisterRemoteProcessConsumerTask;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.merge.ProcessSpecificationMerger;
import com.ibm.team.process.internal.service.util.ProcessMergeLogUtil;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.repository.common.IContributor;
import java.util.Collections;
import java.util.Date;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.TeamDataRecord;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.ITransactionService;
import net.galbenia.ajax.internal.util.ValidationUtil;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.service.IProcessDefinitionDeleteParticipantService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.InvitationUtils;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.TeamArea;
import java.net.URI;
import java.util.StringTokenizer;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.rest.representations.security.OperationActionsRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationCategoriesRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationDeclarationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationDeclarationsRepresentation;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.ProcessChangeEventCheckHandle;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessChangeEventCheckQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import java.util.Arrays;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.common.service.MailServiceNotConfiguredException;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.updater.registry.ProjectAreaUpdaterRegistry;
import com.ibm.team.process.service.IProcessDefinitionCreator;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.MailSender;
import javax.mail.MessagingException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaNotificationRepresentation;
import com.ibm.team.process.internal.service.updater.ProjectAreaUpdateServiceContext;
import com.ibm.team.process.internal.service.updater.registry.IProjectAreaUpdaterDescriptor;
import com.ibm.team.process.service.updater.AbstractProjectAreaUpdater;
import com.ibm.team.process.service.updater.IProjectAreaUpdateServiceContext;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.HashMap;
import net.oauth.OAuthException;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.service.ITeamInvitationGenerator;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.service.ITimeService;
import org.eclipse.core.runtime.Platform;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.process.internal.service.admin.resources.IterationResource;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;

/**
 * Server side process service: validates process items before and after save, initializes project
 * area process data, and raises change events for process areas, development lines and read access
 * lists.
 * <p>
 * Server-side process service covering team invitations, read access contexts, unarchiving, member
 * lookup and the shared cache of recently changed project areas.
 */
@SuppressWarnings("unchecked")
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
     * <p>
     * Shared list of recently changed project identifiers. It is set up once in activate() and
     * starts empty only if nothing is stored yet.
     * <p>
     * Shared across servers through the distributed operation service. Each entry is
     * "projectUUID|stateUUID|millis", for example "A|S|1000", and each project appears at most
     * once.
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

    /**
     * Rejects a development line unless its project area resolves and lists it, all lines of that
     * area are readable with unique ids, and its top-level iterations are readable, point back to
     * it, have no parent and are archived when the line is. No still-owned top-level iteration may
     * be dropped, and the current iteration must be valid.
     */
    private void validateDevelopmentLine(final IDevelopmentLine newItem, final List previousItems)
            throws TeamRepositoryException {

        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projArea = null;

        try {
            projArea = (IProjectArea) itemService.fetchItem(newItem.getProjectArea(),
                    IRepositoryItemService.COMPLETE);
        } catch (final ItemNotFoundException e) {
            // A missing project area becomes a validation error. Permission denied is rethrown
            // with a message naming the line.
            throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.139"), //$NON-NLS-1$
                    newItem.getLabel()));
        } catch (final PermissionDeniedException e) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.140"), //$NON-NLS-1$
                    newItem.getLabel()));
        }

        // verify that the development line is contained in the project area
        final IDevelopmentLineHandle[] projAreaLineHandles = projArea.getDevelopmentLines();

        if (!containsHandle(projAreaLineHandles, newItem)) {
            throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.9"), //$NON-NLS-1$
                    newItem.getLabel(), projArea.getName()));
        }

        // collect all dev lines from project area and verify that each handle
        // is resolvable and the user has permission to read the item
        IFetchResult fetchResult = null;
        // All lines of the project area are fetched, not just this one, because id uniqueness is
        // checked across the whole area. A handle that is missing or unreadable fails the save
        // instead of being skipped.
        fetchResult = itemService.fetchItemsPermissionAware(projAreaLineHandles, null);

        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.128")); //$NON-NLS-1$
        }
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.141"), projArea //$NON-NLS-1$
                    .getName()));
        }

        // Check that the development line ids of the project area are unique
        final Set ids = new HashSet();
        final List projAreaLines = fetchResult.getRetrievedItems();

        for (Iterator it = projAreaLines.iterator(); it.hasNext();) {
            final IDevelopmentLine devLine = (IDevelopmentLine) it.next();

            // Set.add returns false for an id already seen, so the first duplicate aborts the
            // save. Example: ids "main", "dev", "main" fail on the third.
            if (!ids.add(devLine.getId())) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.8"), devLine.getId())); //$NON-NLS-1$
            }
        }

        // collect all iterations from development line and verify that each
        // handle is resolvable and the user has permission to read the item
        fetchResult = itemService.fetchItemsPermissionAware(newItem.getIterations(), null);

        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.10"), //$NON-NLS-1$
                    newItem.getLabel()));
        }
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.142"),
                    projArea.getName()));
        }

        // The archived flag is taken from the incoming line, so archiving a line in the same save
        // requires every listed iteration to arrive archived as well.
        final boolean lineIsArchived = newItem.isArchived();
        final List lineIterations = fetchResult.getRetrievedItems();

        // Check if any top level iterations that still belong to the dev line
        // were removed from it
        final IDevelopmentLine existingOrListedLine = (IDevelopmentLine) findItem(newItem, previousItems);
        if (existingOrListedLine != null) {
            final IIterationHandle[] existingLineIterations = existingOrListedLine.getIterations();
            if (existingLineIterations.length > 0) {
                final IIteration[] iterations = (IIteration[]) lineIterations.toArray(new IIteration[lineIterations
                        .size()]);
                final List removedIterations = new ArrayList();
                for (int i = 0; i < existingLineIterations.length; i++) {
                    final IIterationHandle iHandle = existingLineIterations[i];
                    // Matching is by item id, so an old handle and a new handle for the same
                    // iteration count as equal.
                    if (!containsHandle(iterations, iHandle)) {
                        removedIterations.add(iHandle);
                    }
                }

                for (Iterator it = removedIterations.iterator(); it.hasNext();) {
                    final IIterationHandle iHandle = (IIterationHandle) it.next();
                    final IIteration iteration = (IIteration) itemService.fetchItem(iHandle, IRepositoryItemService.COMPLETE);
                    // A top-level iteration dropped from the list is rejected only while its
                    // stored copy still has no parent and still names this line. An iteration that
                    // was moved under a parent or to another line may leave the list. Example:
                    // stored list {A, B}, new list {A}, and B stored with parent null and this
                    // line gives an error; if B now has a parent, the save passes.
                    if (iteration.getParent() == null && newItem.sameItemId(iteration.getDevelopmentLine())) {
                        throw new ProcessDataValidationException(NLS.bind(
                                Messages.getClientString("ProcessService.47"), //$NON-NLS-1$
                                iteration.getLabel(), newItem.getLabel()));
                    }
                }
            }
        }

        for (final Iterator it = lineIterations.iterator(); it.hasNext();) {
            final IIteration iteration = (IIteration) it.next();
            // Verify that each iteration in the 'iterations' list of the dev line contains
            // the dev line in the line field of the iteration
            if (!iteration.getDevelopmentLine().sameItemId(newItem)) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.11"), //$NON-NLS-1$
                        newItem.getLabel(), iteration.getLabel()));
            }
            // Verify that each iteration in the list does not have a parent
            if (iteration.getParent() != null) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.12"), newItem.getLabel(), //$NON-NLS-1$
                        iteration.getLabel()));
            }

            // if line is archived all iterations must be archived
            if (lineIsArchived && !iteration.isArchived()) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.13"), //$NON-NLS-1$
                        newItem.getLabel(), iteration.getLabel()));
            }
        }

        // verify the current iteration of the dev line
        validateCurrentIteration(newItem, itemService);
    }

    /**
     * A line without a current iteration passes unchecked.
     */
    private void validateCurrentIteration(final IDevelopmentLine newItem, final IRepositoryItemService itemService)
            throws TeamRepositoryException {
        final IIterationHandle currentIterationHandle = newItem.getCurrentIteration();
        if (currentIterationHandle != null) {
            IIteration currentIteration = null;

            try {
                currentIteration = (IIteration) itemService.fetchItem(currentIterationHandle, null);
            } catch (final ItemNotFoundException e) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.143"), //$NON-NLS-1$
                        newItem.getName()));
            } catch (final PermissionDeniedException e) {
                throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.144"), //$NON-NLS-1$
                        newItem.getName()));
            }

            // Verify that the current iteration contains the
            // dev line handle in the 'line' field
            final IDevelopmentLineHandle iterDevLineHandle = currentIteration.getDevelopmentLine();
            // A current iteration with no line, or with a different line, is rejected before the
            // hierarchy check runs.
            if (iterDevLineHandle == null || !iterDevLineHandle.sameItemId(newItem)) {
                throw new ProcessDataValidationException(
                        Messages.getClientString("ProcessService.14")); //$NON-NLS-1$
            }
            // Verify that the current iteration is part of the dev line's iteration hierarchy
            // by cross checking its root with the root iterations
            final IIteration[] rootIterations = getCurrentIterations(newItem);
            final IIterationHandle[] iterHandles = newItem.getIterations();
            // Only the first entry returned for the line's current iterations is compared with its
            // top-level iterations. An empty result is rejected the same way as a root outside the
            // list.
            if (rootIterations.length == 0 || !containsHandle(iterHandles, rootIterations[0])) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.232"), //$NON-NLS-1$
                        currentIteration.getLabel(), newItem.getLabel()));
            }
        }
    }

    /**
     * Checks that the iteration type's project area resolves, that it lists the type, and that all
     * type ids in that area are readable and unique.
     */
    private void validateIterationType(final IIterationType newItem) throws TeamRepositoryException {
        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projArea = null;

        // verify that the project area of the iteration type is resolvable on the server
        try {
            // Only a missing project area is translated here. A PermissionDeniedException from
            // this fetch propagates unchanged.
            projArea = (IProjectArea) itemService.fetchItem(newItem.getProjectArea(),
                    IRepositoryItemService.COMPLETE);
        } catch (final ItemNotFoundException e) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.120"), //$NON-NLS-1$
                    newItem.getId()));
        }

        // verify that the iteration type is contained in the project area
        final IIterationTypeHandle[] projAreaPeerHandles = projArea.getIterationTypes();

        if (!containsHandle(projAreaPeerHandles, newItem)) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.119"), //$NON-NLS-1$
                    newItem.getId(), projArea.getName()));
        }

        // collect all iteration types from project area and verify that each handle
        // is resolvable and the user has permission to read the item
        final IFetchResult fetchResult = itemService.fetchItemsPermissionAware(projAreaPeerHandles,
                IRepositoryItemService.COMPLETE);

        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.145"),   //$NON-NLS-1$
                    projArea.getName()));
        }
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.146"), //$NON-NLS-1$
                    projArea.getName()));
        }

        final Set ids = new HashSet();
        final List projAreaPeers = fetchResult.getRetrievedItems();

        // Check that the iteration type ids of the project area are unique
        for (final Iterator it = projAreaPeers.iterator(); it.hasNext();) {
            final IIterationType peer = (IIterationType) it.next();
            final String id = peer.getId();

            if (!ids.add(id)) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.111"),  //$NON-NLS-1$
                        projArea.getName(), id));
            }
        }

    }

    /**
     * Checks that the iteration's line resolves and that the parent (or the line, for a top-level
     * iteration) lists it. Peer ids must be unique, children still pointing here must not be
     * dropped, the listed children must point back and be archived when this iteration is, the
     * type must resolve, and the line's current iteration must be valid.
     */
    private void validateIteration(final IIteration newItem, final List previousItems)
            throws TeamRepositoryException {
        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine devLine = null;

        // verify that the development line in a iteration is resolvable on the server
        try {
            devLine = (IDevelopmentLine) itemService.fetchItem(newItem.getDevelopmentLine(),
                    IRepositoryItemService.COMPLETE);
        } catch (final ItemNotFoundException e) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.147"), //$NON-NLS-1$
                    newItem.getLabel()));
        } catch (final PermissionDeniedException e) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.148"), //$NON-NLS-1$
                    newItem.getLabel()));
        }

        IFetchResult fetchResult = null;
        List peerIterations = null;
        final IIterationHandle iterParentHandle = newItem.getParent();
        IIterationHandle[] peerIterationHandles = null;

        // Peers are the parent's children when there is a parent, otherwise the line's top-level
        // iterations. Ids must be unique only among peers, so two iterations with the same id
        // under different parents are allowed.
        if (iterParentHandle != null) {
            IIteration parentIteration = null;
            try {
                parentIteration = (IIteration) itemService.fetchItem(iterParentHandle,
                        IRepositoryItemService.COMPLETE);
            } catch (final ItemNotFoundException e) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.149"), //$NON-NLS-1$
                        newItem.getLabel()));
            } catch (final PermissionDeniedException e) {
                throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.150"), //$NON-NLS-1$
                        newItem.getLabel()));
            }

            peerIterationHandles = parentIteration.getChildren();

            // verify that the current iteration is contained in the iteration's parent
            if (!containsHandle(peerIterationHandles, newItem)) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.17"), //$NON-NLS-1$
                        newItem.getLabel(), parentIteration.getLabel()));
            }

            // collect all iterations from parent and verify that each handle is
            // resolvable and the user has permission to read the item
            fetchResult = itemService.fetchItemsPermissionAware(peerIterationHandles, null);

            if (fetchResult.getNotFoundItems().size() > 0) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.151"), //$NON-NLS-1$
                        parentIteration.getLabel()));
            }
            if (fetchResult.getPermissionDeniedItems().size() > 0) {
                throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.152"),  //$NON-NLS-1$
                        devLine.getLabel()));
            }

            peerIterations = fetchResult.getRetrievedItems();

        } else {
            // verify that the iteration is contained in the development line
            peerIterationHandles = devLine.getIterations();

            if (!containsHandle(peerIterationHandles, newItem)) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.19"), //$NON-NLS-1$
                        newItem.getLabel(), devLine.getLabel()));
            }

            // collect all iterations from development line and verify that each
            // handle is resolvable and the user has permission to read the item
            fetchResult = itemService.fetchItemsPermissionAware(peerIterationHandles, null);

            if (fetchResult.getNotFoundItems().size() > 0) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.153"), //$NON-NLS-1$
                        devLine.getLabel()));
            }
            if (fetchResult.getPermissionDeniedItems().size() > 0) {
                // For top-level iterations an unreadable peer is reported as a validation error,
                // not as a permission error.
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.154"), //$NON-NLS-1$
                        devLine.getLabel()));
            }

            peerIterations = fetchResult.getRetrievedItems();
        }

        // Check that the ids of the peer iterations are unique
        final Set ids = new HashSet();
        for (final Iterator it = peerIterations.iterator(); it.hasNext();) {
            final IIteration iteration = (IIteration) it.next();

            if (!ids.add(iteration.getId())) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.16"), iteration.getId())); //$NON-NLS-1$
            }
        }

        // Check if any children that still name this iteration as parent were removed
        final IIterationHandle[] iteratiionChildrenHandles = newItem.getChildren();
        final IIteration existingOrListedIteration = (IIteration) findItem(newItem, previousItems);
        if (existingOrListedIteration != null) {
            final IIterationHandle[] existingChildren = existingOrListedIteration.getChildren();
            if (existingChildren.length > 0) {
                final List removedChildren = new ArrayList();
                for (int i = 0; i < existingChildren.length; i++) {
                    final IIterationHandle child = existingChildren[i];
                    if (!containsHandle(iteratiionChildrenHandles, child)) {
                        removedChildren.add(child);
                    }
                }
                for (Iterator it = removedChildren.iterator(); it.hasNext();) {
                    final IIterationHandle handle = (IIterationHandle) it.next();
                    IIteration iteration;
                    iteration = (IIteration) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
                    // Same rule one level down. A child dropped from the children list is rejected
                    // only while its stored copy still names this iteration as parent, so
                    // re-parented children pass.
                    if (newItem.sameItemId(iteration.getParent())) {
                        throw new ProcessDataValidationException(
                                NLS.bind(
                                        Messages
                                                .getClientString("ProcessService.48"), iteration.getLabel(), //$NON-NLS-1$
                                        newItem.getLabel()));
                    }
                }
            }
        }

        // With no children there is nothing to fetch, and the parent and archive checks are
        // skipped.
        if (iteratiionChildrenHandles.length > 0) {

            final boolean isArchived = newItem.isArchived();
            final IFetchResult childResult = itemService.fetchItemsPermissionAware(iteratiionChildrenHandles,
                    IRepositoryItemService.COMPLETE);
            if (childResult.getNotFoundItems().size() > 0) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.20"),  //$NON-NLS-1$
                        newItem.getLabel()));
            }
            if (childResult.getPermissionDeniedItems().size() > 0) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.155"),  //$NON-NLS-1$
                        devLine.getLabel()));
            }

            final List children = childResult.getRetrievedItems();
            for (final Iterator it = children.iterator(); it.hasNext();) {
                final IIteration iteration = (IIteration) it.next();
                final IIterationHandle iParentHandle = iteration.getParent();

                // Each listed child must name this iteration as its parent; a child with no parent
                // or a different parent is rejected.
                if (iParentHandle == null || !iParentHandle.sameItemId(newItem)) {
                    throw new ProcessDataValidationException(NLS.bind(
                            Messages.getClientString("ProcessService.21"), //$NON-NLS-1$
                            newItem.getLabel(), iteration.getName()));
                }

                // if parent is archived all child iterations must be archived
                if (isArchived && !iteration.isArchived()) {
                    throw new ProcessDataValidationException(NLS.bind(
                            Messages.getClientString("ProcessService.22"), //$NON-NLS-1$
                            newItem.getLabel(), iteration.getLabel()));
                }

            }
        }

        final IIterationTypeHandle iterationTypeHandle = newItem.getIterationType();
        // The iteration type is optional. Only its existence and readability are checked; the
        // fetched item is not used.
        if (iterationTypeHandle != null) {
            try {
                final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                repositoryItemService.fetchItem(iterationTypeHandle, IRepositoryItemService.COMPLETE);
            } catch (final ItemNotFoundException e) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.112"), //$NON-NLS-1$
                        newItem.getLabel()));
            } catch (final PermissionDeniedException e) {
                throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.156"), //$NON-NLS-1$
                        devLine.getLabel()));
            }
        }

        // The current iteration is rechecked against the line as fetched from the server, not one
        // passed in this save, so the line's stored top-level list is what counts here.
        validateCurrentIteration(devLine, itemService);
    }

    /**
     * Validate the hierarchical relations within the model
     * 
     * @param savedItems
     *            items to be validated
     * @throws TeamRepositoryException
     */
    protected void validateItemHierarchies(final IProcessItem[] savedItems) throws TeamRepositoryException {
        // copy into hash set: several saved process areas can share one project area
        final ItemHandleAwareHashSet projAreaHandles = new ItemHandleAwareHashSet();
        for (int i = 0; i < savedItems.length; i++) {
            final IProcessItem newItem = savedItems[i];

            if (newItem instanceof IProcessArea) {
                final IProcessArea pArea = (IProcessArea) newItem;

                projAreaHandles.add(pArea.getProjectArea());
            }
        }

        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // Project areas are fetched from the de-duplicated handle set, so each area is validated
        // once even when several saved areas share it.
        final IItemHandle[] projHandles = (IItemHandle[]) projAreaHandles.toArray(new IItemHandle[projAreaHandles.size()]);
        final IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService,
                projHandles,
                IRepositoryItemService.COMPLETE);

        // check the validity of each project area
        int index = 0;
        while (iter.hasNext()) {
            final IProjectArea projArea = (IProjectArea) iter.next();
            final IItemHandle projHandle = projHandles[index++];

            if (projArea == null) {
                try {
                    itemService.fetchItem(projHandle, IRepositoryItemService.COMPLETE);
                } catch (final ItemNotFoundException e1) {
                    throw new ProcessDataValidationException(Messages.getClientString("ProcessService.157")); //$NON-NLS-1$
                } catch (final PermissionDeniedException e1) {
                    throw new PermissionDeniedException(Messages.getClientString("ProcessService.158")); //$NON-NLS-1$
                }
            }
            validateHierarchy(projArea);
        }

    }

    /**
     * Returns false for a null handle or an empty array, and compares by item id only. The array
     * itself must not be null.
     */
    private boolean containsHandle(final IItemHandle[] collection, final IItemHandle toCheck) {
        if (toCheck != null) {
            for (int i = 0; i < collection.length; i++) {
                if (toCheck.sameItemId(collection[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    @Override
    public IItemsResponse saveProcessItem(final IProcessItem newItem) throws ProcessDataValidationException,
            TeamRepositoryException {
        // Single saves go through the batch path, so one item gets the same validation as a batch.
        return saveProcessItems(new IProcessItem[] { newItem });
    }

    @Override
    public IItemsResponse saveProcessItems(final IProcessItem[] newItems) throws ProcessDataValidationException,
            TeamRepositoryException {
        // Plain saves use false for both the version-check override and the third flag.
        return saveProcessItemsWithOverride(newItems, false, false);
    }

    public IItemsResponse saveProcessItemWithOverride(IProcessItem newItem, boolean overrideVersionCheck)
            throws ProcessDataValidationException, TeamRepositoryException {
        // Same as the batch overload with a one-element array and the third flag false.
        return saveProcessItemsWithOverride(new IProcessItem[] { newItem }, overrideVersionCheck, false);
    }

    public IItemsResponse saveProcessItemsWithOverride(final IProcessItem[] newItems,
            boolean overrideVersionCheck) throws ProcessDataValidationException, TeamRepositoryException {

        return saveProcessItemsWithOverride(newItems, overrideVersionCheck, false);
    }
    
    public IItemsResponse saveProcessDefinitionImport(final IProcessItem[] newItems)
            throws ProcessDataValidationException, TeamRepositoryException {
        // Import saves never override the version check and pass true for the third flag.
        return saveProcessItemsWithOverride(newItems, false, true);
    }

    /**
     * Writes the definition to a temporary archive and turns it into content. The archive is
     * deleted even if content creation fails, and IOExceptions are wrapped.
     */
    public IContent exportProcessDefinitionWithParticipants(String processDefinitionId) throws TeamRepositoryException  {
    	try {
    		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    		IProcessDefinition processDefinition = (IProcessDefinition) itemService.fetchItem(
    				IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(processDefinitionId), null),
    				IRepositoryItemService.COMPLETE);
    		ProcessDefinitionExportHelper helper = new ProcessDefinitionExportHelper(this);
    		File processDefinitionZipFile = helper.exportProcessDefinitionToArchive(processDefinition);
    		try {
    			IContent content = helper.createBinaryContentFromFile(processDefinitionZipFile);
    			return content;
    		} finally {
    			processDefinitionZipFile.delete();
    		}
    	} catch (IOException e) {
    		throw new TeamRepositoryException(e);
    	}
    }
    
    public IItemsResponse saveProcessDefinitionImportWithParticipants(IContent processDefinitionZipFileContent,
    		String processAreaId, String processDefinitionName, boolean forceProcessAreaDeletion, 
			String gourpMembersAndRolesApplicationId) throws TeamRepositoryException {
    	IContentService contentService = (IContentService) getService(IContentService.class);
        // A generated UUID in the file name keeps concurrent uploads in the shared temporary
        // directory from colliding.
        File processTempFile = new File(contentService.getTemporaryDirectoryPath(),
                "com.ibm.team.process.upload-" + EcoreUtil.generateUUID() + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
        // Deletion on exit covers failures in the write below, which happen before the cleanup in
        // the finally block is reached.
        processTempFile.deleteOnExit();
        try {
            // The content is written only when this call created the file.
            if (processTempFile.createNewFile()) {
                FileOutputStream stream = new FileOutputStream(processTempFile);
                contentService.retrieveContent(processDefinitionZipFileContent, stream);
            }
        } catch (FileNotFoundException e) {
        	throw new TeamRepositoryException(e);
        } catch (IOException e) {
        	throw new TeamRepositoryException(e);
        }
        // The extraction directory gets its own generated name, separate from the archive file.
        final File processDestDir = new File(contentService.getTemporaryDirectoryPath(),
                "com.ibm.team.process.upload-" + EcoreUtil.generateUUID()); //$NON-NLS-1$
        processDestDir.mkdir();

        try {
            File extractProcessDir = ProcessDefinitionUtil.unzip(processTempFile, processDestDir, null, null);
            
            // A null result from unzip aborts the import before any process definition is saved.
            if (extractProcessDir == null) {
        		throw new TeamRepositoryException(Messages.getClientString("ProcessService.46")); //$NON-NLS-1$
            }
            ProcessDefinitionImportHelper helper = new ProcessDefinitionImportHelper(this);
            IProcessDefinition processDefinition = helper.saveProcessDefinitionImportWithParticipants(extractProcessDir, processAreaId, 
            		processDefinitionName, forceProcessAreaDeletion, gourpMembersAndRolesApplicationId);
            // The response carries the saved process definition as its only client item.
            IItemsResponse response = ProcessCommon.createItemsResponse();
            response.setClientItems(new IItem[] { processDefinition });
            return response;
        } catch (IOException e) {
        	throw new TeamRepositoryException(e);
        } finally {
            // Both the uploaded archive and the extraction directory are removed whether the
            // import succeeds or throws.
            if (processDestDir.exists())
                ProcessDefinitionUtil.delete(processDestDir);
            if (processTempFile.exists())
                ProcessDefinitionUtil.delete(processTempFile);
        }
    }

    private List fetchPreviousItems(IItem[] items) throws TeamRepositoryException
    {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult fetchResult = itemService.fetchItemsPermissionAware(items, IRepositoryItemService.COMPLETE);
        List permissionDeniedItems = fetchResult.getPermissionDeniedItems();
        if (permissionDeniedItems.size() == 1)
        {
            String message;
            Object item = permissionDeniedItems.get(0);
            if (item instanceof IProjectArea)
                message = Messages.getClientString("ProcessService.173"); //$NON-NLS-1$
            else if (item instanceof ITeamArea)
                message = Messages.getClientString("ProcessService.174"); //$NON-NLS-1$
            else if (item instanceof IDevelopmentLine)
                message = Messages.getClientString("ProcessService.175"); //$NON-NLS-1$
            else if (item instanceof IIteration)
                message = Messages.getClientString("ProcessService.176"); //$NON-NLS-1$
            else if (item instanceof IIterationType)
                message = Messages.getClientString("ProcessService.177"); //$NON-NLS-1$
            else if (item instanceof IProcessDefinition)
                message = Messages.getClientString("ProcessService.178"); //$NON-NLS-1$
            else if (item instanceof IProcessAttachment)
                message = Messages.getClientString("ProcessService.179"); //$NON-NLS-1$
            else
                message = Messages.getClientString("ProcessService.180"); //$NON-NLS-1$

            throw new PermissionDeniedException(message);
        }
        else if (permissionDeniedItems.size() > 0)
        {
            String message = Messages.getClientString("ProcessService.181"); //$NON-NLS-1$
            throw new PermissionDeniedException(message);
        }

        return fetchResult.getRetrievedItems();
    }

    private IItemsResponse saveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation)
    throws ProcessDataValidationException, TeamRepositoryException
    {
        IItemsResponse response = (IItemsResponse) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException
            {
                return doSaveProcessItemsWithOverride(newItems, forceOverride, ignoreLicenseValidation);
            }
        });
        return response;
    }

    public IServiceContext getServiceContext()
    {
        return this;
    }

    protected Object doSaveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation)
    throws TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException
    {
        // When license validation is skipped, the batch may hold only process definitions and
        // attachments; any other item type rejects the whole call before anything is written.
        if (ignoreLicenseValidation)
        {
            // Only process definitions or process attachments are allowed here.
            for (int i=0; i<newItems.length; i++)
            {
                IProcessItem processItem = newItems[i];
                if (!(processItem instanceof IProcessDefinition) && !(processItem instanceof IProcessAttachment))
                    throw new TeamRepositoryException("Illegal argument: Process definition import method may only be called for process definitions and attachments."); //$NON-NLS-1$
            }
        }

        // Application keys are set before validation and saving so that saved project areas and
        // definitions carry the key that validateProcessItemApplicationKey checks at the end.
        setApplicationKey(newItems);

	    for (int i = 0; i < newItems.length; i++)
		{
		    validatePreSave(newItems[i]);
		}

        // Contexts are set on every item before any repository fetch. An iteration or attachment
        // resolves its context through another item in this same batch, so the whole array is
        // passed along.
        setItemContexts(newItems);

        // The stored versions are fetched once here, before anything is saved. Every later step
        // compares the saved items against this list, so it must be read before the save.
        List previousItems = fetchPreviousItems(newItems);
        List operations = new ArrayList();
        List definitionsAndNewProjectAreas = new ArrayList();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ProcessItemSaveUtil.computeSaveOperations(newItems, previousItems, operations, definitionsAndNewProjectAreas, itemService, this);

        // savedList is final because the anonymous runnable below appends to it.
        final List savedList = new ArrayList();
        IOperationReport report = null;
        // Definitions and new project areas are saved directly and first, ahead of the advisable
        // operations computed for the other items.
        for (Iterator iterator = definitionsAndNewProjectAreas.iterator(); iterator.hasNext();)
        {
            IProcessItem item = (IProcessItem) iterator.next();
            item = doSaveProcessItem(item, ignoreLicenseValidation);
            savedList.add(item);
        }
        // A single operation runs directly. Several operations are wrapped in one ProcessRunnable
        // so they run under one execute call and yield one operation report.
        if (operations.size() == 1)
        {
		    IItemsResponse response = executeProcessItemSaveOperation((AdvisableOperation)operations.get(0), forceOverride);
		    IItem[] saved = response.getClientItems();
		    for (int k = 0; k < saved.length; k++)
		    {
		        savedList.add(saved[k]);
		    }
		    report = response.getOperationReport();
        }
        else if (operations.size() > 0)
        {
		    ProcessRunnable runnable = new ProcessRunnable()
            {

                public IOperationReport run(IProgressMonitor progress) throws TeamRepositoryException
		        {
		            for (Iterator iterator = operations.iterator(); iterator.hasNext();)
		            {
		                AdvisableOperation operation = (AdvisableOperation) iterator.next();
		                IItemsResponse response = executeProcessItemSaveOperation(operation, forceOverride);
	                    IItem[] saved = response.getClientItems();
	                    for (int i = 0; i < saved.length; i++)
	                    {
	                        savedList.add(saved[i]);
	                    }
		            }
		            return null;
		        }
            };
            report = execute(runnable, Messages.getClientString("ProcessService.23")); //$NON-NLS-1$
        }

        // savedList holds items in save order: direct saves first, then operation results. That
        // order can differ from newItems, so newItems is passed in for reordering.
        IProcessItem[] savedItems = reorderItems(savedList, newItems);

        // All steps from here on see the saved items. Any exception they throw propagates out of
        // the transaction runnable after the items were written in it.
        updateIterationsUsingIterationTypes(savedItems, previousItems);

        validateItemHierarchies(savedItems);

        validateIterationStructure(savedItems, previousItems);

        validateAttachments(savedItems);

        validateProjectLinks(savedItems);

        validateReadAccessLists(savedItems);

        generateIterationStructureNotifications(savedItems);

        validateProcessItemApplicationKey(savedItems);

        updateProjectAreaVisiblity(savedItems, previousItems);

        updateUserContexts(savedItems, previousItems);

        updateRemoteProcessConsumers(savedItems, previousItems);

        // This runs last, so listeners are queued only after every validation above has passed.
        getChangedProjectAreasAndNotifyChangeListeners(savedItems, previousItems);

        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        response.setClientItems(savedItems);

        return response;
    }

	/**
	 * In JTS mode the key of each project area and process definition must be a registered
	 * application. Otherwise it must equal the sentinel, which setApplicationKey assigned earlier.
	 * Other item types are not checked.
	 */
	private void validateProcessItemApplicationKey(IProcessItem[] savedItems)	throws TeamRepositoryException
	{
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				IProjectArea projectArea = (IProjectArea) item;
				String applicationKey = projectArea.getOwningApplicationKey();
				if (ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
					IApplicationContextService applicationContextService = ((IApplicationContextService) getService(IApplicationContextService.class));
					if (!applicationContextService.isRegisteredApplication(applicationKey)) {
						throw new ProcessDataValidationException(NLS.bind(
								"Invalid application ID ''{0}'' for project area ''{1}''. No such application is registered.",
								applicationKey, ((IProjectArea) projectArea).getName()));
					}
				} else if (!"JTS-Sentinel-Id".equals(applicationKey)) {
					throw new ProcessDataValidationException(NLS.bind(
							"Invalid application ID ''{0}'' for project area ''{1}''. Must be the sentinel ID.",
							applicationKey, ((IProjectArea) projectArea).getName()));
				}
			} else if (item instanceof IProcessDefinition) {
				IProcessDefinition processDef = (IProcessDefinition) item;
				String applicationKey = processDef.getOwningApplicationKey();
				if (ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
					IApplicationContextService applicationContextService = ((IApplicationContextService) getService(IApplicationContextService.class));
					if (!applicationContextService.isRegisteredApplication(applicationKey)) {
						throw new ProcessDataValidationException(
								NLS.bind(
										"Invalid application ID ''{0}'' for process template with process ID ''{1}''. No such application is registered.",
										applicationKey, ((IProcessDefinition) processDef).getProcessId()));
					}
				} else if (!"JTS-Sentinel-Id".equals(applicationKey)) {
					throw new ProcessDataValidationException(
							NLS.bind(
									"Invalid application ID ''{0}'' for process template with process ID ''{1}''. Must be the sentinel ID.",
									applicationKey, ((IProcessDefinition) processDef).getProcessId()));
				}
			}
		}
	}

    private void getChangedProjectAreasAndNotifyChangeListeners(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException
    {
        ItemHandleAwareHashSet changedProjectAreas = getChangedProjectAreas(savedItems, previousItems);
        // Send notification to listeners
        notifyProjectAreaChangeListeners(changedProjectAreas);
    }

    /**
     * checks contents of saved items, for any change of interest, and
     * returns the set of changed project areas, or null if there are none.
     * @param savedItems
     * @throws TeamRepositoryException
     */
    private ItemHandleAwareHashSet getChangedProjectAreas(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException
    {
        ItemHandleAwareHashSet changedProjectAreas = new ItemHandleAwareHashSet();
        for (IProcessItem processItem : savedItems) {
                // if any change of interest is obtained, add to list
                if (processItem instanceof IProjectArea && isChangeOfInterestToListeners((IProcessProvider)processItem, previousItems)) {
                    changedProjectAreas.add(processItem);
                }
        }
        // Returns null rather than an empty set; notifyProjectAreaChangeListeners treats null as
        // nothing to do.
        return changedProjectAreas.size() > 0 ? changedProjectAreas : null;
    }

    /**
     * @param changedProjectAreas the collection of IProjectAreas to pass to the listeners.
     * Handles null collections as a convenience.
     */
    public void notifyProjectAreaChangeListeners(Collection changedProjectAreas)
    {
        if (changedProjectAreas != null)
        {
            // Both tasks receive the same parameter array. They are deferred until the current
            // outermost transaction ends, so a nested save queues them instead of running them
            // mid-transaction.
            EObject[] taskParameters = (EObject[]) changedProjectAreas.toArray(new EObject[changedProjectAreas.size()]);
            getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "ProjectAreaChangeListenerTask",taskParameters); //$NON-NLS-1$ //$NON-NLS-2$
            getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "UpdateRecentlyChangedProjectAreasGlobalCacheTask",taskParameters); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Checks the contents of the new and old versions of the project area for any changes considered of
     * interest to project area change event listeners.
     * Throws TeamRepositoryException on repository errors
     */
    public boolean isChangeOfInterestToListeners(IProcessProvider projectOrCache, List previousItems) throws TeamRepositoryException
    {
        // The provider is looked up among the versions fetched before the save. If none is found,
        // the item is new.
        IProcessProvider previous = (IProcessProvider)findItem(projectOrCache, previousItems);

        // If there is no previous version of the project area, this must be a new
        // one and a change, so return true.
        if(previous==null)
            return true;

        IContent projectAreaContent = (IContent)projectOrCache.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        IContent previousProjectAreaContent = (IContent)previous.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        // A change in the compiled process XML counts when the content appears, disappears, or its
        // content id differs. When both sides have no content, this check reports no change.
        if((projectAreaContent!=null && previousProjectAreaContent==null) || (projectAreaContent==null && previousProjectAreaContent!=null) ||
           (projectAreaContent!=null && previousProjectAreaContent!=null && !projectAreaContent.getContentId().equals(previousProjectAreaContent.getContentId())))
        {
           // project area content has changed
           return true;
        }
        else if (projectOrCache instanceof ProjectArea)
        {
            // The cheap field and handle comparisons come first. isIterationChanged fetches
            // timelines and iterations, so it runs only if none of the earlier checks found a
            // change.
            ProjectArea newPrj = (ProjectArea)projectOrCache;
            ProjectArea oldPrj = (ProjectArea)previous;
            if (newPrj.isInternalIsProcessProvider() != oldPrj.isInternalIsProcessProvider())
                return true;
            if (!isSameItem(newPrj.getProcessProvider(), oldPrj.getProcessProvider()))
                return true;
            if (!isSameItem(newPrj.getRemoteProcessProvider(), oldPrj.getRemoteProcessProvider()))
                return true;
            if (!isSameItem(newPrj.getProjectDevelopmentLine(), oldPrj.getProjectDevelopmentLine()))
                return true;
            if(!ProcessItemComparisonUtil.isSameTeamAreaHierarchy(newPrj, oldPrj))
                return true;
            // Only the step from uninitialized to initialized counts; going the other way is not
            // treated as a change here.
            if (!oldPrj.isInitialized() && newPrj.isInitialized())
                return true;
            if (isIterationChanged(newPrj, oldPrj))
                return true;
            if (isProjectAssociationChanged(newPrj, oldPrj))
                return true;
            // No changes of interest
            return false;
        }
        else
            return false;
    }

    private boolean isProjectAssociationChanged(ProjectArea newProjectArea, ProjectArea oldProjectArea) throws TeamRepositoryException
    {
        IProjectLinkHandle[] newPrjLinks = newProjectArea.getProjectLinks();
        IProjectLinkHandle[] oldPrjLinks = oldProjectArea.getProjectLinks();
        // If exactly one side is null, this reports a change. If both are null, the reference
        // comparison is false, so it reports no change.
        if (newPrjLinks == null || oldPrjLinks == null)
          return newPrjLinks != oldPrjLinks;
        if (newPrjLinks.length != oldPrjLinks.length)
          return true;
        // Each new link must match some old link by item id. With equal lengths, the order of
        // links does not matter.
        for (IProjectLinkHandle newPrjLink : newPrjLinks)
        {
            boolean isFound = false;
            for (IProjectLinkHandle oldPrjLink : oldPrjLinks) {
                if(isSameItem(newPrjLink, oldPrjLink))
                {
                    isFound = true;
                    break;
                }
            }
            if (!isFound)
            {
                return true;
            }
        }
        return false;
    }

    private boolean isIterationChanged(final ProjectArea newProjectArea, final ProjectArea oldProjectArea) throws TeamRepositoryException
    {
        // The timelines and iterations are fetched and compared as admin.
        Boolean isIterationChanged = (Boolean) TeamServiceContext.runAsAdmin(new ITransactionRunnable<Boolean>()
        {
            public Boolean run() throws TeamRepositoryException
            {
                // The project area's previous modified time is the reference point. Any iteration
                // modified later is treated as changed, whether or not the project area itself was
                // modified.
                final Timestamp oldModifiedTime = oldProjectArea.getModified();
                final IDevelopmentLineHandle[] newTimelineHandles = newProjectArea.getDevelopmentLines();
                IRepositoryItemService itemService = (IRepositoryItemService) getPeerService(IRepositoryItemService.class);

                IItem[] newTimelines = itemService.fetchItems(newTimelineHandles, IRepositoryItemService.COMPLETE);
                for (int j = 0; j< newTimelines.length; j++)
                {
                    IDevelopmentLine newTimeline = (IDevelopmentLine) newTimelines[j];

                    // Only iterations are compared by time; a timeline's own modified time is not
                    // checked.
                    if(isIterationHierarchyChangedRecursively(newTimeline.getIterations(), oldModifiedTime))
                        return true;
                }
                return false;
            }
        });

        return isIterationChanged.booleanValue();
    }

    private boolean isIterationHierarchyChangedRecursively(IIterationHandle[] newIterationHandles, Timestamp oldModTime) throws TeamRepositoryException
    {
        // Null or empty handle arrays end the recursion with no change.
        if(newIterationHandles==null || newIterationHandles.length==0)
            return false;

        IRepositoryItemService itemService = (IRepositoryItemService) getPeerService(IRepositoryItemService.class);
        IItem[] newIterationItems = itemService.fetchItems(newIterationHandles, IRepositoryItemService.COMPLETE);
        for (int j = 0; j< newIterationItems.length; j++)
        {
            Iteration newIteration = (Iteration) newIterationItems[j];
            // check the current mod time and the mod time from earlier in the transaction
            if(  (newIteration.getModified().getTime() > oldModTime.getTime())  )
                return true;

            // Descends depth-first into child iterations and stops at the first changed one.
            if( isIterationHierarchyChangedRecursively(newIteration.getChildren(), oldModTime) )
                return true;
        }
        return false;
    }

    private boolean isSameItem(IItemHandle newItem, IItemHandle oldItem)
    {
        // Two nulls, or the same handle instance, count as the same item. A null new handle
        // against a non-null old one counts as different.
        if(newItem==oldItem)
            return true;
        if(newItem==null)
            return false;
        return newItem.sameItemId(oldItem);
    }

    private void setApplicationKey(IProcessItem[] newItems) throws TeamRepositoryException
    {
        // Outside JTS mode, every ProjectArea and ProcessDefinition is forced to the sentinel key,
        // overwriting whatever the client sent. In JTS mode the client's key is kept and validated
        // later.
        if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {

			for (int i = 0; i < newItems.length; i++) {
				IProcessItem item = newItems[i];
				if (item instanceof ProjectArea) {
					ProjectArea projectArea = (ProjectArea) item;
					projectArea.setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
				} else if (item instanceof ProcessDefinition) {
					ProcessDefinition processDefinition = (ProcessDefinition) item;
					processDefinition.setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
				}
			}
		}
    }

    private void updateAdministratorsAndUserContexts(IProjectArea projectArea) throws TeamRepositoryException
    {
        IContributorHandle creator = getAuthenticatedContributor();
        IInternalContextManagerService contextManagerService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);
        // The authenticated contributor becomes an administrator and is added to the context keyed
        // by the project area's item id, the same id computeContext assigns to project areas.
        projectArea.addAdministrator(creator);
        contextManagerService.addUserToContext(creator, projectArea.getItemId());
    }

    protected void updateProjectAreaVisiblity(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException
    {
        for (int i = 0; i < savedItems.length; i++) {
            IProcessItem item = savedItems[i];
            if (item instanceof IProjectArea)
            {
                IProjectArea savedItem = (IProjectArea)item;
                IProjectArea previousItem = (IProjectArea)findItem(savedItem, previousItems);
                // New project areas, which have no previous version, always get setPublic;
                // previousItem is then passed as null. Existing ones get it only when the public
                // flag changed.
                if ( (previousItem == null) || (((ProjectArea)savedItem).isInternalPublic()!=((ProjectArea)previousItem).isInternalPublic()) )
                    setPublic(savedItem, previousItem, ((ProjectArea)savedItem).isInternalPublic());
            }
        }
    }

    protected void setItemContexts(IProcessItem[] newItems) throws TeamRepositoryException
    {
        for (int i = 0; i < newItems.length; i++) {
            IProcessItem newItem = newItems[i];
            UUID context = computeContext(newItem, newItems);
            // computeContext returns null for any item type it does not recognize, so such items
            // reject the save here.
            if (context == null)
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.129"), newItem.getName())); //$NON-NLS-1$
            newItem.setContextId(context);
        }
    }

    private UUID computeContext(IProcessItem newItem, IProcessItem[] newItems) throws TeamRepositoryException
    {
        UUID context = null;
        // Process definitions live in the public context. A project area is its own context. Team
        // areas, timelines, iteration types, access lists and project links use the id of their
        // owning project area.
        if (newItem instanceof IProcessDefinition) {
            context = IContext.PUBLIC;
        } else if (newItem instanceof IProjectArea) {
            context = newItem.getItemId();
        } else if (newItem instanceof ITeamArea) {
            ITeamArea teamArea = (ITeamArea) newItem;
            IProjectAreaHandle prjArea = teamArea.getProjectArea();
            context = prjArea.getItemId();
        } else if (newItem instanceof IDevelopmentLine) {
            IDevelopmentLine developmentLine = (IDevelopmentLine) newItem;
            IProjectAreaHandle prjArea = developmentLine.getProjectArea();
            context = prjArea.getItemId();
        } else if (newItem instanceof IIteration) {
            IIteration iteration = (IIteration) newItem;
            IDevelopmentLineHandle lineHandle = iteration.getDevelopmentLine();
            // The timeline is looked up in the batch first, so a timeline saved together with its
            // iterations resolves even before it exists in the repository. Only if it is absent is
            // it fetched.
            IDevelopmentLine line = (IDevelopmentLine)findItem(lineHandle, newItems);
            if (line == null) {
                try
                {
                    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    line = (IDevelopmentLine)itemService.fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
                }
                catch (PermissionDeniedException e)
                {
                    // A permission failure on the timeline fetch is rethrown with the iteration's
                    // label, so the error names the item being saved.
                    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.171"), iteration.getLabel())); //$NON-NLS-1$
                }
            }
            // The recursion ends at the timeline branch, which yields the project area id.
            context = computeContext(line, newItems);
        } else if (newItem instanceof IIterationType) {
            IIterationType iterationType = (IIterationType) newItem;
            IProjectAreaHandle prjArea = iterationType.getProjectArea();
            context = prjArea.getItemId();
        } else if (newItem instanceof IProcessAttachment) {
            IProcessAttachment attachment = (IProcessAttachment) newItem;
            IProcessContainerHandle containerHandle = attachment.getProcessContainer();
            // The container is resolved like an iteration's timeline: from the batch first,
            // otherwise fetched. The attachment takes the container's context.
            IProcessContainer container= (IProcessContainer)findItem(containerHandle, newItems);
            if (container == null) {
                try
                {
                    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    container = (IProcessContainer)itemService.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
                }
                catch (PermissionDeniedException e)
                {
                    throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.172"), attachment.getPath())); //$NON-NLS-1$
                }
            }
            context = computeContext(container, newItems);
        } else if (newItem instanceof IReadAccessList) {
            IReadAccessList acl = (IReadAccessList) newItem;
            context = acl.getProjectArea().getItemId();
        } else if (newItem instanceof IProjectLink) {
            IProjectLink prjLink = (IProjectLink) newItem;
            context = prjLink.getProjectArea().getItemId();
        } else if (newItem instanceof IProcessProviderCacheItem) {
            context = newItem.getItemId();
        }

        return context;
    }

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
		List orderedList = new ArrayList();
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
			orderedList.add(matching);
		}
		// The saved items that match no requested item are appended.
		for (Iterator iterator = savedItems.iterator(); iterator.hasNext();) {
			IProcessItem saved = (IProcessItem) iterator.next();
			if (findItem(saved, Arrays.asList(requestedItems)) == null) {
				orderedList.add(saved);
			}
		}
		return (IProcessItem[]) orderedList.toArray(new IProcessItem[orderedList.size()]);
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

    /**
     * Only project areas are validated before their computed fields are set.
     */
    private void validatePreSetComputedFields(IProcessItem item) throws TeamRepositoryException  {
        if (item instanceof IProjectArea) {
            RemoteEnterpriseProcessUpdater remoteUpdater = getRemoteEnterpriseProcessUpdater();
            remoteUpdater.validatePreSetComputedFields((IProjectArea)item);
        }
    }

    private void setProcessAreaComputedFields(ProcessArea processArea) throws TeamRepositoryException {
        if (processArea instanceof IProjectArea) {
            ProjectArea projectArea = (ProjectArea)processArea;
            String name = projectArea.getName();
            String owningApplication = projectArea.getOwningApplicationKey();
            // The unique name combines the project name with the owning application key.
            String uniqueName = ApplicationVisibilityUtil.composeUniqueProjectName(name, owningApplication);
            projectArea.setUniqueName(uniqueName);

            // Keep the project area reference of a project area pointing at itself.
            projectArea.setProjectArea(projectArea);
            // The remote consumer registration is deferred until the outermost transaction
            // completes, and only when a cache item was computed.
            ProcessProviderCacheItem cacheItemToUpdate = getRemoteEnterpriseProcessUpdater().computeRemoteProcessProvider(
                    projectArea);
            if (cacheItemToUpdate != null) {
                getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", //$NON-NLS-1$
                        "RegisterRemoteProcessConsumerTask", //$NON-NLS-1$
                        new EObject[] { (EObject) cacheItemToUpdate });
            }

            updateBackwardCompatibilityProcess(projectArea);
        }
        else if (processArea instanceof ITeamArea) {
            // A team area's unique name is its own UUID string, so it does not depend on the
            // area's name.
            processArea.setUniqueName(processArea.getItemId().getUuidValue());
        }

        // If no members access context has been set, then set up a default one.
        if (processArea.getContextId(IAccessGroup.ReadAccessContextType.MEMBERS) == null) {
            processArea.setContextId(IAccessGroup.ReadAccessContextType.MEMBERS, UUID.generate());
        }
    }

    /**
     * Keeps the old (3.0.1) and new (4.0) compiled process slots in sync when
     * either of them changes.
     *
     * Besides synchronizing old and new slots, we also need to consider
     * the fact that the process provider for the consumer may have changed.
     * When the process provider has changed, the consumer still needs to
     * be fixed up as we write the locally merged process to the older
     * process slot (that will be read by older clients)
     */
    protected void updateBackwardCompatibilityProcess(IProcessContainer processContainer)
            throws TeamRepositoryException {

        Map processData = processContainer.getProcessData();
        UUID previousProvider = null;
        UUID previousRemoteProvider = null;

        UUID currentProvider = null;
        UUID currentRemoteProvider = null;

        // A null predecessor means the item is new and no previous state is fetched.
        UUID previousId = ((Auditable)processContainer).getWorkingCopyPredecessor();
        IProcessContainer previousProcessContainer = null;

        if (processContainer instanceof ProjectArea) {
            ProjectArea nowProjectArea = (ProjectArea)processContainer;
            currentProvider = getProviderId(nowProjectArea.getProcessProvider());
            currentRemoteProvider = getProviderId(nowProjectArea.getRemoteProcessProvider());
        }
        if (previousId != null) {
            IProcessContainer currentProcessContainer = null;
            IProcessContainerHandle processContainerHandle;
            if (processContainer instanceof IProcessDefinition) {
                 // Any container that is not a process definition gets a project area handle.
                 processContainerHandle = (IProcessContainerHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(
                         processContainer.getItemId(), previousId);
            } else {
                 processContainerHandle = (IProcessContainerHandle) IProjectArea.ITEM_TYPE.createItemHandle(
                         processContainer.getItemId(), previousId);
            }
            // fetchState reads the predecessor state the working copy was made from, not the
            // latest state.
            currentProcessContainer = (IProcessContainer) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(processContainerHandle,
                    IRepositoryItemService.COMPLETE);
            previousProcessContainer = currentProcessContainer;
        }
        boolean pushed30Changes = false;
        // Clients that are not 3.x always make the 4.0 slot the source.
        if (!is3xClient()) {
            pushed30Changes = true;
        }
        else {
            // In attempt to detect changes made by 3.0.1 tagged clients, we compare
            // the content ids of the compiled.xml and compiled-40.xml slots with the previous ones
            IContent content301 = (IContent) processData.get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
            IContent content40 = (IContent) processData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
            if (previousId == null) {
                // For a new item from a 3.x client, an empty 3.0.1 slot means the 4.0 slot is the
                // source; if the client supplied 3.0.1 content, that content is the source.
                pushed30Changes = content301 == null;
            }
            else {
                boolean changed301 = processSpecificationChangedSincePrevious(content301, "com.ibm.team.internal.process.compiled.xml", previousProcessContainer); //$NON-NLS-1$
                boolean changed40 = processSpecificationChangedSincePrevious(content40, "com.ibm.team.internal.process.40.compiled.xml", previousProcessContainer); //$NON-NLS-1$
                if (changed301 && changed40) {
                    // both slots changed at once, which a 3.0.x client cannot do consistently
                    throw new TeamRepositoryException("Inconsistent update to process specification from 3.0.x client."); //$NON-NLS-1$
                }
                // A 3.x client that changed only the 3.0.1 slot makes that slot the source for the
                // 4.0 slot; in every other case the 4.0 slot is the source and the 3.0.1 slot is
                // rebuilt from it.
                pushed30Changes = !changed301;
            }
        }
        String sourceSlotName;
        String targetSlotName;
        if (pushed30Changes) {
            // replace the 3.0.1 slot from the 4.0 slot
            sourceSlotName = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
            targetSlotName = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
        }
        else {
            // replace the 4.0 slot from the 3.0.1 slot written by the client
            sourceSlotName = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
            targetSlotName = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
        }

        IContent specification = (IContent) processData.get(sourceSlotName);

        boolean modified = true;
        if (previousProcessContainer != null) {
        if (previousProcessContainer instanceof ProjectArea) {
            ProjectArea previousProjectArea = (ProjectArea) previousProcessContainer;
            previousProvider = getProviderId(previousProjectArea.getProcessProvider());
            previousRemoteProvider = getProviderId(previousProjectArea.getRemoteProcessProvider());
        }
            modified = processSpecificationChangedSincePrevious(specification, sourceSlotName, previousProcessContainer);
        }

        // A provider change forces the target slot to be rewritten even when the source content id
        // is unchanged, because the merged 3.0.1 output depends on the provider.
        if (previousProvider == null && currentProvider != null || previousProvider != null && !previousProvider.equals(currentProvider)) {
            modified = true;
        }

        // A remote provider that was added, removed or replaced forces a rewrite in the same way.
        if (previousRemoteProvider == null && currentRemoteProvider != null) {
            modified = true;
        }
        else if (previousRemoteProvider != null && !previousRemoteProvider.equals(currentRemoteProvider)) {
            modified = true;
        }

        // When nothing changed, both slots keep their incoming content and the delta consumer flag
        // is left as it is.
        if (!modified) {
            // in this case the incoming new process container is equal to the current one and
            // there are no changes. In this case we can return immediately and leave data as it
            // was
            return;
        }

        String mergedProcess = null;

        // When pushing to 3.0.1 (pushed30Changes true), we always push the complete process even for delta consumers
        if (pushed30Changes && processContainer instanceof ProjectArea) {
            ProcessSpecificationMerger merger = new ProcessSpecificationMerger(this);
            mergedProcess = merger.mergeConsumerWithProvider(processContainer);
        }

        // the content id of the target slot becomes the previous id of the newly stored content
        IContent targetContent = (IContent) processData.get(targetSlotName);
        // The current target content id is handed to the content store as the predecessor of the
        // new content.
        UUID targetContentId = targetContent == null ? null : targetContent.getContentId();

        if (mergedProcess != null) {
            processData.put(targetSlotName, createContentFromString(mergedProcess, targetContentId));
        }
        else if (specification != null) {
            processData.put(targetSlotName, copyContent(specification, targetContentId));
        } else {
            // With no source content, the target slot is removed so the two slots never disagree
            // about whether a specification exists.
            processData.remove(targetSlotName);
        }

        // set the delta consumer attribute
        if (processContainer instanceof ProjectArea) {
            ProjectArea nowProjectArea = (ProjectArea)processContainer;
            // The flag is true only when the project has a provider, a source specification exists
            // and that specification holds a configuration-data-delta element; the source may be
            // either slot.
            nowProjectArea.setIsLocalConsumerWithDelta(nowProjectArea.getProcessProvider() != null && specification != null && hasConfigDataDelta(specification, this));
        }
    }

    /**
     * Returns true if the content in the given slot differs from the one in the previous
     * container, comparing content ids.
     */
    private boolean processSpecificationChangedSincePrevious(IContent content, String slotName,
            IProcessContainer previousProcessContainer) {
        boolean result = false;
        IContent previousContent = (IContent) previousProcessContainer.getProcessData().get(slotName);
        // Two missing contents count as unchanged, one missing counts as changed, and otherwise
        // the content ids are compared.
        if (previousContent == null && content == null) {
            result = false;
        }
        else if (previousContent == null || content == null) {
             result = true;
        }
        else {
            result = !(content.getContentId().equals(previousContent.getContentId()));
        }
        return result;
    }

    private void updateBackwardCompatibilityForLocalProcessConsumers(final IProcessContainer processProvider, IContent providerSpecification) throws TeamRepositoryException {
        // Runs as admin so that every consumer of this provider is updated whatever the caller's
        // own permissions.
        TeamServiceContext.runAsAdmin(new ITransactionRunnable() {

            @Override
            public Object run() throws TeamRepositoryException {
                // find all delta consumer project areas of this provider
                BaseProjectAreaQueryModel.ProjectAreaQueryModel projectAreaModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
                IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(projectAreaModel);
                // Only project areas that carry the delta consumer key and whose local provider is
                // this container are selected.
                IPredicate hasDeltaConsumerAttribute = projectAreaModel.booleanExtensions()._keyExists("com.ibm.team.process.internal.deltaconsumer"); //$NON-NLS-1$
                IPredicate filterProjectAreas = hasDeltaConsumerAttribute._and(
                        projectAreaModel.projectArea().internalProcessProvider().itemId()._eq(query.newUUIDArg()));
                query.filter(filterProjectAreas);
                IQueryService queryService = (IQueryService) getService(IQueryService.class);
                // Results come in pages of 512, and every page is collected before any consumer is
                // changed.
                IItemQueryPage queryResult = queryService.queryItems(query, new Object[] { processProvider.getItemId() },
                        512);
                ArrayList<IProjectAreaHandle> handles = new ArrayList<IProjectAreaHandle>();
                handles.addAll(queryResult.getItemHandles());
                while (queryResult.hasNext()) {
                    queryResult = (IItemQueryPage) queryService.fetchPage(queryResult.getToken(), queryResult.getNextStartPosition(), 512);
                    handles.addAll(queryResult.getItemHandles());
                }
                // merge update in memory
                List<IProjectArea> newProjectAreaVersions = new ArrayList<IProjectArea>();
                // All merges finish in memory before the first save, so a merge failure leaves
                // every consumer unsaved.
                for (IItemHandle projectAreaHandle : handles) {
                    IProjectArea newProjectAreaVersion = mergeProcessToRemoveDeltas(providerSpecification, projectAreaHandle);
                    if (newProjectAreaVersion != null) {
                        newProjectAreaVersions.add(newProjectAreaVersion);
                    }
                }
                // commit changes
                for (IProjectArea newProjectAreaVersion : newProjectAreaVersions) {
                    boolean didSucceed = false;
                    // The first save is not counted, so a stale item allows up to five re-merges
                    // and six saves in all.
                    int attempts = 5;
                    while (!didSucceed) {
                        try {
                            ((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItem(newProjectAreaVersion);
                            didSucceed = true;
                        } catch (TeamRepositoryException e) {
                            // getting a stale data exception, just reload and reapply
                            if (e instanceof StaleDataException && attempts-- > 0) {
                                // Passing the stale working copy as a handle makes the merge fetch
                                // the current state again and reapply the change to it.
                                newProjectAreaVersion = mergeProcessToRemoveDeltas(providerSpecification, newProjectAreaVersion);
                            }
                            else {
                                // round off to a final exception
                                throw new TeamRepositoryException(NLS.bind(
                                        com.ibm.team.process.internal.service.enterprise.Messages.getServerString("RemoteEnterpriseProcessUpdater.16"), (newProjectAreaVersion).getName(), e //$NON-NLS-1$
                                                .getLocalizedMessage()), e);
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    // Writes the provider-merged process without configuration data deltas into the 3.0.1 slot
    // of the consumer; returns the working copy to save, or null if nothing changed.
    private IProjectArea mergeProcessToRemoveDeltas(IContent providerSpecification, IItemHandle projectAreaHandle)
            throws TeamRepositoryException {
        // Fetches the current state, so a retry after a stale save works on the latest version.
        IProjectArea existingProjectAreaVersion = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle,
                IRepositoryItemService.COMPLETE);
        IProjectArea newProjectAreaVersion = (IProjectArea) existingProjectAreaVersion
                .getWorkingCopy();
        Map processData = newProjectAreaVersion.getProcessData();
        if (processData == null) {
            return null;
        }
        // Without a 4.0 slot, or without a delta in it, there is nothing to flatten and the
        // consumer is not saved.
        IContent contentToRemove = (IContent) processData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        if (contentToRemove == null || !hasConfigDataDelta(contentToRemove, this)) {
            return null;
        }
        // ok, need to remove the delta. Merge it down to get new merged version
        ProcessSpecificationMerger merger = new ProcessSpecificationMerger(this);
        ProcessMergeLogUtil logUtil = new ProcessMergeLogUtil(getServiceContext(),
                "Apply configuration-data-delta when updating process specification for pre 4.0 clients"); //$NON-NLS-1$
        logUtil.enterRequest();
        String mergedProcess = merger.mergeConfigurationData(providerSpecification, contentToRemove);
        logUtil.leaveRequest();
        if (mergedProcess != null) {
            // the content id of the 4.0 slot becomes the previous id of the newly stored content
            UUID previousId = contentToRemove.getContentId();
            // Only the 3.0.1 slot is replaced; the 4.0 slot keeps its delta for newer clients.
            processData.put("com.ibm.team.internal.process.compiled.xml", createContentFromString(mergedProcess, previousId)); //$NON-NLS-1$
            return newProjectAreaVersion;
        }
        return null;
    }

    private UUID getProviderId(IItemHandle providerHandle) {
        if (providerHandle == null) {
            return null;
        }
        return providerHandle.getItemId();
    }

    /**
     * Only a requested foundation version whose first character is '3' counts, so "3.0.1" gives
     * true and "4.0" gives false; a null or empty version gives false.
     */
    public boolean is3xClient() {
        String jazzFoundationRequestedVersion = getRequestingConfigurationVersionFor(
                "com.ibm.team.jazz.foundation"); //$NON-NLS-1$
        if (jazzFoundationRequestedVersion != null && jazzFoundationRequestedVersion.length() > 0
                && jazzFoundationRequestedVersion.charAt(0) == '3') {
            return true;
        }
        return false;
    }

    public static boolean hasConfigDataDelta(IContent configContent, IServiceContext service) throws TeamRepositoryException {
        IContentService contentService = (IContentService) service.getPeerService(IContentService.class);
        return hasConfigDataDelta(configContent, contentService);
    }

    /**
     * Does a plain byte search for the configuration-data-delta element.
     */
    public static boolean hasConfigDataDelta(IContent configContent, IContentService contentService) throws TeamRepositoryException {
        byte[] token;
        try {
            // The token is encoded in the content's own charset so that its bytes can match the
            // stored bytes; an unsupported charset falls back to the platform default.
            token = "configuration-data-delta".getBytes(configContent.getCharacterEncoding()); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            token = "configuration-data-delta".getBytes(); //$NON-NLS-1$
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole content is read into memory before the search.
        contentService.retrieveContent(configContent, baos);
        byte[] buffer = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            // do nothing
        }
        int tokenLength = token.length;
        int matched = 0;
        // Returns true at the first full match of the token bytes; empty content gives false.
        for (int x = 0; x < buffer.length; x++) {
            if (buffer[x] == token[matched]) {
                ++matched;
                if (matched == tokenLength) {
                    return true;
                }
            } else {
                matched = 0;
            }
        }
        return false;
    }

    private IContent createContentFromString(String content, UUID resolvedId) throws TeamRepositoryException {
        try {
            // The content is always stored as UTF-8 text/xml, and the declared length is the byte
            // count, not the character count.
            byte[] buffer = content.getBytes("UTF-8"); //$NON-NLS-1$
            ByteArrayInputStream input = new ByteArrayInputStream(buffer);
            IContentService contentService = (IContentService) getService(IContentService.class);
            HashCode hashCode = HashCode.createHashCode(input);
            // Hashing reads the stream to its end; reset rewinds the ByteArrayInputStream to its
            // start so the store reads the same bytes.
            input.reset();
            IContent specification = contentService.storeContent3("text/xml", //$NON-NLS-1$
                    "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, input, buffer.length, resolvedId, hashCode); //$NON-NLS-1$
            return specification;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private IContent copyContent(IContent content, UUID resolvedId) throws TeamRepositoryException {
        return ProcessItemSaveUtil.copyContent(content, (IContentService) getService(IContentService.class),
                resolvedId);
    }

    private void setProcessDefinitionComputedFields(IProcessDefinition processDefinition) throws TeamRepositoryException {
        String processId = processDefinition.getProcessId();
        String owningApplication = processDefinition.getOwningApplicationKey();
        processDefinition.setUniqueProcessId(ApplicationVisibilityUtil.composeUniqueProcessId(processId, owningApplication));
        updateBackwardCompatibilityProcess(processDefinition);
    }

    private void setProjectLinkComputedFields(ProjectLink projectLink) {
        // The id joins the project area UUID, link type, target URL and services URL with no
        // separator between them.
        String uniqueId = projectLink.getProjectArea().getItemId().getUuidValue() +
                projectLink.getLinkType() + projectLink.getTargetUrl() + projectLink.getTargetServicesUrl();
        projectLink.setUniqueId(uniqueId);
    }

    private void assertCanSaveProcessDefinition(IProcessDefinitionHandle oldProcessDefinitionHandle)
            throws LicenseNotGrantedException, PermissionDeniedException {
        // A null handle means a new definition and selects the message for creating one rather
        // than updating one.
        String message = (oldProcessDefinitionHandle == null) ? Messages
                .getClientString("ProcessService.31") : Messages.getClientString("ProcessService.32"); //$NON-NLS-1$ //$NON-NLS-2$
        IPermissionService pService = (IPermissionService) getService(IPermissionService.class);
        // The permission is checked before the license is assigned, so a caller without permission
        // is never given a license.
        pService.assertPermissionWithMessage(
                    "JazzProjectAdmins", //$NON-NLS-1$
                    message);
        ILicenseService lService = (ILicenseService) getService(ILicenseService.class);
        lService.assertLicenseAndAssign("com.ibm.team.process.server.saveProcessTemplate"); //$NON-NLS-1$
    }

    /**
     * Returns true if the two process areas have the same set of administrator members.
     * @param previousArea  first processArea to compare.
     * @param newArea       second processArea to compare.
     * @return      true if the two areas have the same administrators, false if not.
     */
    private boolean equalAdministrators(IProcessArea previousArea, IProcessArea newArea) {
        IContributorHandle[] previousAdministrators = previousArea.getAdministrators();
        IContributorHandle[] newAdministrators = newArea.getAdministrators();

        // if they are different lengths, they must be different.
        if (previousAdministrators.length != newAdministrators.length)
            return false;

        // check each member.
        for (int i = 0; i < previousAdministrators.length; i++) {
            IContributorHandle previousMember = previousAdministrators[i];
            boolean found = false;

            for (int j = 0; j < newAdministrators.length; j++) {
                IContributorHandle newMember = newAdministrators[j];
                if (newMember.sameItemId(previousMember)) {
                    found = true;
                    break;
                }
            }

            // if we didn't find this member in the other set, we're different.
            if (!found)
                return false;
        }

        // if we get here, they're the same.
        return true;
    }

    /**
     * Run through attachments in previous version, see if the same attachment is
     * still in the new version, if not, delete the attachment item itself
     *
     * @param processContainer
     * @param existingProcessContainer
     * @throws TeamRepositoryException
     */
    protected void deleteRemovedAttachments(IProcessContainer processContainer, IProcessContainer existingProcessContainer)
            throws TeamRepositoryException {
        // Only attachments in the existing container that are missing from the new one are
        // deleted; new attachments are left alone.
        IProcessAttachmentHandle[] existingAttachmentHandles = existingProcessContainer.getAttachments();
        IProcessAttachmentHandle[] newAttachmentHandles = processContainer.getAttachments();

        for (int i = 0; i < existingAttachmentHandles.length; i++) {
            IProcessAttachmentHandle existingHandle = existingAttachmentHandles[i];
            boolean found = false;

            for (int j = 0; j < newAttachmentHandles.length; j++) {
                IProcessAttachmentHandle newHandle = newAttachmentHandles[j];
                if (newHandle.sameItemId(existingHandle)) {
                    found = true;
                    break;
                }
            }

            // if we didn't find this member in the other set, it needs to be deleted
            if (!found) {
                // The attachment is fetched before deletion because the push arguments are derived
                // from it.
                IProcessAttachment deletedAttachment = (IProcessAttachment) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(existingHandle,
                        IRepositoryItemService.COMPLETE);
                ((IRepositoryItemService)getService(IRepositoryItemService.class)).deleteItem(existingHandle);
                List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> list = getRemoteEnterpriseProcessUpdater().getProcessPushArgs(deletedAttachment);
                for (RemoteEnterpriseProcessUpdater.ProcessPushArgs args : list) {
                    // One deferred task per push argument runs after the outermost transaction
                    // completes.
                    getTransactionService().executeTaskAfterCurrentOutermostTransaction(
                            "com.ibm.team.process", //$NON-NLS-1$
                            "RemoteProcessProviderChangeTask", //$NON-NLS-1$
                            args.toTaskParameters());
                }
            }
        }
    }

    protected void deleteRemovedLinks(IProjectArea newProjectArea, IProjectArea existingAttachedProjectArea)
            throws TeamRepositoryException {
        // Links are matched by item id; only links missing from the new project area are deleted.
        IProjectLinkHandle[] existingLinkHandles = existingAttachedProjectArea.getProjectLinks();
        IProjectLinkHandle[] newLinkHandles = newProjectArea.getProjectLinks();

        for (int i = 0; i < existingLinkHandles.length; i++) {
            IProjectLinkHandle existingHandle = existingLinkHandles[i];
            boolean found = false;

            for (int j = 0; j < newLinkHandles.length; j++) {
                IProjectLinkHandle newHandle = newLinkHandles[j];
                if (newHandle.sameItemId(existingHandle)) {
                    found = true;
                    break;
                }
            }

            // if we didn't find this member in the other set, then delete it.
            if (!found) {
                 ((IRepositoryItemService)getService(IRepositoryItemService.class)).deleteItem(existingHandle);
            }
        }
    }

    /**
     * Method to compute the {@link IReconcileReport reconcile report} to describe a conflict in the process
     * data definition.
     *
     * @param newItem The new process data definition.
     *
     * @return A reconcile report describing the conflict.
     * @throws TeamRepositoryException if an error occurs.
     */
    private IReconcileReport computeReconcileReport(IProcessItem newItem) throws TeamRepositoryException {
        ReconcileReport report = RepositoryFactory.eINSTANCE.createReconcileReport();
        IAuditableHandle state = (IAuditableHandle) newItem.getItemType().createItemHandle(newItem.getItemId(),
                ((Auditable) newItem).getWorkingCopyPredecessor());
        // The base is the state the outgoing item was edited from, and the incoming side is the
        // current stored item.
        report.setBase(((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(state, IRepositoryItemService.COMPLETE));
        report.setOutgoing(newItem);
        IAuditable existingItem = (IAuditable) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(newItem.getItemHandle(),
                IRepositoryItemService.COMPLETE);
        report.setIncoming(existingItem);
        // The merge result starts as a working copy of the current stored item.
        report.setMergeResult((IAuditable) existingItem.getWorkingCopy());
        report.setInternalKind(ReconcileKind.CONFLICTING_UPDATE_LITERAL);
        return report;
    }

    /**
     * The type code selects the cast; each code must match the interface it is cast to. Codes not
     * listed, such as 4, have no pre-save check.
     */
    private void validatePreSave(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException {
        switch (newItem.getProcessItemType()) {
        case 1:
            validateProjectAreaPreSave((IProjectArea) newItem);
            break;
        case 2:
            validateTeamAreaPreSave((ITeamArea) newItem);
            break;
        case 3:
            validateProcessDefinitionPreSave((IProcessDefinition) newItem);
            break;
        case 5:
            validateDevelopmentLinePreSave((IDevelopmentLine) newItem);
            break;
        case 6:
            validateIterationePreSave((IIteration) newItem);
            break;
        case 7:
            validateIterationTypePreSave((IIterationType) newItem);
            break;
        case 8:
            validateAttachmentPreSave((IProcessAttachment) newItem);
            break;
        case 9:
            validateReadAccessListPresave((IReadAccessList) newItem);
            break;
        case 10:
            validateProjectLinkPreSave((IProjectLink) newItem);
            break;
        }
    }

    private void validateReadAccessListPresave(IReadAccessList accessList)
            throws ProcessDataValidationException {
        if (accessList.getProjectArea() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.182")); //$NON-NLS-1$
        }
    }

    private void validateProjectLinkPreSave(IProjectLink projectLink) throws TeamRepositoryException {
        if (projectLink.getProjectArea() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.201")); //$NON-NLS-1$
        }

        String label = projectLink.getLabel();
        // trim() makes a whitespace-only value such as "  " count as empty, and the same rule
        // applies to the type and both URLs.
        if (label == null || label.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.202")); //$NON-NLS-1$
        }
        String type = projectLink.getLinkType();
        if (type == null || type.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.203")); //$NON-NLS-1$
        }
        String targetUrl = projectLink.getTargetUrl();
        if (targetUrl == null || targetUrl.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.204")); //$NON-NLS-1$
        }
        String targetServicesUrl = projectLink.getTargetServicesUrl();
        if (targetServicesUrl == null || targetServicesUrl.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.15")); //$NON-NLS-1$
        }

        // another link with the same type, targetUrl and targetServicesUrl is not allowed
        IProjectLink existing = findProjectLink(projectLink.getProjectArea(), type, targetUrl,
                targetServicesUrl);
        // The found link may be the item being saved. Matching item ids let a link be re-saved;
        // any other link with the same type and URLs is rejected.
        if (existing != null && !existing.sameItemId(projectLink)) {
            throw new ProcessDataValidationException(NLS.bind(
                    Messages.getClientString("ProcessService.18"), new String[] { label })); //$NON-NLS-1$
        }
    }

    private void validateAttachmentPreSave(IProcessAttachment attachment) throws ProcessDataValidationException, TeamRepositoryException {
        String path = attachment.getPath();
        // Only length is checked, so a path of " " passes while "" is rejected.
        if (path == null || path.length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.33")); //$NON-NLS-1$
        }

        // need an existing content reference
        IContent content = attachment.getContent();
        if (content == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.34")); //$NON-NLS-1$
        }

        // need a process container
        IProcessContainerHandle containerHandle = attachment.getProcessContainer();
        if (containerHandle == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.35")); //$NON-NLS-1$
        }
    }

    private void validateIterationTypePreSave(IIterationType type) throws ProcessDataValidationException {
        String id = type.getId();
        // The id is checked by length only; unlike development line and iteration ids, a blank id
        // of spaces is accepted.
        if (id == null || id.length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.36")); //$NON-NLS-1$
        }
        if (type.getProjectArea() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.115")); //$NON-NLS-1$
        }
    }

    /**
     * Validates the given process item together with its hierarchy, iteration structure, attachments,
     * project links and read access lists.
     *
     * @param item the item to validate
     * @throws ProcessDataValidationException
     * @throws TeamRepositoryException
     */
    public void validateProcessItem(IProcessItem item) throws ProcessDataValidationException,
            TeamRepositoryException {
        // The item is passed as both previous and new state with license checks skipped, so
        // post-save rules run against the item on its own.
        validatePreSave(item);
        validatePostSave(item, item, true);

        if (item instanceof IProcessArea) {
            IProjectArea projectArea;
            if (item instanceof IProjectArea) {
                projectArea = (IProjectArea) item;
            } else {
                IProcessArea processArea = (IProcessArea) item;
                // A team area is validated through its project area, fetched complete, because the
                // hierarchy check works on the whole project.
                projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            }
            validateHierarchy(projectArea);
        }

        // The single item is wrapped so the batch validators can be reused. The empty list passed
        // to the iteration structure check means nothing else is considered alongside it.
        IProcessItem[] items = new IProcessItem[] { item };

        validateIterationStructure(items, Collections.EMPTY_LIST);
        validateAttachments(items);
        validateProjectLinks(items);
        validateReadAccessLists(items);
    }

    /**
     * Only codes 1 to 3 have post-save checks. previousItem is cast to the same type as newItem,
     * so it must be of that type or null.
     */
    private void validatePostSave(IProcessItem previousItem, IProcessItem newItem, boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {
        switch (newItem.getProcessItemType()) {
        case 1:
            validateProjectAreaPostSave((IProjectArea)previousItem, (IProjectArea) newItem);
            break;
        case 2:
            validateTeamAreaPostSave((ITeamArea)previousItem, (ITeamArea) newItem);
            break;
        case 3:
            validateProcessDefinitionPostSave((IProcessDefinition) previousItem, (IProcessDefinition) newItem, ignoreLicenseValidation);
            break;
        }
    }

    private void validateDevelopmentLinePreSave(IDevelopmentLine newLine) throws ProcessDataValidationException {
        if(newLine.getProjectArea() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.37")); //$NON-NLS-1$
        }
        String id = newLine.getId();
        if (id == null || id.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.38")); //$NON-NLS-1$
        }

        // A start date alone is allowed, but an end date requires a start date. after() is strict,
        // so equal start and end dates pass.
        Date endDate = newLine.getEndDate();
        if (endDate != null) {
            Date startDate = newLine.getStartDate();
            if (startDate == null) {
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.192")); //$NON-NLS-1$
            }
            if (startDate.after(endDate)) {
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.193")); //$NON-NLS-1$
            }
        }
    }

    private void validateIterationePreSave(IIteration newIteration) throws ProcessDataValidationException {
        if(newIteration.getDevelopmentLine() == null) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.39")); //$NON-NLS-1$
        }
        String id = newIteration.getId();
        if (id == null || id.trim().length() == 0) {
            throw new ProcessDataValidationException(Messages.getClientString("ProcessService.40")); //$NON-NLS-1$
        }
        // Same date rule as development lines: end requires start, and start may equal end.
        Date endDate = newIteration.getEndDate();
        if (endDate != null) {
            Date startDate = newIteration.getStartDate();
            if (startDate == null) {
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.41")); //$NON-NLS-1$
            }
            if (startDate.after(endDate)) {
                throw new ProcessDataValidationException(Messages.getClientString("ProcessService.42")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Fetches the area's process definition, if any, and either saves the area as is or lets the
     * default initializer build its process data. The saved result is returned.
     */
    private IProjectArea initializeProcess(IProjectArea projectArea) throws TeamRepositoryException {
        IProcessDefinitionHandle definitionHandle = projectArea.getProcessDefinition();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessDefinition definition = null;
        if (definitionHandle != null) {
            definition = (IProcessDefinition)itemService.fetchItem(definitionHandle, computeProperties(definitionHandle));
        }

        // Without a definition and without either process provider, the area is saved unchanged.
        // If a provider exists, the initializer runs even though the definition is null.
        if (definition == null) {
            // These casts require the concrete ProjectArea class; any other IProjectArea
            // implementation fails with ClassCastException.
            if (((ProjectArea)projectArea).getProcessProvider() == null && ((ProjectArea)projectArea).getRemoteProcessProvider() == null) {
                // if there is no process definition and no process provider, no data will be produced
                // so just save the original one
                return (IProjectArea) itemService.saveItem(projectArea);
            }
        }

        IContentService contentService = (IContentService) getService(IContentService.class);
        // The authenticated contributor is fetched complete before it is handed to the process
        // context.
        IContributor contributor = (IContributor)itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
        ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IProcessDataInitializer initializer = new DefaultProcessDataInitializer(new ServerProcessContext(this,
                itemService,
                contentService,
                licenseService,
                contributor,
                getModelCache(),
                queryService,
                this));
        return initializer.initializeProcessData(projectArea, definition);
    }

    private ProcessModelCache getModelCache() {
        return fModelCache;
    }


    @Override
    protected void activate() {
        super.activate();

        // The cache size is 100 unless processModelCacheSize is configured, in which case the
        // configured value is used as given.
        int size = 100;
        Integer property = getIntegerConfigProperty("processModelCacheSize"); //$NON-NLS-1$
        if (property != null) {
            size = property.intValue();
        }
        fModelCache = new ProcessModelCache(size);

        //setup global (shared) cache with shared Value Holder (cluster caches)
        ClassLoader localClassLoader = getClass().getClassLoader();
        try {
            IDistributedOperationService disVHService = (IDistributedOperationService) getService(IDistributedOperationService.class);
            // Every service instance builds the same key,
            // "com.ibm.team.process.internal.service.ProcessService.globalprojectstate", so they
            // all share one value holder.
            String memberIdMapping = ProcessService.class.getName() + ".globalprojectstate"; //$NON-NLS-1$

            fGlobalCacheForRecentlyChangedProjects = disVHService.getValueHolder(memberIdMapping, new SerializeableSerializer(localClassLoader));

            // compareAndSet installs the empty list only when the holder has no value yet, so a
            // list already stored under this key is kept rather than reset on activation.
            fGlobalCacheForRecentlyChangedProjects.compareAndSet(null, new ArrayList<String>());

        } catch (TeamRepositoryException e) {
            // activate() cannot throw a checked exception, so a failure to get the shared holder
            // is rethrown unchecked and activation fails.
            throw new RuntimeException(e);
        }

        fPeriodicTasks = ProcessServiceTasks.schedule(this);
    }

    private List fPeriodicTasks;

    @Override
    protected void deactivate() {
        ProcessServiceTasks.cancel(fPeriodicTasks);
        super.deactivate();
        // After deactivation getModelCache() returns null until activate() runs again.
        fModelCache = null;
    }

    private void generateNotifications(IProcessItem previousItem, IProcessItem newItem)  throws TeamRepositoryException {

        switch (newItem.getProcessItemType()) {
        // Case 1 has no break, so a project area runs its own three checks and then every team
        // area check below. Adding a break here would silently drop membership, creation, common
        // property and archive events for project areas.
        case 1:

            IProcessArea previousArea = (IProcessArea) previousItem;
            IProcessArea newArea = (IProcessArea) newItem;

            // The first argument is the data file whose change is compared; project areas compare
            // this one in addition to the settings file compared in case 2.
            generateTeamDataNotifications(previousArea, newArea, "com.ibm.team.internal.process.40.compiled.xml", "com.ibm.team.process.service.processSpecificationChanged", Messages.getServerString("ProcessService.108")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            generateAccessControlModeNotifications(previousArea, newArea);

            generateServiceProviderNotifications(previousArea, newArea);

            // project areas also get the notifications of the team area case
        case 2:
            // Reassigned because a save that enters the switch at case 2 skips the assignments in
            // case 1. The variables declared there stay in scope across the whole switch but are
            // unassigned on that path.
            previousArea = (IProcessArea) previousItem;
            newArea = (IProcessArea) newItem;
            generateTeamDataNotifications(previousArea, newArea, "com.ibm.team.internal.process.settings.xml", "com.ibm.team.process.service.processCustomizationChanged", Messages.getServerString("ProcessService.93")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            generateAddedNotifications(previousArea, newArea);

            generateMembershipNofifications(previousArea, newArea);

            generateCommonPropertiesChangedNotification(previousArea, newArea);

            generateArchivedChangedNotification(previousArea, newArea);

            break;
        // Read access lists only announce themselves; there is no previous state to compare. Type
        // codes other than 1, 2 and 9 produce no notification at all.
        case 9:
            IReadAccessList accessList = (IReadAccessList) newItem;
            generateAccessControlListNotifications(accessList);

        }

    }

    private void generateMembershipNofifications(IProcessArea previousArea,
            IProcessArea newArea) {
        boolean modified = false;
        // For a new area, membership counts as changed only when it starts with at least one
        // member.
        if (previousArea == null) {
            modified = newArea.getMembers().length > 0;
        } else {
            modified = ProcessItemSaveUtil.membersModified(previousArea, newArea);
        }
        if (modified) {
            generateProcessChangeEvent(newArea, newArea,
                    "com.ibm.team.process.service.membershipChanged", //$NON-NLS-1$
                    NLS.bind(Messages.getProcessAreaString("ProcessService.27", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
        }
    }

    /**
     * Generates current iteration notifications for the saved development lines.
     *
     * @param savedItems the saved process items
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("unchecked")
    protected void generateIterationStructureNotifications(IProcessItem[] savedItems)
            throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // Only development lines that have a predecessor state are compared. A line saved for the
        // first time gets no current iteration event.
        for (int i = 0; i < savedItems.length; i++) {
            IProcessItem saved = savedItems[i];
            if (saved instanceof IDevelopmentLine) {
                IDevelopmentLine newLine = (IDevelopmentLine)saved;
                service.fetchAllStates(newLine);
                IAuditableHandle predecessorHandle = newLine.getPredecessorState();
                if (predecessorHandle != null) {
                    IDevelopmentLine previous = (IDevelopmentLine)service.fetchState(predecessorHandle, IRepositoryItemService.COMPLETE);
                    generateCurrentIterationNotifications(previous, newLine);
                }
            }
        }
    }

    private void generateCurrentIterationNotifications(IDevelopmentLine previousLine,
            IDevelopmentLine newLine) throws TeamRepositoryException {
        // only generate notifications if the value actually changes.
        if (previousLine != null && newLine != null) {
            IIterationHandle previousCurrent = previousLine.getCurrentIteration();
            IIterationHandle newCurrent = newLine.getCurrentIteration();
            // An event is raised when the current iteration is set, cleared, or moved to a
            // different item. Re-saving with the same iteration id raises nothing.
            if ((previousCurrent == null && newCurrent != null) ||
                (previousCurrent != null && newCurrent == null) ||
                (previousCurrent != null && newCurrent != null && !previousCurrent.sameItemId(newCurrent))) {

                IProjectAreaHandle areaHandle = newLine.getProjectArea();
                String message = null;
                // When the current iteration is set, the message names that iteration. When it is
                // cleared, it names the development line instead.
                if (newCurrent != null) {
                    IIteration current = (IIteration) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(newCurrent, IRepositoryItemService.COMPLETE);
                    message = NLS.bind(Messages.getProcessAreaString("ProcessService.94", areaHandle, (IRepositoryItemService) getService(IRepositoryItemService.class)), current.getLabel()); //$NON-NLS-1$
                } else {
                    message = NLS.bind(Messages.getProcessAreaString("ProcessService.95", areaHandle, (IRepositoryItemService) getService(IRepositoryItemService.class)), newLine.getLabel()); //$NON-NLS-1$
                }
                generateProcessChangeEvent(newLine, areaHandle,
                        "com.ibm.team.process.service.currentIterationChanged", message); //$NON-NLS-1$
            }
        }
    }

    private void generateAddedNotifications(IProcessArea previousArea, IProcessArea newArea)
            throws TeamRepositoryException {
        // Only creation is reported here; updates, where a previous state exists, are ignored.
        if (previousArea == null && newArea != null) {
            IProcessArea eventArea = newArea;

            // default values
            String category = "com.ibm.team.process.service.projectAreaCreated"; //$NON-NLS-1$
            String label = Messages.getProcessAreaString("ProcessService.96", eventArea, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
            if (newArea instanceof ITeamArea) {
                category = "com.ibm.team.process.service.teamAreaCreated"; //$NON-NLS-1$
                // The label is looked up while eventArea is still the team area. Only afterwards
                // is the event redirected to the owning project area, so swapping these two lines
                // changes which area the label is resolved against.
                label = Messages.getProcessAreaString("ProcessService.97", eventArea, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
                eventArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(newArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            }
            generateProcessChangeEvent(newArea, eventArea,
                    category,
                    NLS.bind(label, newArea.getName()));
        }
    }

    private void generateDeletedNotification(IProcessArea deleted)
            throws TeamRepositoryException {
        IProcessArea eventArea = deleted;

        // default values
        String category = "com.ibm.team.process.service.projectAreaDeleted"; //$NON-NLS-1$
        String description = Messages.getProcessAreaString("ProcessService.99", eventArea, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
        if (deleted instanceof ITeamArea) {
            category = "com.ibm.team.process.service.teamAreaDeleted"; //$NON-NLS-1$
            // As for creation, the description is resolved against the deleted team area before
            // the event is retargeted to its project area.
            description = Messages.getProcessAreaString("ProcessService.100", eventArea, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
            eventArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(deleted.getProjectArea(), IRepositoryItemService.COMPLETE);
        }
        generateProcessChangeEvent(deleted, eventArea,
                category,
                NLS.bind(description, deleted.getName()));

    }

    private void generateTeamDataNotifications(IProcessArea previous, IProcessArea current,
            String fileName, String category, String contentLabel) throws TeamRepositoryException {

        // There is no team data event on creation or deletion; only an update with both states
        // present is compared.
        if (previous == null || current == null) {
            return;
        }
        if (!equalTeamData(previous, current, fileName)) {
            generateProcessChangeEvent(current, current,
                    category,
                    NLS.bind(Messages.getProcessAreaString("ProcessService.102", current, (IRepositoryItemService) getService(IRepositoryItemService.class)), new String[] { contentLabel, current.getName() })); //$NON-NLS-1$
        }
    }

    /**
     * A null list is ignored. Otherwise the event is attached to the list's project area, fetched
     * complete for its name.
     */
    private void generateAccessControlListNotifications(IReadAccessList newACL) throws TeamRepositoryException{
        if (newACL == null) {
            return ;
        }
        IProjectAreaHandle areaHandle = newACL.getProjectArea();
        IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
        generateProcessChangeEvent(newACL, projectArea,
                "com.ibm.team.process.service.accessControlListChanged", //$NON-NLS-1$
                NLS.bind(Messages.getProcessAreaString("ProcessService.211", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), projectArea.getName())); //$NON-NLS-1$
    }

    private void generateAccessControlModeNotifications(IProcessArea previousArea,
            IProcessArea newArea) {
        if (previousArea instanceof ProjectArea && newArea instanceof ProjectArea) {
            // XOR flags any of the three visibility flags that flipped; flipping one is enough.
            // Both areas must be ProjectArea instances, so a newly created area (previous null)
            // never gets this event.
            if (((ProjectArea)previousArea).isInternalPublic() ^ ((ProjectArea)newArea).isInternalPublic() ||
                    ((ProjectArea)previousArea).isInternalVisibleToMembers() ^ ((ProjectArea)newArea).isInternalVisibleToMembers() ||
                    ((ProjectArea)previousArea).isInternalVisibleToAccessList() ^ ((ProjectArea)newArea).isInternalVisibleToAccessList()) {
                generateProcessChangeEvent(newArea, newArea,
                        "com.ibm.team.process.service.accessControlChanged", //$NON-NLS-1$
                        NLS.bind(Messages.getProcessAreaString("ProcessService.210", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
            }
        }
    }

    private void generateServiceProviderNotifications(IProcessArea previousArea,
            IProcessArea newArea) {
        if (newArea instanceof IProjectArea) {
            boolean modified = false;
            // For a new project area, the event fires only when it starts with at least one
            // project link.
            if (previousArea == null) {
                modified = ((IProjectArea)newArea).getProjectLinks().length > 0;
            } else if (previousArea instanceof IProjectArea) {
                modified = ProcessItemSaveUtil.serviceProvidersModified((IProjectArea)previousArea, (IProjectArea)newArea);
            }
            if (modified) {
                generateProcessChangeEvent(newArea, newArea,
                        "com.ibm.team.process.service.serviceProviderChanged", //$NON-NLS-1$
                        NLS.bind(Messages.getProcessAreaString("ProcessService.212", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
            }
        }
    }

    private void generateCommonPropertiesChangedNotification(IProcessArea previousArea, IProcessArea newArea) {
        if (ProcessItemSaveUtil.commonPropertiesModified(previousArea, newArea)) {
            generateProcessChangeEvent(newArea, newArea,
                    "com.ibm.team.process.service.commonPropertiesChanged", //$NON-NLS-1$
                    NLS.bind(Messages.getProcessAreaString("ProcessService.213", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
        }
    }

    private void generateArchivedChangedNotification(IProcessArea previousArea, IProcessArea newArea) {
        if (ProcessItemSaveUtil.archivedModified(previousArea, newArea)) {
            generateProcessChangeEvent(newArea, newArea,
                    "com.ibm.team.process.service.processAreaArchivedChanged", //$NON-NLS-1$
                    NLS.bind(Messages.getProcessAreaString("ProcessService.214", newArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), newArea.getName())); //$NON-NLS-1$
        }
    }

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
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.130")); //$NON-NLS-1$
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
		TeamRepositoryException e1 = null;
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

    public IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException {
        try {
            // The path is read as slash-separated names: the first is the project area, each
            // further one a team area one level deeper. For example "/Proj/Dev/UI" resolves
            // project "Proj", its root team area "Dev", then the child "UI". An empty path yields
            // null.
            URI uri = URI.create(areaURI);
            StringTokenizer tokenizer = new StringTokenizer(uri.getPath(), "/"); //$NON-NLS-1$
            if (!tokenizer.hasMoreTokens()) // must include at least the project area
                return null;
            String projectAreaName = tokenizer.nextToken();
            boolean fetchingTeamArea = tokenizer.hasMoreTokens();
            // When a team area is wanted, the caller's property list is replaced by the complete
            // set. That set is used both for the project area, whose team area hierarchy is read
            // below, and for every team area fetched on the way down.
            if (fetchingTeamArea)
                properties = IRepositoryItemService.COMPLETE;
            IProjectArea projectArea = getProjectAreaByName(projectAreaName, properties);
            if (projectArea == null)
                return null; // not found
            if (!fetchingTeamArea)
                return projectArea;

            // find (nested) team area
            ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();
            return getTeamArea(teamAreaHierarchy, teamAreaHierarchy.getRoots(), tokenizer, properties);
        } catch (IllegalArgumentException x) {
            throw new TeamRepositoryException(x); // invalid URI
        }
    }

    private IProjectArea getProjectAreaByName(String projectAreaName, String[] properties) throws TeamRepositoryException {
        if (projectAreaName != null) {

            BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            query.filter(model.name()._eq(query.newStringArg()));

            IQueryService service = (IQueryService) getService(IQueryService.class);
            // The page size is 1, so if several project areas share the name, only the first
            // returned is used.
            IItemQueryPage page = service.queryItems(query, new Object[] { projectAreaName }, 1);
            List itemHandles = page.getItemHandles();
            if (itemHandles.size() > 0) {
                IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                return (IProjectArea) itemService.fetchItem((IItemHandle) itemHandles.get(0), properties);
            }
        }
        return null;
    }

    /**
     * The caller must ensure the tokenizer has at least one token left. Each recursion consumes
     * one name and descends one level. The first missing segment makes the whole lookup return
     * null.
     */
    private ITeamArea getTeamArea(ITeamAreaHierarchy teamAreaHierarchy, Set areas, StringTokenizer path, String[] properties) throws TeamRepositoryException {
        String teamAreaName = path.nextToken();
        ITeamArea teamArea = findTeamArea(areas, teamAreaName, properties);
        if (teamArea != null) {
            if (!path.hasMoreElements())
                return teamArea;
            return getTeamArea(teamAreaHierarchy, teamAreaHierarchy.getChildren(teamArea), path, properties);
        }
        return null;
    }

    private ITeamArea findTeamArea(Set areas, String teamAreaName, String[] properties) throws TeamRepositoryException {
        ITeamAreaHandle[] areaHandles = (ITeamAreaHandle[]) areas.toArray(new ITeamAreaHandle[areas.size()]);
        IItemServiceIterator resolvedAreaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), areaHandles,
                properties);
        while (resolvedAreaIterator.hasNext()) {
            ITeamArea teamArea = (ITeamArea) resolvedAreaIterator.next();
            // The name match is exact and case-sensitive. Handles that fetch to null are skipped.
            // If siblings share a name, the first one the iterator yields wins.
            if (teamArea != null && teamAreaName.equals(teamArea.getName()))
                return teamArea;
        }
        return null;
    }

    /**
     * Returns the properties that should be retrieved for non-save operations.
     * 
     * @param handle
     * @return the properties that need to be retrieved
     */
    private String[] computeProperties(IItemHandle handle) {
        String[] properties = IRepositoryItemService.COMPLETE;
        return properties;
    }

    /**
     * Returns the properties that should be retrieved for save operations.
     * 
     * @param item
     * @return the properties that need to be retrieved
     */
    private String[] computeProperties(IItem item) {
        String[] properties = IRepositoryItemService.COMPLETE;
        return properties;
    }

    @Override
    public IItemsResponse initializeProjectArea(IProjectArea area, IOperationConfigurationInfo info) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The project area is re-fetched, so the initialized check uses the stored state rather
        // than the caller's copy.
        IProjectArea projectArea = (IProjectArea) itemService.fetchItem(area.getItemHandle(), IRepositoryItemService.COMPLETE);
        if (projectArea.isInitialized()) {
            // The current stored item is attached to the exception so the caller can see the state
            // that was already initialized.
            StaleDataException exception = new StaleDataException(Messages.getClientString("ProcessService.80")); //$NON-NLS-1$
            exception.setData(projectArea);
            throw exception;
        }
        IServerProcess serverProcess = getServerProcess(projectArea);
        // if an info object is given validate its content
        if (info != null)
            serverProcess.validateInitializationSource(info);
        InitializeProjectAreaOperation operation = new InitializeProjectAreaOperation(projectArea, this);
        IOperationReport report = serverProcess.executeInitializer(operation);
        notifyFrontingAppEventService(projectArea);
        // The project area is fetched again after the initializer, so the response carries its
        // post-initialization state.
        projectArea = (IProjectArea) itemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);
        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        response.setClientItems(new IItem[] { projectArea });
        return response;
    }

    public IItemsResponse acceptTeamInvitation(ITeamArea area) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The operation is advised and executed against the stored team area, not the instance
        // passed in.
        ITeamArea teamArea = (ITeamArea) service.fetchItem(area.getItemHandle(), IRepositoryItemService.COMPLETE);

        IServerProcess serverProcess = getServerProcess(teamArea);
        IOperationReport opReport = serverProcess.adviseAndExecute(new AcceptTeamInvitationOperation(teamArea));
        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(opReport);
        return response;
    }

    @Override
    public IObjectsResponse generateTeamInvitation(String subject, String text, String cc, IContributorHandle[] recipientHandles, IProcessAreaHandle area) throws TeamRepositoryException {
        return generateTeamInvitation2(subject, text, cc, recipientHandles, area, false);
    }

    public IObjectsResponse generateTeamInvitation2(String subject, String text, String cc, IContributorHandle[] recipients, IProcessAreaHandle area, boolean isAlwaysIncludeEclipseConnection) throws TeamRepositoryException {

        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessArea processArea = null;
        try {
            processArea = (IProcessArea) service.fetchItem(area, IRepositoryItemService.COMPLETE);
        } catch (PermissionDeniedException e) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.164")); //$NON-NLS-1$
        }
        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        GenerateTeamInvitationOperation operation = new GenerateTeamInvitationOperation(processArea, subject, text, cc, recipients, this, isAlwaysIncludeEclipseConnection);
        IItemsResponse itemsResponse = executeProcessItemSaveOperation(operation, false);

        // Only the operation report is returned; the objects response carries no client objects.
        response.setOperationReport(itemsResponse.getOperationReport());
        return response;
    }

    protected String createInvitationBody(IContributor newTeamMember, IProcessArea processArea, boolean isAlwaysInlcudeEclipseConnection) throws TeamRepositoryException {
        // The body is empty when Eclipse client connections are disabled, unless the caller forces
        // inclusion.
        if (!isAlwaysInlcudeEclipseConnection && !isEclipseClientConnectionEnabled()) {
            return ""; //$NON-NLS-1$
        }
        String content;
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) service.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        // This stays null for a project area, so the invitation content then lists no team areas.
        List teamAreaList = null;
        if (processArea instanceof ITeamArea) {
            ITeamArea teamArea = (ITeamArea) processArea;
            teamAreaList = createTeamAreaList(teamArea, projectArea);
        }
        content = InvitationUtils.generateInvitationContent(newTeamMember, teamAreaList, projectArea, getRequestRepositoryURL());
        return content;
    }

    /**
     * Constructs a list of the given team area and all its ancestors, ordered from "closest" to "most distant" ancestor.
     * 
     * @param teamArea
     * @param projectArea
     * @return A list of the given team area and all its ancestors, ordered from "closest" to "most distant" ancestor.
     * @throws TeamRepositoryException
     */
    private List createTeamAreaList(ITeamArea teamArea, IProjectArea projectArea) throws TeamRepositoryException {
        List teamAreas = new ArrayList();
        teamAreas.add(teamArea);

        ITeamAreaHandle parentHandle;
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The loop re-reads the parent of the team area fetched in the previous pass and stops at
        // a root team area, whose parent is null. For A > B > C with C given, the result is [C, B,
        // A]. The project area itself is never added.
        for (parentHandle = projectArea.getTeamAreaHierarchy().getParent(teamArea); parentHandle != null; parentHandle = projectArea.getTeamAreaHierarchy().getParent(teamArea)) {
            teamArea = (ITeamArea) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
            teamAreas.add(teamArea);
        }

        return teamAreas;
    }

    @Override
    public IObjectsResponse archiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
        // All archive changes are collected first and then saved in a single saveProcessItems call
        // inside this transaction.
        return (IObjectsResponse) runInTransaction(false, new ITransactionRunnable() {
            @Override
            public Object run() throws TeamRepositoryException {
                return doArchiveProcessItem(processItem);
            }
        });
    }

    protected Object doArchiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException, ProcessDataValidationException {
        // Any other process item type leaves this set empty, so an empty array is passed to
        // saveProcessItems.
        ItemHandleAwareHashSet itemsToSave = new ItemHandleAwareHashSet();
        // Archive the process item and all its children.
        if (processItem instanceof IProcessArea) {
            updateProcessAreaIsArchived(true, (IProcessArea) processItem, itemsToSave);
        } else if (processItem instanceof IDevelopmentLine) {
            updateDevelopmentLineIsArchived(true, (IDevelopmentLine) processItem, itemsToSave);
        } else if (processItem instanceof IIteration) {
            updateIterationIsArchived(true, (IIteration) processItem, itemsToSave);
        } else if (processItem instanceof IIterationType) {
            updateIterationTypeIsArchived(true, (IIterationTypeHandle) processItem, itemsToSave);
        }

        // Nothing is saved until the whole tree has been collected. Any stale or permission
        // failure thrown while collecting aborts before this save.
        IItemsResponse saveResponse = saveProcessItems((IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
        IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
        changeReport.addUpdated(saveResponse.getClientItems());

        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        response.setClientObjects(new Object[] { changeReport });

        response.setOperationReport(saveResponse.getOperationReport());

        return response;
    }

    private void updateDevelopmentLineIsArchived(boolean isArchived, IDevelopmentLineHandle handle, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        DevelopmentLine line = (DevelopmentLine) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
        line = (DevelopmentLine) line.getWorkingCopy();
        line.setArchived(isArchived);
        itemsToSave.add(line);

        // get iterations
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(line.getIterations(), IRepositoryItemService.COMPLETE);
        // One missing iteration aborts the archive of the whole line.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.81")); //$NON-NLS-1$
        }

        // One unreadable iteration aborts the archive; the message names the line.
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.165"), line.getLabel())); //$NON-NLS-1$
        }

        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration) iterator.next();
            updateIterationIsArchived(isArchived, child, itemsToSave);
        }
    }

    /**
     * This recurses once per nesting level, so every descendant iteration receives the same
     * archived flag.
     */
    private void updateIterationIsArchived(boolean isArchived, IIteration iter, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        Iteration iteration = (Iteration) iter.getWorkingCopy();
        iteration.setArchived(isArchived);
        itemsToSave.add(iteration);

        // When unarchiving, make sure we also unarchive the iteration type.
        IIterationTypeHandle iterationTypeHandle = iteration.getIterationType();
        // The iteration type is touched only when unarchiving; archiving an iteration never
        // archives its type.
        if (iterationTypeHandle != null && !isArchived) {
            updateIterationTypeIsArchived(isArchived, iterationTypeHandle, itemsToSave);
        }

        // get children
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
        // A missing child iteration aborts the whole operation.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.82")); //$NON-NLS-1$
        }

        // An unreadable child iteration aborts the whole operation; the message names the parent
        // iteration.
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.166"), iteration.getLabel())); //$NON-NLS-1$
        }

        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration) iterator.next();
            updateIterationIsArchived(isArchived, child, itemsToSave);
        }

    }

    private void updateProcessAreaIsArchived(boolean isArchived, IProcessArea processArea, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        Set childTeamAreaHandles;
        ITeamAreaHierarchy hierarchy;
        // Archiving a project area cascades to its development lines with their iterations, its
        // iteration types and all its team areas. Archiving a team area reaches only its
        // descendant team areas.
        if (processArea instanceof IProjectArea) {
            ProjectArea projectArea = (ProjectArea) processArea.getWorkingCopy();
            projectArea.setArchived(isArchived);

            itemsToSave.add(projectArea);

            // update the dev lines and iteration types of the project area.
            IDevelopmentLineHandle[] developmentLines = projectArea.getDevelopmentLines();
            for (int i = 0; i < developmentLines.length; i++) {
                updateDevelopmentLineIsArchived(isArchived, developmentLines[i], itemsToSave);
            }
            IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
            for (int i = 0; i < iterationTypes.length; i++) {
                updateIterationTypeIsArchived(isArchived, iterationTypes[i], itemsToSave);
            }
            hierarchy = projectArea.getTeamAreaHierarchy();
            childTeamAreaHandles = hierarchy.getRoots();
        } else {
            TeamArea teamArea = (TeamArea) processArea.getWorkingCopy();
            teamArea.setArchived(isArchived);

            itemsToSave.add(teamArea);

            // Children are looked up in the hierarchy of the stored project area, which is fetched
            // here because a team area holds only a handle to it.
            IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            hierarchy = projectArea.getTeamAreaHierarchy();
            childTeamAreaHandles = hierarchy.getChildren(teamArea);
        }

        updateTeamAreasIsArchived(isArchived, childTeamAreaHandles, hierarchy, itemsToSave);
    }

    private void updateIterationTypeIsArchived(boolean isArchived, IIterationTypeHandle handle, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        // The type is fetched fresh and a working copy is changed, so the caller's instance is not
        // modified.
        IterationType type = (IterationType) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        type.setArchived(isArchived);
        itemsToSave.add(type);
    }

    /**
     * This walks depth-first: each team area is added before its own children are visited.
     */
    private void updateTeamAreasIsArchived(boolean isArchived, Set childTeamAreaHandles, ITeamAreaHierarchy hierarchy, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        for (Iterator iter = childTeamAreaHandles.iterator(); iter.hasNext();) {
            TeamArea teamArea = (TeamArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) iter.next(), IRepositoryItemService.COMPLETE).getWorkingCopy();
            teamArea.setArchived(isArchived);
            itemsToSave.add(teamArea);
            updateTeamAreasIsArchived(isArchived, hierarchy.getChildren(teamArea), hierarchy, itemsToSave);
        }
    }

    @Override
    public IIteration[] getCurrentIterations(IDevelopmentLineHandle handle) throws TeamRepositoryException {
        // A null handle, or a line with no current iteration, yields an empty array.
        List currents = new ArrayList(3);
        if (handle != null) {
            IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
            IIterationHandle currentIteration = line.getCurrentIteration();
            if (currentIteration != null) {
                IIteration iteration = (IIteration) service.fetchItem(currentIteration, IRepositoryItemService.COMPLETE);
                while (iteration != null) {
                    // Inserting at the front orders the result from the top-level iteration down
                    // to the current one. For example, current "Sprint 3" under "Release 1" gives
                    // [Release 1, Sprint 3].
                    currents.add(0, iteration);
                    IIterationHandle parentHandle = iteration.getParent();
                    iteration = (parentHandle == null ? null : (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE));
                }
            }
        }
        return (IIteration[]) currents.toArray(new IIteration[currents.size()]);
    }

    /**
     * Unlike getCurrentIterations, the handle is fetched directly, with no null check.
     */
    public CurrentIterationInfo[] getCurrentIterationsInfo(IDevelopmentLineHandle handle) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        List infos = new ArrayList();
        IIterationHandle iterationHandle = line.getCurrentIteration();
        IIteration iteration;

        while (iterationHandle != null) {
            iteration = (IIteration) service.fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
            // A parent chain that cannot be fetched fails the whole call; the message includes the
            // line id.
            if (iteration == null)
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.83"), line.getId())); //$NON-NLS-1$
            CurrentIterationInfo iterationInfo = ProcessPackage.eINSTANCE.getProcessFactory().createCurrentIterationInfo();
            iterationInfo.setIteration(iteration);
            // The order matches getCurrentIterations: the top-level iteration comes first and the
            // current iteration last.
            infos.add(0, iterationInfo);
            IIterationTypeHandle typeHandle = iteration.getIterationType();
            if (typeHandle != null) {
                IIterationType type = (IIterationType) service.fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
                // If the iteration type is missing or cannot be fetched, the info is still
                // returned, with no type set.
                if (type != null)
                    iterationInfo.setIterationType(type);
            }
            iterationHandle = iteration.getParent();
        }

        return (CurrentIterationInfo[]) infos.toArray(new CurrentIterationInfo[infos.size()]);
    }

	public IProcessAttachment getProcessAttachment(IProcessContainerHandle containerHandle, String attachmentPath)
			throws TeamRepositoryException {
		// Looks up the attachment by its owning container's id and its path, asking for at most
		// one result.
		BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel queryModel = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate itemIdPredicate = queryModel.internalOwningItem().itemId()
				._eq(query.newUUIDArg());
		IPredicate pathPredicate = queryModel.path()._eq(query.newStringArg());
		query.filter(itemIdPredicate._and(pathPredicate));
		// The arguments must follow the order in which the query args were created: the UUID
		// first, then the path string.
		IItemQueryPage page = getService(IQueryService.class).queryItems(query,
				new Object[] { containerHandle.getItemId(), attachmentPath }, 1);
		// When nothing matches, null is returned. Otherwise only the first match is fetched, with
		// all its properties.
		if (page.getResultSize() > 0) {
			IRepositoryItemService irs = getService(IRepositoryItemService.class);
			return (IProcessAttachment) irs.fetchItem((IItemHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
		}
		return null;
	}

	@Override
	public IProcessExtensionData getProcessExtensions(String owningApplicationKey, String projectUUID)
			throws TeamRepositoryException {
		// The four local extension lists must be set before the front-app elements are added.
		// Those elements are appended onto the "configurationPoints" list already stored in
		// rtnValue.
		IProcessExtensionData rtnValue = AdvicePackage.eINSTANCE.getAdviceFactory().createProcessExtensionData();

		/**
		 * pre-populate the elements structure for this data transfer object
		 */
	
		/**
		 * configurationPoints are extension points defined in this service, or any other service that implements 
		 * an operation, event, etc. that supports extension of advice or configuration points that this service provides 
		 */
		rtnValue.setConfigurationElements("configurationPoints", getConfigurationElements("configurationPoints"));

		/**
		 * operationParticipants are extension points represent participants (implementors or advisors) that 
		 * participate in operations defined by this service
		 */
		rtnValue.setConfigurationElements("operationParticipants", getConfigurationElements("operationParticipants"));
		
		/**
		 * operationAdvisors are extension points that represent advisors that will offer advice in the course of 
		 * an operation defined by this service
		 */

		rtnValue.setConfigurationElements("operationAdvisors", getConfigurationElements("operationAdvisors"));

		/**
		 * eventHandlers are extension points that represent handlers of events that are 
		 * published by this service
		 */
		rtnValue.setConfigurationElements("eventHandlers", getConfigurationElements("eventHandlers"));
		
		/*
		 * the code below adds operation extensions from other registered front-end
		 * applications (aka front apps, friends, fronting apps) to the available
		 * operations defined by the process service.
		 */
		rtnValue.getConfigurationElements("configurationPoints").addAll(
					getOperationConfigurationElementsFromFrontApps(owningApplicationKey, projectUUID));

		return rtnValue;
	}
	
	/**
	 * Finds the extension point, and returns a list of DTO IConfigurationElements
	 * 
	 * @param extensionPointId
	 * @return a list of configuration elements
	 */
	private List getConfigurationElements(String extensionPointId) throws TeamRepositoryException {
		List dtoConfigurationElements = new ArrayList();
		// An extension point with no contributions gives an empty array and so an empty list.
		// Nothing here returns null.
		IConfigurationElement[] configurationElements = ClientLocalizingExtensionRegistry.getDefault().
				getConfigurationElementsFor("com.ibm.team.process.service", extensionPointId); 
		for (int i=0; i<configurationElements.length; ++i) {
			dtoConfigurationElements.add(createConfigurationElementDTO(configurationElements[i]));
		}
		return dtoConfigurationElements;
	}
	
	/**
	 * Fetches and converts service descriptions of process operations from other front apps.
	 * 
	 * @return Process operation extension point configuration elements
	 * @throws TeamRepositoryException
	 */
	private List getOperationConfigurationElementsFromFrontApps(String owningApplicationKey, String projectUUID)
			throws TeamRepositoryException {
		List rtnValue = new ArrayList();
		List<IFriend> friends = null;
		// The key is normalized before the comparison below, so the friend id is matched against
		// the populated value, not the raw argument.
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		if (friendsConfig != null) {
			// Retrieve all available friends
			friends = friendsConfig.getFriends(true);	
		}
		
		// No friends config, or an empty friends list, returns an empty list. The caller then
		// keeps only the locally registered extensions.
		if (friends != null && friends.size() > 0) {
			// Iterate over friends
			int friendsIndex = 0;
			while (friendsIndex < friends.size()) {
				IFriend friend = friends.get(friendsIndex);
				/**
				 * Only return operations for the friend's whose id matches the input owningApplicationKey,
				 * which will keep the operations separated from other friend operations that may be visible in other apps.
				 */
				if (friend.isInternal() && owningApplicationKey.equals(friend.getId())) {
					//pass the project area - process area information to the fronting app
					String projectAreaUrl = null;
					// Without a project UUID no context parameter is added, and the front app's
					// URLs are called exactly as advertised.
					if (projectUUID != null) {
						IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectUUID), null);
						projectAreaUrl = PublicProcessAreaURIHelper.makeProjectAreasURI(projectAreaHandle, this);
					}
					// get the URL from friend's advertised rootservices
					RootServicesUtil friendRootServicesUtil = RootServicesUtil
							.instance(friend.getRootServicesLocation().toString());
					String operationDeclarationsServiceUrl = friendRootServicesUtil.getService(
							"http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processOperationDeclarations");
					// A missing or blank declarations URL skips only the declarations. Categories
					// are still looked up on their own below.
					if (operationDeclarationsServiceUrl != null && operationDeclarationsServiceUrl.trim().length() > 0) {
						// rewrite the request to include project and process area information
						if (projectAreaUrl != null) {
							int questionMarkIndex = operationDeclarationsServiceUrl.indexOf("?");
							if (questionMarkIndex >= 0) {
								operationDeclarationsServiceUrl = operationDeclarationsServiceUrl.replace("?", "?context=" + projectAreaUrl + "&");
							} else {
								int fragmentIndex = operationDeclarationsServiceUrl.indexOf("#");
								if (fragmentIndex >= 0) {
									operationDeclarationsServiceUrl = operationDeclarationsServiceUrl.replace("#", "?context=" + projectAreaUrl + "#");
								} else {
									// With neither a query nor a fragment, the context is appended
									// as the only parameter.
									operationDeclarationsServiceUrl = operationDeclarationsServiceUrl + "?context=" + projectAreaUrl;
								}
							}
						}
						//get the operation declarations represented and converted as operation configuration elements
						rtnValue.addAll(getOperationDeclarationsConfigurationElementsFromFrontApp(friend.getId(), operationDeclarationsServiceUrl));
					}
					// Categories are used to organize process operations in the UI
					String operationCategoriesServiceUrl = friendRootServicesUtil.getService(
							"http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processOperationCategories");
					if (operationCategoriesServiceUrl != null && operationCategoriesServiceUrl.trim().length() > 0) {
						//get the categories represented and converted as category configuration elements
						rtnValue.addAll(getOperationCategoriesConfigurationElementsFromFrontApp(friend.getId(), operationCategoriesServiceUrl));
					}
				}
				friendsIndex++;
			}
		}
		return rtnValue;
	}

	/**
	 * Fetches the fronting apps process operation declarations from the named service
	 * using OAuth and converts them to operation configuration elements
	 * 
	 * @param friendId
	 * @param operationDeclarationsServiceUrl
	 * @return
	 */
	private List getOperationDeclarationsConfigurationElementsFromFrontApp(String friendId, String operationDeclarationsServiceUrl) {
		List rtnValue = new ArrayList();

		// Any failure here (user fetch, OAuth keys, network, XML parsing) is logged, and an empty
		// list is returned for this friend. One unreachable front app therefore never fails
		// getProcessExtensions or stops the other friends.
		try {
			IContributor userContributor = (IContributor) getService(IRepositoryItemService.class).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
			IOAuthImplicitKeyService s = getService(IOAuthImplicitKeyService.class);
			// The request is signed with the key and secret for "com.ibm.team.process" paired with
			// the authenticated user's id. The token is obtained for that same key and user, so
			// the front app sees the current user.
			IOAuthImplicitKeyService.KeyAndSecret kas = s.getKeyAndSecret("com.ibm.team.process", userContributor.getUserId());
			OAuthConsumerProperties props = new OAuthConsumerProperties(kas.key, kas.secret);
			String accessToken = s.getAccessToken(kas.key, userContributor.getUserId());
			OAuthAccessToken token = new OAuthAccessToken(accessToken, kas.secret);
			OAuthEnabledHttpClient client = new OAuthEnabledHttpClient(props, token);
			HttpGet getDeclarations = new HttpGet(operationDeclarationsServiceUrl);
			// The caller's language is forwarded so the front app can localize names and
			// descriptions. A blank value sends no header at all.
			String language = getAcceptLanguage();
			if (language != null && language.trim().length() > 0) {
				getDeclarations.addHeader("Accept-Language", language);
			}
			URI scmUri = getDeclarations.getURI();
			// URI.getPort returns -1 when the URL has no explicit port, and HttpHost then falls
			// back to the scheme's default port.
			HttpHost scmHost = new HttpHost(scmUri.getHost(), scmUri.getPort(), scmUri.getScheme());
		
			HttpResponse getDeclarationsResponse = client.send(scmHost, getDeclarations, true);
			int status = getDeclarationsResponse.getStatusLine().getStatusCode();
			// A non-200 status also yields an empty list, but nothing is logged for it.
			if (status == HttpServletResponse.SC_OK) {
				OperationDeclarationsRepresentation operationsRep = new OperationDeclarationsRepresentation();
				// EntityUtils uses the charset declared by the response and falls back to UTF-8
				// only when none is given.
				operationsRep.fromXml(EntityUtils.toString(getDeclarationsResponse.getEntity(), "UTF-8"));
				if (operationsRep.operationDeclarations != null && operationsRep.operationDeclarations.length > 0) {
					for (OperationDeclarationRepresentation operationDeclarationRep: operationsRep.operationDeclarations) {
						rtnValue.add(createOperationConfigurationElementDTO(friendId, operationDeclarationRep));
					}
				}
			}
		} catch (Exception e) {
			ProcessServicePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "com.ibm.team.process.service", NLS.bind(
									Messages.getServerString("ProcessService.207"), operationDeclarationsServiceUrl), e)); //$NON-NLS-1$
		}
		
		return rtnValue;
	}
	
	/**
	 * Fetches the fronting apps process operation categories from the named service
	 * using OAuth and converts them to configuration elements
	 * 
	 * @param friendId
	 * @param operationCategoriesServiceUrl
	 * @return
	 */
	private List getOperationCategoriesConfigurationElementsFromFrontApp(String friendId, String operationCategoriesServiceUrl) {
		List rtnValue = new ArrayList();

		try {
			IContributor userContributor = (IContributor) getService(IRepositoryItemService.class).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
			IOAuthImplicitKeyService s = getService(IOAuthImplicitKeyService.class);
			IOAuthImplicitKeyService.KeyAndSecret kas = s.getKeyAndSecret("com.ibm.team.process", userContributor.getUserId());
			OAuthConsumerProperties props = new OAuthConsumerProperties(kas.key, kas.secret);
			String accessToken = s.getAccessToken(kas.key, userContributor.getUserId());
			OAuthAccessToken token = new OAuthAccessToken(accessToken, kas.secret);
			OAuthEnabledHttpClient client = new OAuthEnabledHttpClient(props, token);
			HttpGet getCategories = new HttpGet(operationCategoriesServiceUrl);
			String language = getAcceptLanguage();
			if (language != null && language.trim().length() > 0) {
				getCategories.addHeader("Accept-Language", language);
			}
			URI scmUri = getCategories.getURI();
			HttpHost scmHost = new HttpHost(scmUri.getHost(), scmUri.getPort(), scmUri.getScheme());
		
			HttpResponse getCategoriesResponse = client.send(scmHost, getCategories, true);
			int status = getCategoriesResponse.getStatusLine().getStatusCode();
			if (status == HttpServletResponse.SC_OK) {
				OperationCategoriesRepresentation categoriesRep = new OperationCategoriesRepresentation();
				categoriesRep.fromXml(EntityUtils.toString(getCategoriesResponse.getEntity(), "UTF-8"));
				if (categoriesRep.categories != null && categoriesRep.categories.length > 0) {
					for (OperationCategoriesRepresentation.CategoryRepresentation categoryRep: categoriesRep.categories) {
						rtnValue.add(createCategoryConfigurationElementDTO(friendId, categoryRep));
					}
				}
			}
		} catch (Exception e) {
			ProcessServicePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "com.ibm.team.process.service", NLS.bind(
									Messages.getServerString("ProcessService.208"), operationCategoriesServiceUrl), e)); //$NON-NLS-1$
		}
		
		return rtnValue;
	}

	/**
	 * Returns the incoming request's Accept-Language header. It falls back to the JVM default
	 * locale string (for example "en_US") when there is no current service context, no HTTP
	 * request, or no such header.
	 */
	private String getAcceptLanguage() {
		String language;
		TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
		if (teamServiceContext == null) {
			language = Locale.getDefault().toString();
		} else {
			HttpServletRequest httpRequest = ((ITeamServiceContext)teamServiceContext).getHttpServletRequest();
			if (httpRequest == null) {
				language = Locale.getDefault().toString();
			} else {
				language = httpRequest.getHeader("Accept-Language");
				if (language == null) {
					language = Locale.getDefault().toString();
					// The default locale string needs no CR/LF stripping, so it is returned at
					// once.
					return language;
				}
				// removes invalid characters like carriage returns and new lines
				language = language.replaceAll("[\n\r]", "");
			}
		}
		return language;
	}

	/**
	 * Wraps a plain text value as a "description" child element under the given namespace.
	 */
	private ConfigurationElement createDescriptionConfigurationElementDTO(String nameSpace, String value) {
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName("description"); //$NON-NLS-1$
		dtoElement.setInternalNamespaceIdentifier(nameSpace);
		dtoElement.setValue(value);
		return dtoElement;
	}
	
	/**
	 * Builds an "action" element, with its description (if any) as the first child followed by its
	 * nested sub-actions. The method recurses for each level of nesting, keeping the order the
	 * front app sent.
	 */
	private ConfigurationElement createActionConfigurationElementDTO(String nameSpace, OperationActionsRepresentation.ActionRepresentation actionRep) {
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName("action"); //$NON-NLS-1$
		dtoElement.setInternalNamespaceIdentifier(nameSpace);
		Map attributeMap = dtoElement.getAttributes();
		attributeMap.put("id", actionRep.id); //$NON-NLS-1$
		attributeMap.put("label", actionRep.name); //$NON-NLS-1$
		List internalChildren = dtoElement.getInternalChildren();
		if (actionRep.description != null) {
			internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, actionRep.description));
		}
		if (actionRep.actions != null && actionRep.actions.actions != null) {
			for (OperationActionsRepresentation.ActionRepresentation subAction: actionRep.actions.actions) {
				internalChildren.add(createActionConfigurationElementDTO(nameSpace, subAction));
			}
		}
		return dtoElement;
	}
	

	//Categories are used to organize process operations in the UI
	private ConfigurationElement createCategoryConfigurationElementDTO(String nameSpace, com.ibm.team.process.internal.common.rest.representations.security.OperationCategoriesRepresentation.CategoryRepresentation categoryRep) {
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName("category"); //$NON-NLS-1$
		dtoElement.setInternalNamespaceIdentifier(nameSpace);
		Map attributeMap = dtoElement.getAttributes();
		attributeMap.put("id", categoryRep.id); //$NON-NLS-1$
		attributeMap.put("name", categoryRep.name); //$NON-NLS-1$
		if (categoryRep.description != null) {
			List internalChildren = dtoElement.getInternalChildren();
			internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, categoryRep.description));
		}
		return dtoElement;
	}
	

	/**
	 * Creates the operation from the OperationDeclaration
	 */
	private ConfigurationElement createOperationConfigurationElementDTO(String nameSpace, OperationDeclarationRepresentation operationDeclarationRep) {
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		// Only the exact type "project" maps to "projectOperation". Any other value, including
		// null, maps to a plain "operation".
		if ("project".equals(operationDeclarationRep.type)) { //$NON-NLS-1$
			dtoElement.setName("projectOperation"); //$NON-NLS-1$					
		} else {
			dtoElement.setName("operation"); //$NON-NLS-1$		
		}
		// The friend id is used as the namespace, which marks every generated element with the
		// front app that declared it.
		dtoElement.setInternalNamespaceIdentifier(nameSpace);
		Map attributeMap = dtoElement.getAttributes();
		attributeMap.put("id", operationDeclarationRep.id); //$NON-NLS-1$
		attributeMap.put("name", operationDeclarationRep.name); //$NON-NLS-1$
		attributeMap.put("id", operationDeclarationRep.id); //$NON-NLS-1$
		attributeMap.put("categoryId", operationDeclarationRep.categoryId); //$NON-NLS-1$
		// The flags are stored in their string form, because the attribute map holds text values
		// the way configuration element attributes do.
		attributeMap.put("allowsBehaviorSpecification", operationDeclarationRep.allowsBehaviorSpecification + ""); //$NON-NLS-1$ //$NON-NLS-2$
		attributeMap.put("allowsPermissionSpecification", operationDeclarationRep.allowsPermissionSpecification + ""); //$NON-NLS-1$ //$NON-NLS-2$

		List internalChildren = dtoElement.getInternalChildren();
		if (operationDeclarationRep.description != null) {
			internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, operationDeclarationRep.description));
		}
		if (operationDeclarationRep.actions != null && operationDeclarationRep.actions.actions != null) {
			for (OperationActionsRepresentation.ActionRepresentation actionRep: operationDeclarationRep.actions.actions) {
				internalChildren.add(createActionConfigurationElementDTO(nameSpace, actionRep));
			}
		}
		return dtoElement;
	}
	
	/**
	 * 
	 * Recursively creates the configuration element and all sub-configuration elements
	 * as DTOs.
	 * 
	 * @param element
	 * @return the configuration with namespace initialized and properties and children added
	 */
	private ConfigurationElement createConfigurationElementDTO(IConfigurationElement element) {
		// Copies name, namespace, value, every attribute and every child recursively, so the
		// element tree keeps its shape.
		ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName(element.getName());
		dtoElement.setInternalNamespaceIdentifier(element.getNamespaceIdentifier());
		dtoElement.setValue(element.getValue());
		String[] attributeNames = element.getAttributeNames();
		Map attributeMap = dtoElement.getAttributes();
		for (int i=0; i<attributeNames.length; ++i) {
			attributeMap.put(attributeNames[i],element.getAttribute(attributeNames[i]));
		}
		IConfigurationElement[] children = element.getChildren();
		List internalChildren = dtoElement.getInternalChildren();
		for (int i=0; i<children.length; ++i) {
			internalChildren.add(createConfigurationElementDTO(children[i]));
		}
		return dtoElement;
	}
	
	/**
	 * Returns the direct children of the given parent that have a member in their hierarchy. If
	 * the parent is a team area these are its child teams; otherwise the parent is taken as a
	 * project area and these are the root teams.
	 */
	public ITeamArea[] findTeamAreaHierarchies(IContributor user, IProcessAreaHandle parent, String[] properties)
			throws TeamRepositoryException {
		IProcessArea parentArea = (IProcessArea) getService(IRepositoryItemService.class).fetchItem(parent, computeProperties(parent));
		
		IProjectArea projectArea;
		
		if (parentArea instanceof ITeamArea) {
			IProjectAreaHandle parentProjectArea = ((ITeamArea)parentArea).getProjectArea();
			
			// The team area hierarchy lives on the project area, so a team area parent requires a
			// second fetch of its project area.
			projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(parentProjectArea, computeProperties(parentProjectArea));
		} else {
			// Any parent that is not a team area is cast to a project area here.
			projectArea = (IProjectArea) parentArea;
		}
		
		ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();
		Set<ITeamAreaHandle> children;
		
		if (parentArea instanceof ITeamArea) {
			children = teamAreaHierarchy.getChildren((ITeamArea)parentArea);
		} else {
			children = teamAreaHierarchy.getRoots();
		}
		
		// Children are fetched one at a time, and the result follows the set's iteration order.
		List<ITeamArea> filteredChildren = new ArrayList<ITeamArea>(children.size());
		
		for (Iterator<ITeamAreaHandle> childrenTeamAreas = children.iterator(); childrenTeamAreas.hasNext(); ) {
			ITeamAreaHandle childTeamAreaHandle = childrenTeamAreas.next();
			ITeamArea childTeamArea = (ITeamArea) getService(IRepositoryItemService.class).fetchItem(childTeamAreaHandle, this.computeProperties(childTeamAreaHandle));
			
			if (hasMemberInHierarchy(user, childTeamArea, teamAreaHierarchy)) {
				filteredChildren.add(childTeamArea);
			}
		}
		
		// When no child qualifies, an empty array is returned, never null.
		return filteredChildren.toArray(new ITeamArea[filteredChildren.size()]);
	}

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
			// Dropped: eventCheck.setContextId(IContext.PUBLIC) on the fetched state, which is
			// immutable; the check item got the public context when it was created.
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
                } catch (RuntimeException e) {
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
                getLog().error(Messages.getServerString("ProcessService.CORE_EXCEPTION_ERROR"), e); //$NON-NLS-1$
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
                new Object[] { processProviderHandle.getItemId() }, PROCESS_PROVIDER_QUERY_PAGE_SIZE);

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
                        .getToken(), queryPage.getNextStartPosition(), PROCESS_PROVIDER_QUERY_PAGE_SIZE);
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
                IQueryService.EMPTY_PARAMETERS, PROCESS_PROVIDER_QUERY_PAGE_SIZE);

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
                        .getToken(), queryPage.getNextStartPosition(), PROCESS_PROVIDER_QUERY_PAGE_SIZE);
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
            // It is set only when the provider has a definition.
            processProvider.processTemplateID = projectArea.getProcessDefinition().getItemId().getUuidValue();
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
		while (retryTimes < MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE) {
			if(doUpdateRecentlyChangedProjectAreasInGlobalCache(changedProjectAreas)) {
				break;
			}
			retryTimes++;
			// An interrupt is swallowed here and the interrupted flag stays cleared.
			try {
				Thread.sleep(INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE);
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
		while (retryTimes < MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE) {
			if(doCleanRecentlyChangedProjectAreasGlobalCache(maxTimeMillis)) {
				break;
			}
			retryTimes++;
			try {
				Thread.sleep(INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE);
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
