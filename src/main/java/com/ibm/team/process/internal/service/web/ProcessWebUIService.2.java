package com.ibm.team.process.internal.service.web;
import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerInfoDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.representations.enterprise.ProcessAboutRepresentation;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IRemoteProcessProviderMatcherService;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.enterprise.ProcessSharingException;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessVersionChecker;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ProcessWebUIService extends AbstractService implements
		IProcessWebUIService, IServiceContext
{

	private static final Log fgLog = LogFactory.getLog( ProcessWebUIService.class );

	private static final IItemQuery ALL_PROJECT_AREAS_QUERY;

	
	/**
	 * Gets a list of ProcessAreaDTO objects for the non-archived project areas
	 * the user is a member of. For each project area the sub-tree of the user's
	 * non-archived team areas, together with their parent team areas, is added
	 * as children.
	 */	
	private List getUserProjectAreaHierarchy(
			IContributorHandle contribHandle)
			throws TeamRepositoryException
	{
		IContributor user = (IContributor) getRepoItemService()
				.fetchItem( contribHandle, IRepositoryItemService.COMPLETE );
		
		// Add non archived project areas
		HashSet<String> userProjectAreaUUIDS = getProjectAreasUUIDsIncludeTeamAreaMembers(
				true, user ,null);

		// The array is sized from the set, so it matches the number of project areas the loop
		// below fills.
		IItemHandle[ ] projectAreaHandles = new IItemHandle[ userProjectAreaUUIDS
				.size() ];

		int handleIndex = 0;
		Iterator<String> uuidIterator = userProjectAreaUUIDS.iterator();

		while ( uuidIterator.hasNext() ) {
			String uuid = uuidIterator.next();
			projectAreaHandles[ handleIndex ] = IProjectArea.ITEM_TYPE
					.createItemHandle( UUID.valueOf( uuid ), null );
			handleIndex++;
		}

		// Every handle is fetched at once with COMPLETE, so the team area hierarchy of each
		// project is available below without another fetch per project.
		IItem [] projectItems = getRepoItemService().fetchItems( projectAreaHandles,
				IRepositoryItemService.COMPLETE );

		List projectAreaDTOs = new ArrayList();
		for ( int i = 0; i < projectItems.length; i++ ) {
			IProjectArea currentProject = (IProjectArea) projectItems[ i ];

			ITeamArea [ ] usersTeamAreas = getProcessService().findTeamAreas( user,
					currentProject, IRepositoryItemService.COMPLETE );
			
			// A project area is listed whether or not the user has team areas in it; only the
			// children differ.
			if ( usersTeamAreas.length != 0 ) {

				ProcessAreaDTO projectDTO = createProjectAreaDTO( currentProject );
				projectAreaDTOs.add( projectDTO );

				ItemHandleAwareHashMap placedTeamAreas = new ItemHandleAwareHashMap();

				ITeamAreaHierarchy hierarchy = currentProject
						.getTeamAreaHierarchy();

				for ( int j = 0; j < usersTeamAreas.length; j++ ) {
					ITeamArea currentTeamArea = usersTeamAreas[ j ];

					if ( !currentTeamArea.isArchived()
							&& !placedTeamAreas.containsKey( currentTeamArea ) ) {

						ProcessAreaDTO currentDTO = RestFactory.eINSTANCE
								.createProcessAreaDTO();

						// build the heirarchy
						while ( true ) {
							// The node is recorded before its parent is looked up, so later team
							// areas whose chain passes through this one attach here instead of
							// building a duplicate branch.
							placedTeamAreas.put( currentTeamArea, currentDTO );
							currentDTO.setItemId( currentTeamArea.getItemId()
									.getUuidValue() );
							
							currentDTO.setName( currentTeamArea.getName() );

							ITeamAreaHandle parentTeamArea = hierarchy
									.getParent( currentTeamArea );

							//handle case of this being a top level team area
							if (parentTeamArea == null) {
								
								projectDTO.getChildren().add( currentDTO );
								
								break;
							} else {
							
								// The map is keyed by team area and holds the DTO already built
								// for it, so a parent reached from an earlier branch is reused and
								// each team area appears once in the tree.
								ProcessAreaDTO parentDTO = (ProcessAreaDTO) placedTeamAreas.get(parentTeamArea);
								
								if (parentDTO != null) {
									//we hit a node which has alread has parent so we are done
									parentDTO.getChildren().add( currentDTO );
									
									break;
								} else {
									//parentTeamArea has not been visited yet so create currentNode's parent in the DTO tree
									parentDTO = RestFactory.eINSTANCE
											.createProcessAreaDTO();
									
									// The new parent DTO gets its id and name on the next pass of
									// the loop, after the parent team area has been fetched and
									// becomes the current one.
									parentDTO.getChildren().add( currentDTO );
									
									// set currentTeamArea = currentTeamArea's
									// parent
									currentTeamArea = (ITeamArea) getRepoItemService()
											.fetchItem(parentTeamArea,
													IRepositoryItemService.COMPLETE);
									// Climbing continues until either a top level team area or an
									// already placed ancestor is reached; archived ancestors are
									// still added here, because only the starting team area is
									// checked for archiving.
									currentDTO = parentDTO;
								} 
							}
						}
					}
				}
			} else {
				// projectDTO with no children add to root node list
				projectAreaDTOs.add( createProjectAreaDTO( currentProject ) );				
			}
		}
		return projectAreaDTOs;
	}

	/**
	 * Builds a childless DTO holding only the item id and name of the project area.
	 */
	private ProcessAreaDTO createProjectAreaDTO(
			IProjectArea projectArea) {
		ProcessAreaDTO projectDTO = RestFactory.eINSTANCE
				.createProcessAreaDTO();
		projectDTO.setItemId( projectArea.getItemId().getUuidValue() );
		projectDTO.setName( projectArea.getName() );
		return projectDTO;
	}

	/**
	 * Returns every project area regardless of owning application, leaving archived ones out.
	 */
	public ProcessAreaDTO[] getProcessAreaHierarchies()
			throws TeamRepositoryException
	{
		return getProcessAreaHierarchies( null, false );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.process.internal.service.web.IProcessWebUIService#getProcessAreaHierarchiesWithApplicationContext(com.ibm.team.process.internal.service.web.IProcessWebUIService.ParmsGetProcessAreaHierarchies)
	 */
	@Override
	public ProcessAreaDTO[] getProcessAreaHierarchiesWithApplicationContext(
			ParmsGetProcessAreaHierarchies parms)
			throws TeamRepositoryException
	{
		// An explicit application key takes precedence; the root services URL is used only when no
		// key is given, and at least one of the two must be present.
		String owningApplicationKey = parms.owningApplicationKey;
		if ( owningApplicationKey == null )
		{
			String applicationRootUrl = parms.applicationRootServicesUrl;
			if ( applicationRootUrl == null )
			{
				throw new IllegalArgumentException( NLS.bind( Messages
						.getClientString( "ProcessWebUIService.MissingRequiredParameterTwo" ), //$NON-NLS-1$
						"owningApplicationKey", "applicationRootServicesUrl" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			owningApplicationKey = ApplicationVisibilityUtil
					.getOwningApplicationKey( applicationRootUrl, this );
			if ( owningApplicationKey == null )
			{
				// No owning application could be determined for the given
				// root services URL
				return new ProcessAreaDTO[ 0 ];
			}
		}
		else
		{
			owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(
					owningApplicationKey, this );
		}

		return getProcessAreaHierarchies( owningApplicationKey,
				parms.includeArchived);
	}
	
	/**
	 * Builds one DTO per project area that passes the archive and application filters. A null key
	 * turns off the application filter. The archived flag is only set when archived areas are
	 * included, since otherwise every result is unarchived.
	 */
	private ProcessAreaDTO[] getProcessAreaHierarchies(
			String owningApplicationKey,
			boolean includeArchived)
			throws TeamRepositoryException
	{
		IProjectArea[] areas = getProjectAreas();
		List result = new ArrayList();
		boolean hasKey = owningApplicationKey != null;

		for ( int i = 0; i < areas.length; i++ )
		{
			if ( ( includeArchived || !areas[ i ].isArchived() )
					&& ( !hasKey || areas[ i ].getOwningApplicationKey()
							.equals( owningApplicationKey ) ) )
			{
				ProcessAreaDTO current = RestFactory.eINSTANCE
						.createProcessAreaDTO();
				current.setItemId( areas[ i ].getItemId().getUuidValue() );
				current.setName( areas[ i ].getName() );
				if ( includeArchived )
				{
				    current.setArchived( areas[ i ].isArchived() );
				}
				populateChildren( current, areas[ i ].getTeamAreaHierarchy()
						.getRoots().iterator(), areas[ i ]
						.getTeamAreaHierarchy(), includeArchived );
				result.add( current );
			}
		}

		return (ProcessAreaDTO[]) result
				.toArray( new ProcessAreaDTO[ result.size() ] );
	}

	/**
	 * Adds a DTO for each team area from the iterator to the given DTO, recursing depth first into
	 * its children. When an archived team area is skipped, its whole subtree is skipped with it.
	 */
	private void populateChildren(
			ProcessAreaDTO dto,
			Iterator<ITeamAreaHandle> i,
			ITeamAreaHierarchy teams,
			boolean includeArchived) throws TeamRepositoryException
	{
		while ( i.hasNext() )
		{
			ProcessAreaDTO current = RestFactory.eINSTANCE
					.createProcessAreaDTO();
			ITeamAreaHandle handle = i.next();
			// The item is fetched only to read its name and archive state; the id comes from the
			// handle.
			ITeamArea team = (ITeamArea) getRepoItemService().fetchItem(
					handle, IRepositoryItemService.COMPLETE );
			if (includeArchived || !team.isArchived())
			{

    			current.setItemId( handle.getItemId().getUuidValue() );
    			current.setName( team.getName() );
    			if ( includeArchived )
    			{
    			    current.setArchived( team.isArchived() );
    			}
    			populateChildren( current, teams.getChildren( handle ).iterator(),
    					teams, includeArchived );
    			dto.getChildren().add( current );
			}
		}
	}

	public ProcessAreaDTO getHierarchyForTeamArea(
			IProcessRestService.ParmsUUID teamAreaId) throws TeamRepositoryException
	{
		ITeamAreaHandle teamHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE
				.createItemHandle( UUID.valueOf( teamAreaId.uuid ), null );
		ITeamArea team = (ITeamArea) getRepoItemService().fetchItem(
				teamHandle, IRepositoryItemService.COMPLETE );
		return getHierarchyForTeamObj( team );
	}

	private ProcessAreaDTO getHierarchyForTeamObj(
			ITeamArea team) throws TeamRepositoryException
	{
		IProjectAreaHandle projectHandle = team.getProjectArea();
		IProjectArea project = (IProjectArea) getRepoItemService()
				.fetchItem( projectHandle, IRepositoryItemService.COMPLETE );
		return getProjectObjHierarchy( project );
	}

	/**
	 * The query runs with Integer.MAX_VALUE as the page size, and the remaining pages are
	 * collected as well, so every project area is returned.
	 */
	public IProjectArea[] getProjectAreas() throws TeamRepositoryException {
		IItemQueryPage page = getQueryService().queryItems( ALL_PROJECT_AREAS_QUERY,
				IQueryService.EMPTY_PARAMETERS, Integer.MAX_VALUE );
		List results = getAllItemsForPages( page );
		return (IProjectArea[]) results.toArray(new IProjectArea[results.size()]);
	}

	public ProjectAreaDTO[] getAllProjectAreas(
			IProcessRestService.ParmsGetAllProjectAreas parms)
			throws TeamRepositoryException {
		
		IProjectArea[] allProjects = (IProjectArea[]) null;
		
		// A filter made only of spaces counts as no filter.
		if (parms.nameFilter != null && parms.nameFilter.trim().length() > 0) {
			allProjects = getProjectAreas(parms.nameFilter.trim());						
		} else {
			allProjects = getProjectAreas();
		}


		List<ProjectAreaDTO> projectAreaDTOs = new ArrayList<ProjectAreaDTO>();
		
		String owningApplicationKey = parms.owningApplicationKey;

		// The key is filled in before the loop because the comparison below calls equals on it.
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey( owningApplicationKey, this );
		
		for (IProjectArea curProject : allProjects) {
			// When both hideArchivedProjects and onlyArchivedProjects are set, no project area
			// passes.
			if ( ! ( parms.hideArchivedProjects && curProject.isArchived() )
					&& ! ( parms.onlyArchivedProjects && ! curProject.isArchived() )
					&& owningApplicationKey.equals( curProject.getOwningApplicationKey() ) ) {
				projectAreaDTOs.add( projectAreaToDTO(curProject, false) );
			}
		}
		
		if (parms.userId != null && parms.userId.length() > 0) {
			annotateMyProjectAreas(projectAreaDTOs, parms.userId, owningApplicationKey, parms.hideArchivedProjects);
		}
		
		return (ProjectAreaDTO[]) projectAreaDTOs.toArray(new ProjectAreaDTO[projectAreaDTOs.size()]);
	}

	@Override
	public ProcessProviderContainerDTO[] getProcessProviderContainers(
			ParmsGetProcessProviderContainers parms) throws TeamRepositoryException
	{
		List<ProcessProviderContainerDTO> providerContainerDTOs = new ArrayList<ProcessProviderContainerDTO>();

		// add a dto for the local providers
		String localName = Messages.getClientString( "ProcessWebUIService.LocalApplicationName" ); //$NON-NLS-1$
		// Stays empty if the repository URL cannot be parsed, so the host name check below matches
		// only an empty filter.
		String localHostname = ""; //$NON-NLS-1$
		try
		{
			localHostname = new URL( getRequestRepositoryURL() ).getHost();
		}
		catch ( MalformedURLException e )
		{
			// this should not happen since we should always have a valid
			// url to the local repository
			fgLog.debug( e.getMessage(), e );
		}
		// Only the first client locale is used for the case insensitive match on the local name;
		// the host name match is case sensitive.
		Locale locale = (Locale) getClientLocales().nextElement();
		if ( parms.filter == null || localName.toLowerCase( locale ).contains( parms.filter.toLowerCase( locale ) ) || localHostname.contains( parms.filter ) )
		{
    		ProcessProviderContainerDTO providerContainerDTO = RestFactory.eINSTANCE.createProcessProviderContainerDTO();
    		providerContainerDTOs.add( providerContainerDTO );
    		providerContainerDTO.setLocal( true );
    		providerContainerDTO.setName( localName );
    		providerContainerDTO.setHostName( localHostname );
		}

		// add dtos for each friend
		IInternalFriendsService friendsSvc = (IInternalFriendsService) getService( IInternalFriendsService.class );
		// Each friend returned by the filtered lookup is listed as a remote container; the name
		// filter is applied by the friends service, not here.
		for ( IFriend friend : friendsSvc.getFriendsWithFilter( parms.filter, true, false, false ) )
		{
    		ProcessProviderContainerDTO providerContainerDTO = RestFactory.eINSTANCE.createProcessProviderContainerDTO();
    		providerContainerDTOs.add( providerContainerDTO );
    		providerContainerDTO.setLocal( false );
    		providerContainerDTO.setName( friend.getTitle() );
    		String rootServicesLocation = friend.getRootServicesLocation().toString();
            try
            {
                providerContainerDTO.setHostName( new URL(rootServicesLocation).getHost() );
            }
            catch ( MalformedURLException e )
            {
                // invalid root services URL: the host name is left unset
                fgLog.debug( e.getMessage(), e );
            }
    		// The root services URL is set even when the host name could not be parsed from it.
    		providerContainerDTO.setRootServicesUrl( rootServicesLocation );
		}

		return (ProcessProviderContainerDTO[]) providerContainerDTOs.toArray( new ProcessProviderContainerDTO[providerContainerDTOs.size()] );
	}

	
	/**
	 * On a Jazz Team Server the consumer's root services URL comes from the friend whose id equals
	 * the application key, so the key is required there; on other servers the local repository's
	 * own root services are used.
	 */
	private RootServicesUtil getRootServicesUtil(String owningApplicationKey)
			throws IllegalArgumentException, TeamRepositoryException
	{
		String consumerRootServicesUrl = null;
		if ( ( (IServerDescriptionService) getService( IServerDescriptionService.class ) ).isThisJazzTeamServer() )
		{
			if ( owningApplicationKey == null )
			{
				throw new IllegalArgumentException(
						NLS.bind( Messages.getClientString( "ProcessWebUIService.MissingRequiredParameter" ), //$NON-NLS-1$
								"owningApplicationKey" ) ); //$NON-NLS-1$
			}
			for ( IFriend friend : FriendsConfig.getFriendsConfig().getFriends() )
			{
				if ( friend.getId().equals( owningApplicationKey ) )
				{
					consumerRootServicesUrl = friend.getRootServicesLocation()
							.toString();
					break;
				}
			}
			if ( consumerRootServicesUrl == null )
			{
				throw new TeamRepositoryException(NLS.bind(Messages
						.getClientString("ProcessWebUIService.0"), //$NON-NLS-1$
						owningApplicationKey));
			}
		}
		else
		{
			// Construct the root services URL from repository URL
			consumerRootServicesUrl = getPublicRepositoryURL() + "rootservices"; //$NON-NLS-1$
		}
		return RootServicesUtil.instance( consumerRootServicesUrl );
	}

	/**
	 * Any failure while resolving the publisher service or reading it is wrapped as a
	 * TeamRepositoryException.
	 */
	private AboutServicesUtil getAboutServicesUtil(
			RootServicesUtil rootServicesUtil) throws TeamRepositoryException
	{
		try
		{
			return AboutServicesUtil.instance(rootServicesUtil.getService(
					"http://open-services.net/ns/core#", "publisher" )); //$NON-NLS-1$ //$NON-NLS-2$
		}
        catch ( Exception e)
        {
            throw new TeamRepositoryException(e);
        }
	}

	@Override
	public ProcessProviderContainerInfoDTO getProcessProviderContainerInfo(
			ParmsGetProcessProviderContainerInfo parms)
			throws TeamRepositoryException
	{
		if ( parms.providerRootServicesUrl == null )
		{
			throw new IllegalArgumentException(NLS.bind(Messages
					.getClientString("ProcessWebUIService.MissingRequiredParameter"), //$NON-NLS-1$
					new String[] { "providerRootServicesUrl" } )); //$NON-NLS-1$
		}
		// Only root services URLs of configured friends are accepted, so the remote requests below
		// go only to known applications.
		if ( !isFriendRootServicesUrl( parms.providerRootServicesUrl ) )
		{
			throw new TeamRepositoryException(NLS.bind(Messages
					.getClientString("ProcessWebUIService.0"), //$NON-NLS-1$
					parms.providerRootServicesUrl));
		}
		int status = 0;
		String statusMsg = null;

		ProcessProviderContainerInfoDTO infoDTO = RestFactory.eINSTANCE
				.createProcessProviderContainerInfoDTO();

		// Get the root services and about utils of the consumer application
		// (the owning application context) to look up its software version
		RootServicesUtil consumerRootServicesUtil = getRootServicesUtil(
				parms.owningApplicationKey );
		AboutServicesUtil consumerAboutServicesUtil = getAboutServicesUtil( consumerRootServicesUtil );
		RootServicesUtil providerRootServicesUtil = RootServicesUtil
				.instance( parms.providerRootServicesUrl );
		// We need to look up the root services URL for the application selected by the user
		// as the process provider
		AboutServicesUtil providerAboutServicesUtil = getAboutServicesUtil( providerRootServicesUtil );

		// Check that we can find both the consumer and provider about services
		// If we can't retrieve one of them for whatever reason then we can't
		// proceed any further
		if ( consumerAboutServicesUtil == null )
		{
			statusMsg = Messages
					.getClientString( "ProcessWebUIService.RemoteProcessProviderCompatibilityNoConsumerAbout" ); //$NON-NLS-1$
			status = 4;
		}
		else if ( providerAboutServicesUtil == null )
		{
			statusMsg = Messages
					.getClientString( "ProcessWebUIService.RemoteProcessProviderCompatibilityNoProviderAbout" ); //$NON-NLS-1$			
			status = 4;
		}

		// Checks run only while status is 0, so the first failure found decides the message.
		if ( status == 0 )
		{
			IRemoteProcessProviderMatcherService matcherService = (IRemoteProcessProviderMatcherService) getService( IRemoteProcessProviderMatcherService.class );
			String providerTypeStr = providerAboutServicesUtil.getIdentifier();
			if ( !matcherService.productTypeMatches(
					consumerAboutServicesUtil.getIdentifier(),
					providerTypeStr ) )
			{
				statusMsg = NLS.bind(
						Messages
								.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityApplicationTypeMismatch"), //$NON-NLS-1$
						providerAboutServicesUtil.getIdentifier(),
						consumerAboutServicesUtil.getIdentifier() );
				status = 1;
			}
			else
			{
				String providerVersionStr = providerAboutServicesUtil
						.getVersion() != null ? providerAboutServicesUtil
						.getVersion() : ""; //$NON-NLS-1$
				String consumerVersionStr = consumerAboutServicesUtil
						.getVersion() != null ? consumerAboutServicesUtil
						.getVersion() : ""; //$NON-NLS-1$
				// Look up the process representation and compare in order to determine compatibility
				String aboutServiceURL = providerRootServicesUtil.getService(
						"http://galbenia.net/xmlns/prod/jazz/process/0.6/", //$NON-NLS-1$
						"processAbout" ); //$NON-NLS-1$
				ProcessAboutRepresentation representation = getProcessAboutRepresentation(aboutServiceURL);
				// When the provider publishes a process about document, its process version and
				// components are checked. Otherwise the check falls back to the product version
				// number.
				if (representation != null) {
					try {
						RemoteEnterpriseProcessVersionChecker.assertVersionMatch(
								representation.processVersion,
								"2" ); //$NON-NLS-1$
						RemoteEnterpriseProcessVersionChecker.assertValidComponents(
								representation.componentVersions);
					} catch (ProcessSharingException e) {
						// Status codes 519 and 518 from the version checker become status 2; any
						// other code fails the call.
						if (e.getStatusCode() == 519) {
							statusMsg = NLS
									.bind(Messages
											.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityVersionOlder"), //$NON-NLS-1$
											new String[] {
													providerVersionStr,
													consumerVersionStr });
							status = 2;
						} else if (e.getStatusCode() == 518) {
							statusMsg = NLS
									.bind(Messages
											.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityVersionNewer"), //$NON-NLS-1$
											new String[] {
													providerVersionStr,
													consumerVersionStr });
							status = 2;
						} else {
							throw new TeamRepositoryException(e);
						}
					}
				} else {
					try
					{
						// Try and do the Jazz 4.0 compatibility check
						float appMinCompatibleVersion = 4.0F;
						float qmAppMinCompatibleVersion = 4.01F;
						// For example, a provider version of 3.0 is below 4.0 and is reported as
						// older. A version that cannot be parsed as a float is treated as
						// compatible.
						float providerVersion = Float.parseFloat( ProcessDefinitionUtil.computeApplicationVersion(providerVersionStr) );
						if ( providerVersion < appMinCompatibleVersion
								|| ( providerVersion < qmAppMinCompatibleVersion 
										&& "http://galbenia.net/application/qm".equals( providerTypeStr ) ) ) //$NON-NLS-1$
						{
							statusMsg = NLS
									.bind(Messages
											.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityVersionOlder"), //$NON-NLS-1$
											new String[] {
													providerVersionStr,
													consumerVersionStr });
							status = 2;
						}
					} catch (NumberFormatException nfe) {
						// We were not able to parse the version, so its not one
						// of the 'old' Jazz releases.
					}
				}
			}
		}
		// The providers service URL is the provider's projectAreas service with
		// "/process-providers" added. It is set only when every check has passed.
		if ( status == 0 )
		{
			// Get the URL to the remote provider services
			String remoteURL = new StringBuilder( String.valueOf( providerRootServicesUtil
					.getService( "http://galbenia.net/xmlns/prod/jazz/process/0.6/", //$NON-NLS-1$
							"projectAreas" ) ) ).append( '/' ) //$NON-NLS-1$
					.append( "process-providers" ).toString(); //$NON-NLS-1$
			infoDTO.setProvidersServiceUrl( remoteURL );
		}
		infoDTO.setStatusCode( status );
		if ( statusMsg != null )
		{
			infoDTO.setStatusMessage( statusMsg );
		}
		return infoDTO;
	}
	
	private boolean isFriendRootServicesUrl( String rootServicesUrl )
	{
		for ( IFriend friend : FriendsConfig.getFriendsConfig().getFriends() )
		{
			if ( friend.getRootServicesLocation() != null
					&& rootServicesUrl.equals( friend.getRootServicesLocation().toString() ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the URL is null or the response is not 200. The response is always
	 * released in the finally block, whatever the outcome.
	 */
	private ProcessAboutRepresentation getProcessAboutRepresentation(
			String aboutServiceURL) throws TeamRepositoryException {
		ProcessAboutRepresentation representation = null;
		if ( aboutServiceURL != null ) {
			HttpGet request = new HttpGet(aboutServiceURL);
			HttpClient client = new JazzHttpClient();
			HttpResponse httpResponse = null;
			try {
				httpResponse = client.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == 200){
					String responseString = EntityUtils.toString(
							httpResponse.getEntity(),
							"UTF-8"); //$NON-NLS-1$
					representation = new ProcessAboutRepresentation();
					representation.fromXml(responseString);
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			} finally {
				HttpResponseUtil.finalize(httpResponse);
			}
		}
		return representation;
	}


}
