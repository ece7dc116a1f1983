package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.common.internal.service.IDashboardService2;
import com.ibm.team.dashboard.service.internal.exception.OAuthRequiredException;
import com.ibm.team.dashboard.service.internal.jfs.DashboardProcessor;
import com.ibm.team.dashboard.service.internal.jfs.DashboardResource;
import com.ibm.team.dashboard.service.internal.jfs.HttpUtil;
import com.ibm.team.dashboard.service.internal.jfs.JfsClient;
import com.ibm.team.dashboard.service.internal.jfs.ResourceUtil;
import com.ibm.team.dashboard.service.internal.jfs.UserResource;
import com.ibm.team.dashboard.service.internal.registry.Template;
import com.ibm.team.dashboard.service.internal.registry.TemplateRegistry;
import com.ibm.team.dashboard.service.internal.util.CompositeETag;
import com.ibm.team.dashboard.service.internal.util.URLUtil;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpGoneException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.HttpUnsupportedMediaTypeException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ReadOnlyModeException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import net.galbenia.ensemble.catalog.internal.WidgetCatalogConfiguration;
import net.oauth.OAuthException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.message.BasicHeader;
import org.xml.sax.SAXException;

/**
 * Implements the JFS service for dashboards. 
 */
public class DashboardService extends DashboardServiceBase implements IDashboardService2, IDashboardStorageService {
	
	/** Resource name for counter. */
	public static final String COUNTER_NAME = "__counter";
	/** Resource name for index time counter. */
	public static final String INDEX_TIME_NAME = "__indexTime";
	private final Log LOG = LogFactory.getLog(getClass());
	/** Absolute resource path for dashboards. */
	public static final String PATH = "/dashboards";
	
	/** Absolute resource path for dashboard web app. */
 	private static final String HTML_APP_PATH_PREFIX = "/_dashboards";
	/** Absolute resource path for dashboard web app in embedded mode. */
 	private static final String HTML_AJAX_MODULE_PATH_PREFIX = "/_dashboardsAjaxModule";

 	private static final String PARAM_REVISION = "revision";
 	private static final String PARAM_VIEW = "view";
 	private static final String TYPE_MINI = "com.ibm.team.dashboard.mini";
 	private static final String VIEW_EMBEDDED = "embedded";
 	
 	private static final String QUERY_DASHBOARD_BY_ITEMID = 
 		"PREFIX jdb: <http://galbenia.net/xmlns/prod/jazz/dashboard/1.0/>\n" +
		"SELECT ?url\n" +
 		"WHERE {\n" +
 		"	?url jdb:itemId \"${0}\" .\n" +
 		"}"
 		;

	@Override
	protected void initialize() throws HttpException, IllegalStateException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, URISyntaxException, TransformerException {

		// Initialize catalog configuration
		IServerDescriptionService descService = (IServerDescriptionService)getService(IServerDescriptionService.class);
		// Tells the widget catalog whether this server is the Jazz Team Server before any storage
		// work begins.
		WidgetCatalogConfiguration.setIsThisJazzTeamServer(descService.isThisJazzTeamServer());

		// Get JFS Client
		JfsClient jfsClient = newJfsClient();

		// Import headers, if applicable
		List<Header> headers = null;
		// Created and creator headers are attached only during migration; otherwise headers stay
		// null.
		if ( isDashboardsMigrating() ) {
			headers = getImportHeaders( HttpConstants.HttpMethod.POST );
		}

		// Determine frontside URI
		String frontsideJPI = getJPIMappingService().urlToJpi( getJtsFrontsideUrl() + PATH );

		// Initialize storage areas
		jfsClient.initializeStorageArea( "com.ibm.team.dashboard", "Dashboard Storage Area", frontsideJPI, "single", headers );
		jfsClient.initializeStorageArea( "com.ibm.team.dashboard.nohistory", "Dashboard Storage Area (No History)", frontsideJPI, "none", headers );
	}

	@Override
	protected void doDelete(String uri, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		// Read-only mode is rejected with 503 before any storage call.
		checkWriteAccess();
		
		// Get resource url
		String resourceUrl = getResourceUrl(uri);
		
		// Fetch resource properties
		JfsClient jfsClient = newJfsClient();
		DashboardResource resource = (DashboardResource) jfsClient.getResource( resourceUrl, "application/rdf+xml", null, DashboardResource.class );

		// Authorize request
		if (!request.isUserInRole( "JazzAdmins" ) ){
			// Non-admins may delete only when the dashboard's relation resolves to a contributor
			// who is the caller. A relation that is not a contributor URI, such as a project area,
			// leaves deletion to JazzAdmins only.
			String relationUrl = resource.getRelation();
			IContributorHandle contributorItemHandle = ((IContributorService) getService( IContributorService.class )).getContributorForURI( relationUrl );
			if ( contributorItemHandle == null ) {
				throw new HttpForbiddenException( "Only JazzAdmins user is allowed to delete this dashboard." );
			}
			if ( !contributorItemHandle.sameItemId( getAuthenticatedContributor() ) ){
				throw new HttpForbiddenException( "Only the owner or JazzAdmins user are allowed to delete this dashboard." );
			}
		}

		// Delete resource using its current ETag
		jfsClient.deleteResource( resourceUrl, resource.getETag(), null );
		// Every create, update and delete bumps the index-time counter in the no-history area.
		jfsClient.incrementCounterResource( INDEX_TIME_NAME, getStorageAreaNoHistoryUrl(), null, null );
	
		// Return response
		response.setStatus( HttpServletResponse.SC_OK );
	}

	@Override
	protected void doGet(String uri, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		
		// Return 406 (Not Acceptable) if the ACCEPT header does not permit receiving an RDF/XML representation
		if ( !ServletRequestUtil.isMimeTypeAcceptable(request, "application/rdf+xml", null) ) {
			// HTML requests are forwarded to the web app by perform_GET, so this method serves
			// only RDF/XML.
			throw new HttpNotAcceptableException( "This service only serves text/html and application/rdf+xml. None of these were acceptable according to the Accept header." );
		}
		
		// The client wants a service doc, but the JFS server does not provide one, so return 405..
		if ( uri.length() == 0 ) {
			// The empty uri is the collection root, for which no service document exists.
			throw new HttpMethodNotAllowedException();
		}

		// Must be either a number or a UUID
		try {
			// Only ids that parse as an int or a UUID get past here; anything else, including
			// digits beyond the int range, is a 404. This check must stay ahead of the itemId
			// query below, because the raw uri is spliced into the SPARQL text.
			Integer.parseInt( uri );
		} catch ( NumberFormatException ex ) {
			try {
				UUID.valueOf( uri );
			} catch ( IllegalArgumentException ex1 ) {
				throw new HttpNotFoundException();
			}
		}
		
		// Get ETags from input, if applicable
		boolean mappingETagsMatch = false;
		String storageETag = null;
		// Without If-None-Match, both ETag flags stay unset and the fetch is unconditional.
		String ifNoneMatchHeader = request.getHeader( "If-None-Match" );
		if ( ifNoneMatchHeader != null ) {
			CompositeETag etag = new CompositeETag( ifNoneMatchHeader );
			storageETag = etag.getStorageETag();
			mappingETagsMatch = matchesMappingsETag( etag.getMappingsETag() );
		}
		
		// Build the storage area resource URL for this dashboard
		String resourceUrl = getResourceUrl( uri, request.getParameter( PARAM_REVISION ) );

		// Get request headers
		List<Header> headers = new ArrayList<>();			
		HttpUtil.addCacheControlRequestHeaders( request, headers );
		
		// Add these headers if the mappings ETag check has passed.
		if ( mappingETagsMatch ) {
			HttpUtil.addRequestHeader( request, "If-Modified-Since", headers );
			if ( storageETag != null ) {
				headers.add( new BasicHeader( "If-None-Match", storageETag ) );
			}
		}
		
		// Try to fetch the dashboard resource
		DashboardResource resource = null;
		try {
			resource = primGetDashboard( resourceUrl, headers );
		} catch ( HttpNotFoundException e ) {
			JfsClient jfsClient = newJfsClient();

			// Then, attempt to query on jdb:itemId
			// (in case the jdb:itemId for this resource matches the uri given by the client)
			String query = QUERY_DASHBOARD_BY_ITEMID.replace( "${0}", uri );
			IQueryResults results = jfsClient.runSparqlQuery( query, 1, null, null );
			
			// If we find a hit,
			Iterator<QueryResult> iter = results.iterator();
			if ( iter.hasNext() ) {

				// Attempt to GET the dashboard URL using the jdb:itemId
				QueryResult result = iter.next();
				QueryResult.Binding binding = (QueryResult.Binding) result.getBindings().get( "url" );
				if ( binding != null ) {
					resource = primGetDashboard( binding.getValue(), headers );
				}
			}
			
			// If all our attempts failed, re-throw the original exception
			if ( resource == null ) {
				// The original 404 is rethrown so the client sees the primary lookup's failure,
				// not the fallback's.
				throw e;
			}
		}
		
		// Convert the resource to its external form.
		convertToExternalForm( resource );
		
		// Copy response headers and content from internal JFS result to response
		ResourceUtil.buildHttpResponse( request, response, resource, HttpServletResponse.SC_OK, true );

	}

	@Override
	protected void doHead(String uri, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		
		if ( uri.length() == 0 ) {
			// The client wants a service doc, but the JFS server does not provide one, so return 405..
			throw new HttpMethodNotAllowedException();
		}
		try {
			// Must be either a number...
			Integer.parseInt( uri );
		} catch ( NumberFormatException ex ) {
			try {
				// or a UUID
				UUID.valueOf( uri );
			} catch ( IllegalArgumentException ex1 ) {
				throw new HttpNotFoundException();
			}
		}
		
		// Build the storage area resource URL for dashboards
		String resourceUrl = getResourceUrl( uri );

		// Get request headers
		List<Header> headers = new ArrayList<>();
		HttpUtil.addCacheControlRequestHeaders( request, headers );
		
		// Get JFS Client
		JfsClient jfsClient = newJfsClient();

		// Try to HEAD the dashboard resource
		DashboardResource resource = null;
		try {
			// HEAD does no ETag matching and ignores any revision parameter; it otherwise mirrors
			// the GET lookup.
			resource = (DashboardResource) jfsClient.headResource( resourceUrl, headers, DashboardResource.class );
		} catch ( HttpNotFoundException e ) {
			
			// Then, attempt to query on jdb:itemId
			// (in case the jdb:itemId for this resource matches the uri given by the client)
			String query = QUERY_DASHBOARD_BY_ITEMID.replace( "${0}", uri );
			IQueryResults results = jfsClient.runSparqlQuery( query, 1, null, null );
			
			// If we find a hit,
			Iterator<QueryResult> iter = results.iterator();
			if ( iter.hasNext() ) {

				// Attempt to HEAD the dashboard URL using the jdb:itemId
				QueryResult result = iter.next();
				QueryResult.Binding binding = (QueryResult.Binding) result.getBindings().get( "url" );
				if ( binding != null ) {
					resource = (DashboardResource) jfsClient.headResource( binding.getValue(), headers, DashboardResource.class );
				}
			}
			
			// If all our attempts failed, re-throw the original exception
			if ( resource == null ) {
				throw e;
			}
		}
		
		// Convert the resource to its external form.
		convertToExternalForm( resource );
		
		// Copy response headers and content from internal JFS result to response
		ResourceUtil.buildHttpResponse( request, response, resource, HttpServletResponse.SC_OK, false );

	}
	
	@Override
	protected void doPost(String uri, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		checkWriteAccess();
		
		// Get JFS Client
		JfsClient jfsClient = newJfsClient();

		// Get the dashboard resource from request; or create a new one from the relation and type
		DashboardResource resource;
		boolean hasContent = false;
		// hasContent records whether the caller supplied the body. It decides below whether a
		// validation failure is the client's fault (400) or the template's (500).
		if ( ServletRequestUtil.isMimeTypeMatchesContentType(request, "application/rdf+xml", null) ) {
			hasContent = true;
			resource = (DashboardResource) ResourceUtil.getFrom(request, DashboardResource.class);
			// Cache the relation since we'll probably recheck it.
			resource.getRelation();
		} else if ( ServletRequestUtil.isMimeTypeMatchesContentType(request, "application/x-www-form-urlencoded", null) ) {
			// Build a new resource from template and relation
			String type = request.getParameter( "type" );
			String relation = request.getParameter( "relation" );
			if ( type == null ) {
				throw new HttpBadRequestException( "Missing required argument 'type'" );
			}
			if ( relation == null ) {
				throw new HttpBadRequestException( "Missing required argument 'relation'" );
			}
			try {
				// Only URI syntax is checked here. Whether the relation exists is checked when
				// getTemplateVariables fetches it.
				new URI( relation );
			} catch ( URISyntaxException e ) {
				throw new HttpBadRequestException( "Argument 'relation' must be a valid URI" );
			}
			// The long mini type id is mapped to the short name used both for template lookup and
			// for the legacy-URL choice in getTemplateVariables.
			if ( type.equals( TYPE_MINI ) ) {
				type = "mini";
			}
			Template template = TemplateRegistry.getTemplate( type, null, null, null, request.getLocale() );
			Map<String,String> variables = getTemplateVariables( relation, jfsClient, type );
			DashboardFactory factory = new DashboardFactory();
			resource = factory.newDashboard( template, variables );
		} else {
			throw new HttpUnsupportedMediaTypeException( "Content-Type must be either application/rdf+xml or application/x-www-form-urlencoded" );
		}
		
		// Abort if new content is not in a valid state
		try {
			resource.validate();
		} catch ( IllegalArgumentException e ) {
			// Bad request provided
			if ( hasContent ) {
				LOG.error( "Error creating dashboard; invalid content", e );
				throw new HttpBadRequestException( "Error creating dashboard, see log for more details" );
			}
			// Cannot create from template
			LOG.error( "Error creating dashboard from template; resource didn't validate", e );
			throw new HttpInternalServerErrorException( "Dashboard created from template did not validate successfully (the template may not be valid), see log for more details" );
		}

		// Get security context of request
		String securityContext = request.getHeader( "X-Jazz-Owning-Context" );
		// The owning context may only be absent, public, or the dashboard's own relation; anything
		// else is 403. Validation runs first, so the relation read here comes from a validated
		// resource.
		if (securityContext == null || securityContext.equals("_PUBLIC_CONTEXT") || securityContext.equals( resource.getRelation() )){
			// Greenlit. Security context OK.
		} 
		else {
			String msg = "Security context \"" + securityContext + "\" is not allowed for this resource";
			throw new HttpForbiddenException( msg );
		}
		
		// Import headers, if applicable
		List<Header> postHeaders = null;
		List<Header> putHeaders = null;
		// Import headers are sent only while a migration of this application is in progress;
		// otherwise both lists stay null.
		if ( isDashboardsMigrating() ) {
			postHeaders = getImportHeaders( HttpConstants.HttpMethod.POST );
			putHeaders = getImportHeaders( HttpConstants.HttpMethod.PUT );
		}
		
		// Get the next counter value from the JFS server, used as the new resource name
		long number = jfsClient.incrementCounterResource( COUNTER_NAME, getStorageAreaMainUrl(), postHeaders, putHeaders );

		// Choose a resource name and rdf:about using the number we just obtained from JFS
		// Set rdf:about to the external url of the resource.
		String name = String.valueOf(number);
		// rdf:about is set in external form before convertToStorageForm processes the resource's
		// URIs.
		resource.setRDFAbout( getFrontsideResourceUrl( name ) );

		// Create the resource in storage
		String storageAreaUri = getStorageAreaMainUrl();
		convertToStorageForm( resource );
		jfsClient.createResource( storageAreaUri, name, securityContext, resource, postHeaders );
		jfsClient.incrementCounterResource( INDEX_TIME_NAME, getStorageAreaNoHistoryUrl(), postHeaders, putHeaders );
		
		// Convert to external form and return response
		String etag = resource.getETag();
		// The storage ETag returned by the create is wrapped with the mappings ETag, so the client
		// can send it back as If-Match or If-None-Match.
		if (etag != null) {
			String mappingsETag = getMappingsETag();
			resource.setETag( new CompositeETag(mappingsETag, etag).getValue() );
		}
		response.setHeader( "Location", getFrontsideResourceUrl( name ) );
		ResourceUtil.buildHttpResponse( request, response, resource, HttpServletResponse.SC_CREATED, false );
		
	}

	@Override
	protected void doPut(String name, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		checkWriteAccess();
		
		// Get JFS Client
		JfsClient jfsClient = newJfsClient();
		
		// Get resource from input
		DashboardResource resource = (DashboardResource) ResourceUtil.getFrom( request, DashboardResource.class );
		
		// Abort if new content is not in a valid state
		try {
			resource.validate();
		} catch ( IllegalArgumentException e ) {
			// Bad request
			LOG.error( "Error saving dashboard, invalid content: " + request.getRequestURI(), e );
			throw new HttpBadRequestException( "Error saving dashboard because of invalid content, see log for more details" );
		}
			
		// Get security context of request
		String securityContext = request.getHeader( "X-Jazz-Owning-Context" );
		if (securityContext == null || securityContext.equals( "_PUBLIC_CONTEXT" ) || securityContext.equals( resource.getRelation() )){
			// Greenlit. Security context OK.
		} 
		else {
			String msg = "Security context \"" + securityContext + "\" is not allowed for this resource";
			throw new HttpForbiddenException( msg );
		}
		
		// Pre-check If-Match ETag locally. It may still fail on a JFS PUT, but will prevent unnecessary JFS calls.
		String storageETag = null;
		String mappingsETag = getMappingsETag();
		String ifMatchHeader = request.getHeader( "If-Match" );
		if (ifMatchHeader != null) {
			CompositeETag etag = new CompositeETag( ifMatchHeader );
			storageETag = etag.getStorageETag();
			// Fails early with 412 when the mappings part differs. The storage part is still
			// checked by storage through the If-Match header added below.
			if (!matchesMappingsETag( etag.getMappingsETag() )) {
				/* Composite ETag does not match this resource. */
				throw new HttpPreconditionFailedException( "If-Match precondition failed. If-Match: " + ifMatchHeader + ", Resource ETag: " + new CompositeETag(mappingsETag, storageETag).getValue() );
			}
		}

		// Convert the resource to its storage form.
		convertToStorageForm( resource );	

		// Replace the given resource on JFS
		List<Header> headers = new ArrayList<>();
		HttpUtil.addCacheControlRequestHeaders( request, headers );
		HttpUtil.addRequestHeader( request, "If-Unmodified-Since", headers );
		if ( storageETag != null ) {
			headers.add( new BasicHeader( "If-Match", storageETag ) );
		}
		String resourceUrl = getResourceUrl( name );
		jfsClient.putResource( resourceUrl, resource, securityContext, headers );
		jfsClient.incrementCounterResource( INDEX_TIME_NAME, getStorageAreaNoHistoryUrl(), null, null );
		// Update composite ETag with the new storage ETag
		storageETag = resource.getETag();
		if ( storageETag != null ) {
			resource.setETag( new CompositeETag( mappingsETag, storageETag ).getValue() );
		}

		// Return success
		ResourceUtil.buildHttpResponse( request, response, resource, 200, false );
	}
	
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// If the request wants HTML, forward it to the embedded Web application.
		if ( ServletRequestUtil.isMimeTypeAcceptable( request, "text/html", null ) ){
			try {
				// The view=embedded parameter selects the embedded Ajax module path
				String view = request.getParameter( PARAM_VIEW );
				String path = null;
				// view=embedded selects the Ajax module path; any other view uses the full app and
				// sets the application path attribute it reads.
				if ( view != null && view.equals( VIEW_EMBEDDED ) ) {
					path = HTML_AJAX_MODULE_PATH_PREFIX;
				} else {
					path = HTML_APP_PATH_PREFIX;
					// Set the application path attribute for the Ajax web app.
					request.setAttribute( "net.galbenia.ajax.applicationPath", request.getContextPath() + PATH);
				}
				
				if ( uri != null && uri.length() > 0 ) {
					// e.g. uri "7" forwards to /_dashboards/7. An empty or null uri forwards to
					// the prefix alone.
					path += '/' + uri;
				}
				RequestDispatcher dispatcher = request.getRequestDispatcher( path );
				if ( dispatcher == null ) {
					throw new HttpInternalServerErrorException( "Servlet container returned a null RequestDispatcher; unable to serve request." );
				}
				dispatcher.forward( request, response );
			} catch ( Exception e ) {
				// Every failure here, including the null-dispatcher case, surfaces as a 500 with
				// the cause attached.
				throw new HttpInternalServerErrorException("Error forwarding request to the Web application using a RequestDispatcher", e);
			}
		} else {
			// Else, let the JFS runtime handle the GET request.
			super.perform_GET(uri, request, response);
		}
	}
	
	// ----------------------------- API IMPLEMENTATION ----------------------------- // 
	
	/**
	 * Verifies that currently we are not in a state of read only mode and that thrown exception makes sense. 
	 * @throws HttpServiceUnavailableException if read only mode. 
	 * @throws TeamRepositoryException any other unrelated problem.
	 */
	private void checkWriteAccess() throws HttpServiceUnavailableException, TeamRepositoryException {
		IReadOnlyModeService readOnlyModeService = (IReadOnlyModeService)getService(IReadOnlyModeService.class);
		try {
			// Read-only mode is reported as 503, not as a repository error.
			readOnlyModeService.assertNotReadOnlyMode();
		} catch (ReadOnlyModeException e) {
			// The repository is in read-only mode and no change to the model is allowed
			throw new HttpServiceUnavailableException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Converts private storage form of URIs in a DashboardResource object into a public form.
	 * 
	 * @param resource a dashboard resource
	 */
	private void convertToExternalForm( DashboardResource resource ) throws FactoryConfigurationError, IOException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		
		// Update ETag with mappings ETag
		String storageETag = resource.getETag();
		if (storageETag != null) {
			String mappingsETag = getMappingsETag();
			resource.setETag(new CompositeETag(mappingsETag, storageETag).getValue());
		}
		
		// Update context URI
		String securityContext = resource.getSecurityContext();
		// Private contexts are stored without the frontside prefix and regain it here. The public
		// marker is returned bare.
		if ( securityContext != null && !securityContext.equals( "_PUBLIC_CONTEXT" ) ) {
			resource.setSecurityContext( getJtsFrontsideUrl() + securityContext );
		}
		
		// Convert storage URIs (JPIs, etc.) to external form.
		if ( resource.getEntity() != null ) {
			DashboardProcessor.processURIs( resource, new JPIToURLProcessor( getJPIMappingService() ) );
		}
	}
	
	/**
	 * Converts public form of URIs in a DashboardResource object into a private storage form.
	 * 
	 * @param resource a dashboard resource
	 */
	private void convertToStorageForm( DashboardResource resource )	throws FactoryConfigurationError, IOException, TransformerException, URISyntaxException, XMLStreamException {

		// Convert context to storage form
		String securityContext = resource.getSecurityContext();
		// Any context ending in the public marker, e.g. a frontside URL followed by
		// _PUBLIC_CONTEXT, is stored as the bare marker. Private contexts are kept as given.
		if ( securityContext != null && securityContext.endsWith( "_PUBLIC_CONTEXT" ) ) {
			resource.setSecurityContext( "_PUBLIC_CONTEXT" );
		}
		
		// Convert ETag to storage form
		String etag = resource.getETag();
		if ( etag != null ) {
			resource.setETag( new CompositeETag( etag ).getStorageETag() );
		}
		
		// Convert external URIs (HTTP uris and such) to storage form (JPIs)
		DashboardProcessor.processURIs( resource, new URLToJPIProcessor( getJPIMappingService() ) );
	}

	// ----------------------------- IDASHBOARDSERVICE IMPLEMENTATION ----------------------------- //
	
	public DashboardResource getDashboard( String uri, List<Header> headers ) throws TeamRepositoryException {
		try {
			return primGetDashboard( getResourceUrl( uri ), headers );
		}
		catch ( TeamRepositoryException e ) {
			// Repository exceptions pass through unchanged; the other checked exceptions are
			// wrapped unchecked, because this interface method declares only
			// TeamRepositoryException.
			throw e;
		}
		catch ( IOException e ) {
			e.printStackTrace();
			throw new RuntimeException( e );
		}
		catch ( OAuthException e ) {
			throw new RuntimeException( e );
		}
		catch ( URISyntaxException e ) {
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Implementation of the dashboard GET logic, once the url is determined.
	 */
    @SuppressWarnings("unchecked")
	DashboardResource primGetDashboard( String url, List<Header> headers ) throws OAuthException, IOException, TeamRepositoryException, URISyntaxException {
		
		// Get JFS Client
		JfsClient jfsClient = newJfsClient();
		
 		/* Retrieve resource */
		return (DashboardResource) jfsClient.getResource( url, "application/rdf+xml", headers, DashboardResource.class );
	}
	
	private String getFrontsideResourceUrl(String name) {
		// e.g. name "42" gives the frontside URL followed by /dashboards/42.
		return getJtsFrontsideUrl() + PATH + '/' + name;
	}

	private List<Header> getImportHeaders(HttpConstants.HttpMethod method) throws TeamRepositoryException {
		String userUrl = getAuthenticatedUserUrl();
		String currentTime = DateUtil.formatTimeRFC822( new Date() );
		List<Header> headers = new ArrayList<Header>();
		// POST deliberately has no break, so it falls through into PUT: a POST list carries
		// X-Jazz-Created and X-Jazz-Creator plus the three PUT headers, five in all, while PUT
		// gets only its three. Any other method returns an empty list.
		switch (method) {
			case POST:
				headers.addAll( Arrays.asList(
						new Header[] {
							new BasicHeader("X-Jazz-Created", currentTime),
							new BasicHeader("X-Jazz-Creator", userUrl)
						}
					)
				);
			case PUT:
				headers.addAll( Arrays.asList(
						new Header[] {
							new BasicHeader("X-Jazz-Contributor", userUrl),
							new BasicHeader("X-Jazz-Current", "True"),
							new BasicHeader("X-Jazz-Modified", currentTime)
						}
					)
				);
				break;
			default:
				break;
		}
		return headers;
	}

	private String getResourceUrl(String name) throws TeamRepositoryException {
		return getStorageAreaMainUrl() + '/' + name;
	}

	private String getResourceUrl(String name, String revision) throws TeamRepositoryException {
		String url = getResourceUrl( name );
		if ( revision != null ) {
			// The revision is URI-encoded into the query string; a null revision leaves the plain
			// resource URL.
			return url + '?' + PARAM_REVISION + '=' + UriUtil.encode( revision );
		}
		return url;
	}
	
	private String getMappingsETag() throws TeamRepositoryException {
		// If we have an mapping etag which is not correctly quoted...
		String etag = getJPIMappingService().getMappingsEtag();
		// Quotes are added only when neither end already has one, e.g. abc becomes "abc". A value
		// with a quote at either end, or an empty or null value, is returned unchanged.
		if ( etag != null && etag.length() > 0 && etag.charAt( 0 ) != '"' && etag.charAt( etag.length() - 1 ) != '"' ) {
			// ... then fix it up.
			return '"' + etag + '"';
		}
		return etag;
	}
	
	private Map<String,String> getTemplateVariables( String relationUrl, JfsClient jfsClient, String type ) throws IOException, OAuthException, TeamRepositoryException, URISyntaxException, IllegalStateException, ParserConfigurationException, SAXException, TransformerException {
		
		// Fetch the relation resource.
		UserResource user = null;
		try {
			user = (UserResource) jfsClient.getResource( relationUrl, "application/rdf+xml", null, UserResource.class );
		} catch ( JfsHttpException e ) {
			// The relation came from the client, so a missing or gone resource is a 400. Other
			// failures are reported as 500.
			if ( e instanceof HttpNotFoundException || e instanceof HttpGoneException ) {
				throw new HttpBadRequestException( "Relation URL is invalid: " + e );
			}
			throw new HttpInternalServerErrorException( "Error fetching relation resource: " + e );
		}
		
		boolean useLegacyUrls = "mini".equals( type );
		
		// Return the newly populated variables.
		Map<String,String> vars = new HashMap<String,String>();
		vars.put( "dashboard", Messages.getClientString( "DashboardManager.dashboard" ) );
		vars.put( "scope", user.getName() );
		vars.put( "scope-url", relationUrl );
		// ${0} is passed through as a literal placeholder inside the generated URLs.
		vars.put( "viewlet-definition-url", URLUtil.getViewletDefinitionURL( "${0}", getJtsFrontsideUrl(), useLegacyUrls ) );
		vars.put( "viewlet-icon-url", URLUtil.getViewletIconURL( "${0}", getJtsFrontsideUrl() ) );
		return vars;
	}
	
	private boolean isDashboardsMigrating() throws HttpUnauthorizedException, OAuthException, TeamRepositoryException {
		String applicationId = getDashboardApplicationId();
		IMigrationProgressService migrationProgressService = (IMigrationProgressService)getService( IMigrationProgressService.class );
		return migrationProgressService.isApplicationMigrationInProgress( applicationId );
	}
	
	private boolean matchesMappingsETag(String etag) throws TeamRepositoryException {
		String mappingsETag = getMappingsETag();
		// Two null ETags count as a match. A null client value never matches a non-null mappings
		// ETag.
		if ( (mappingsETag == null && etag == null) || (etag != null && etag.equals( mappingsETag )) )
			return true;
		else	
			return false;
	}

}
