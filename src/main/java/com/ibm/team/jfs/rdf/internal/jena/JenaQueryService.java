/*
 * Answers SPARQL queries over HTTP against an index: GET and HEAD carry the query in the URI query
 * string, and POST carries it in the body with a SPARQL content type. performQuery gets the live
 * index agent for the current OAuth consumer and reads the syntax, context, describe strategy and
 * baseline parameters. It then picks the live agent or its history agent, checks the conditional
 * date headers, parses the query and works out which context UUIDs the caller may see. All of this
 * goes to the Jena provider through an HttpQueryContext. Requests that carry a token are page
 * fetches of earlier results, checked against the same user, consumer and page size before an Atom
 * feed page is rendered.
 */
package com.ibm.team.jfs.rdf.internal.jena;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.Syntax;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.ISparqlQueryService;
import com.ibm.team.jfs.rdf.internal.jena.nls.Messages;
import com.ibm.team.jfs.rdf.internal.jena.provider.HttpQueryContext;
import com.ibm.team.jfs.rdf.internal.jena.provider.IJenaProvider;
import com.ibm.team.jfs.rdf.internal.jena.provider.SparqlSyntaxException;
import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

public class JenaQueryService extends TeamRawService implements ISparqlQueryService {

	/**
	 * Accepted values of the syntax parameter; any other value keeps the default SPARQL syntax.
	 */
	private static final String SYNTAX_ARQ = "ARQ";
	private static final String SYNTAX_SPARQL_11 = "SPARQL_11";
	
	/**
	 * Cache region in which paged query results are looked up by their token.
	 */
	public static final String QUERY_CACHE_KEY = "com.ibm.team.jfs.rdf.internal.jena.queryResultsCache";
	public static final String HISTORY_QUERY =  "history.query";
	public static final String QUERY = "query";
	public static final String EQUAL = "=";
	public static final String BASELINE = "baseline";
	public static final String CONTEXT = "context";
	public static final String SYNTAX = "syntax";
	public static final String DESCRIBE_STRATEGY = "describeStrategy";
	
	private final static String SECURE_PROPERTY = "com.ibm.team.jfs.secure.queries";
	
	/**
	 * Read once when the class loads. Boolean.parseBoolean is true only for "true" in any letter
	 * case, so any other value of the system property turns context security off.
	 */
	private final static boolean ShouldSecure = Boolean.parseBoolean(System.getProperty(SECURE_PROPERTY, "true"));
	
	/**
	 * Set in activate; it is null until the service has been activated.
	 */
	private ICachedContentService cachedContentService = null;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void activate() {
		super.activate();
		cachedContentService = getService(ICachedContentService.class);
	}

	/**
	 * Resolves a context URI to its UUID through the context manager and returns null when nothing
	 * matches. Only URIs starting with "/users/" get a second try: the text after that 7-character
	 * prefix is decoded with UriUtil and looked up as a contributor user id. For example,
	 * "/users/abc" looks up "abc" and returns that contributor's item id.
	 */
	protected UUID getContextId(String contextURI) throws TeamRepositoryException {
		//Note: Getting either checked or unchecked warnings for these lines. Suppressing both
		@SuppressWarnings({ "unchecked", "rawtypes" })
		IInternalContextManagerService contextManager = (IInternalContextManagerService)getService(IInternalContextManagerService.class);
		UUID contextID = contextManager.getContextIDFor(contextURI);
		if (contextID == null && contextURI.startsWith("/users/" ) ) {
			//Note: Getting either checked or unchecked warnings for these lines. Suppressing both
			@SuppressWarnings({ "unchecked", "rawtypes" })
			IContributorService contributorService = (IContributorService)getService(IContributorService.class);
			String userID = UriUtil.decode(contextURI.substring("users/".length() +1));
			IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(userID);
			if ( contributorHandle != null ) {
				contextID = contributorHandle.getItemId();
			}
		}
		return contextID;
	}
	
	public Log getServiceLog() {
		return getLog();
	}
	
	/**
	 * Renders one cached page as an Atom feed: header, page numbers, navigation links, then the
	 * entries, then the footer. The writer is built on the response stream, so this order is the
	 * order of the output.
	 */
	private void handlePageRequest(JenaQueryResults queryResults, String queryToken, int page, int size, HttpServletResponse response) throws IOException, JfsHttpException{
		try {
			JenaQueryPage queryPage= queryResults.fetchPage(page);
			
			//compute last page
			int lastPage = (queryPage.getResultSize()-1)/size;
			// Builds the paging query string for the feed, e.g. token=T&page=1&size=100.
			String queryStr = new StringBuilder("token" + EQUAL).append(queryToken).append("&")
			.append("page").append(EQUAL).append(page).append("&")
			.append("size").append(EQUAL).append(size).toString();
	
			SelectResultFeedWriter writer = new SelectResultFeedWriter(response.getOutputStream(), getRepositoryContextRoot(), queryStr);
			writer.renderHeader(queryResults.uuid());
			writer.renderPageNumbers(queryResults, page, size);
			
			// First and last links are always written; previous is written only after page 0, and
			// next only when the page reports more results.
			writer.renderPageLink("first", queryToken, 0, size);
			//if previous page
			if(page > 0){
				writer.renderPageLink("previous", queryToken, page-1, size);
			}
			
			//Links
			//if more results
			if(queryPage.hasNext()){
				writer.renderPageLink("next", queryToken, page+1, size);
			}
			writer.renderPageLink("last", queryToken, lastPage, size);
			
			queryPage.render(page,size,writer);
			writer.renderFooter();
		} catch (TeamRepositoryException e) {
			// Repository failures while fetching or rendering the page become a 500.
			throw new HttpInternalServerErrorException(e.getLocalizedMessage(), e);
		} 
	}
	
	/**
	 * Handles a token request: checks that page and size each occur at most once and that page is
	 * present, loads the stored results, and refuses them unless the user, OAuth consumer and page
	 * size match those recorded with the results.
	 */
	private void handlePageRequest(Http.Method httpMethod, HashMap<String,String[]> queryParms, HttpServletResponse response, String userId ) throws IOException, JfsHttpException {
		// performQuery calls this only when isPageRequest found a token key, so the first value is
		// read directly.
		String queryTokenStr = queryParms.get("token")[0];
		if(queryParms.get("page") == null){
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.UnspecifiedPage1"));	 //$NON-NLS-1$
		}
		else if(queryParms.get("page").length > 1){
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.OnlyOnePageParameterMustBeSpecified")); //$NON-NLS-1$
		}else if(queryParms.get("size") != null && queryParms.get("size").length >1){
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.OnlyOneSizeParameterMustBeSpecified")); //$NON-NLS-1$
		}
		String pageStr = queryParms.get("page")[0];
		String sizeStr = queryParms.get("size") == null ? null: queryParms.get("size")[0];
		validatePagingParameters(queryTokenStr, pageStr);
		
		ICacheService cacheService = (ICacheService) getService(ICacheService.class);
		try{
			int page = Integer.parseInt(pageStr);
			// A missing size means 100, and it must equal the page size stored with the results
			// (checked below). A query run with an explicit size therefore needs that same size on
			// every page request.
			int size = sizeStr == null ? 100 : Integer.parseInt(sizeStr);
			// When the cache has no entry and the RDF service stores pages in the database, the
			// results are rebuilt from there; if both fail, the token is treated as unknown and
			// the answer is 404.
			JenaQueryResults cachedResults = (JenaQueryResults) cacheService.getDeferExpiration(QUERY_CACHE_KEY, queryTokenStr, true);
			if(cachedResults == null){
				if(getService(IRDFService.class).storePagesInDb()){
					cachedResults = InDatabaseQueryResults.from(queryTokenStr,
							getService(IHttpResourceServiceInternal.class),
							getLog());
				}
				if(cachedResults == null){
					throw new HttpNotFoundException();
				}
			}
			// Results belong to the user who ran the query; any other user gets 403.
			if(!userId.equals(cachedResults.getUser())){
				throw new HttpForbiddenException(Messages.getClientString("JenaQueryService.DifferentUser")); //$NON-NLS-1$
			}
			String currentConsumer = getService(IOAuthProviderService.class).getCurrentConsumer();
			// The consumers must match, and null counts as a value: a request with no consumer
			// matches only results stored with no consumer key.
			if(currentConsumer != null ? !currentConsumer.equals(cachedResults.getConsumerKey()) : cachedResults.getConsumerKey() != null){
				throw new HttpForbiddenException(Messages.getClientString("JenaQueryService.DifferentConsumer")); //$NON-NLS-1$
			}
			if(size != cachedResults.getPageSize()){
				throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.TamperedPageSize")); //$NON-NLS-1$
			}
			// The content type is set for GET and HEAD alike, but only GET writes a body; HEAD
			// just flushes the empty stream.
			response.setContentType(ContentTypes.CT_APP_ATOM_FEED);
			if(httpMethod == Http.Method.GET){
				handlePageRequest(cachedResults, queryTokenStr, page, size, response);
			}
			response.getOutputStream().flush();
		}catch(NumberFormatException e){
			throw new HttpBadRequestException(e.getMessage(), e);
		}
	}
	
	/**
	 * The presence of a token alone makes a request a page request, whatever other parameters it
	 * has.
	 */
	private boolean isPageRequest(HashMap<String,String[]> queryParms){
		if(queryParms.get("token") != null){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The special URI "provider" returns this class's canonical name as plain text and runs no
		// query.
		if (uri.equals("provider")) {
			response.setContentType("text/plain");
			response.getOutputStream().print(getClass().getCanonicalName());
			response.getOutputStream().flush();
			return;
		}
		performQuery(Http.Method.GET, uri, request, response);
	}

	@Override
	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		performQuery(Http.Method.HEAD, uri, request, response);
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// POST bodies must be SPARQL queries; any other content type gets 415.
		String contentType = request.getContentType();
		if (!ContentTypes.isContentTypeMatch(contentType,
				ContentTypes.CT_APP_SPARQL_QUERY)) {
			response.sendError(415, Messages.getClientString("JenaQueryService.MustSpecifySparqlContentType")); //$NON-NLS-1$
			return;
		}
		// The URI is recomputed relative to "query", and only an empty path or "/" is accepted;
		// anything else gets 400.
		uri = Http.getRawURI(request, "query");
		if (!"".equals(uri) && !"/".equals(uri)) {
			response.sendError(400);
			return;
		}
		performQuery(Http.Method.POST, uri, request, response);
	}
	
	/**
	 * Runs the whole query pipeline. Every JfsHttpException is sent as its own status code, and
	 * TeamRepositoryException is sent as 500. The query context is cleaned up in the finally block
	 * once it exists.
	 */
	private void performQuery(Http.Method httpMethod, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpQueryContext queryContext = null;
        AbstractIndexAgent agent = null;
		try {
			// Make sure the public URL, AKA server host name, has been set up
			HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));
			
			String currentConsumer = getService(IOAuthProviderService.class).getCurrentConsumer();
			IHttpIndexingService indexingService = getService(IHttpIndexingService.class);
			
			agent = indexingService.getLiveIndexAgent(2, currentConsumer);
			// Ensure we have an agent
			if(agent == null){
				throw new HttpBadRequestException(
						NLS.bind(Messages.getClientString("JenaQueryService.ConsumerDoesntExist"), currentConsumer));
			}
			
			// Ensure that if we have a live agent it has started indexing
			((LiveIndexAgent) agent).startIndexingIfNeeded();


			String queryString = request.getQueryString();
			// Every mode needs a query string, POST included, since it tells query apart from
			// history.query.
			if (queryString == null || "".equals(queryString)) {
				throw new HttpMethodNotAllowedException();
			}
			HashMap<String, String[]> queryParams = Http.parseQueryString(request.getQueryString(),request.getCharacterEncoding());
			String sparqlQuery = null;
			String[] baselineURLs = null;
			String[] contextURLs = null;
			// Only the first syntax value is read; unknown names leave syntaxSPARQL in place.
			Syntax syntax = Syntax.syntaxSPARQL;
			if (queryParams.containsKey(SYNTAX)) {
				String syntaxStr = queryParams.get(SYNTAX)[0];
			
				if (syntaxStr.equals(SYNTAX_ARQ)) {
					syntax = Syntax.syntaxARQ;
				} else if (syntaxStr.equals(SYNTAX_SPARQL_11)) {
					syntax = Syntax.syntaxSPARQL_11;
				}
			}
			// Each context value is parsed as an argument list, and the lists are joined in
			// request order. A first value yielding two URLs and a second yielding one gives three
			// URLs, with the first value's URLs first.
			if (queryParams.containsKey(CONTEXT)) {
				for (String contextString : queryParams.get(CONTEXT)) {
					if (contextString == null || contextString.equals("")) {
						throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.contextMustNotBeEmpty")); //$NON-NLS-1$
					}
					if (contextURLs == null) {
						contextURLs = Http.parseArgumentList(contextString);
					} else {
						String[] current = Http.parseArgumentList(contextString);
						String[] newContexts = new String[contextURLs.length
								+ current.length];
						System.arraycopy(contextURLs, 0, newContexts, 0,
								contextURLs.length);
						System.arraycopy(current, 0, newContexts,
								contextURLs.length, current.length);
						contextURLs = newContexts;
					}
				}
			}else{
				// With no context parameter, the X-Jazz-Owning-Context header supplies the
				// contexts; contextURLs is still null here, so it is the default.
				contextURLs = Http.getHeaders(
						"X-Jazz-Owning-Context", request, contextURLs);
			}
			
			Integer describeStrategy = null;
			if(queryParams.containsKey(DESCRIBE_STRATEGY)){
				String strategyStr = queryParams.get(DESCRIBE_STRATEGY)[0];
				try {
					// A describe strategy that is not an integer is rejected with 400; when the
					// parameter is absent it stays null.
					describeStrategy = Integer.valueOf(strategyStr);
				} catch (NumberFormatException e) {
					throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.InvalidDescribeStrategy"), strategyStr));
				}
			}

			switch (httpMethod) {
			// in these cases the query is in the query portion of the URI
			case GET:
			case HEAD:
				// Page requests return here, before any query parameter is validated or parsed.
				if(isPageRequest(queryParams)){
					// Paged results are tied to the authenticated principal's name.
					handlePageRequest(httpMethod, queryParams, response,request.getUserPrincipal().getName());
					return;
				}
				// query and history.query are mutually exclusive, and each may appear only once.
				if (queryParams.containsKey(QUERY)) {
					if (queryParams.containsKey(HISTORY_QUERY)) {
						throw new HttpBadRequestException(
								Messages.getClientString("JenaQueryService.MustSpecifyOnlyOneOfQueryOrHistoryQuery")); //$NON-NLS-1$
					}
					if (queryParams.get(QUERY).length > 1) {
						throw new HttpBadRequestException(
								Messages.getClientString("JenaQueryService.MustSpecifyOnlyOneQuery")); //$NON-NLS-1$
					}
					if (queryParams.containsKey(BASELINE)) {
						if (queryParams.get(BASELINE).length > 1) {
							throw new HttpBadRequestException( "Must specify only one baseline restriction");
						}
						baselineURLs = Http.parseArgumentList(queryParams.get(BASELINE)[0]);
					}
					sparqlQuery = queryParams.get(QUERY)[0];
				} else if (queryParams.containsKey(HISTORY_QUERY)) {
					if (queryParams.get(HISTORY_QUERY).length > 1) {
						throw new HttpBadRequestException(
								Messages.getClientString("JenaQueryService.MustSpecifyOnlyOneQueryHistory")); //$NON-NLS-1$
					}
					sparqlQuery = queryParams.get(HISTORY_QUERY)[0];
					// History queries switch to the live agent's history agent. The conditional
					// header check and the provider lookup below then use that agent.
					agent = ((LiveIndexAgent)agent).getHistoryAgent();
					if (queryParams.containsKey(BASELINE)) {
						if (queryParams.get(BASELINE).length > 1) {
							throw new HttpBadRequestException(
									Messages.getClientString("JenaQueryService.OnlyOneBaselineRestrictionMustBeSpecified")); //$NON-NLS-1$
						}
						baselineURLs = Http.parseArgumentList(queryParams
								.get(BASELINE)[0]);
					}
				} else {
					throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.noQueryParams")); //$NON-NLS-1$
				}
				if (sparqlQuery == null || sparqlQuery.equals("")) {
					throw new HttpBadRequestException(
							Messages.getClientString("JenaQueryService.QueryMustNoBeEmpty")); //$NON-NLS-1$
				}
				break;
			case POST:
				// For POST, the raw query string's prefix selects the live or the history index,
				// and the query text itself comes from the request body.
				if (queryString.startsWith(QUERY)) {
					sparqlQuery = Http.getBody(request);
					if (queryParams.containsKey(BASELINE)) {
						if (queryParams.get(BASELINE).length > 1) {
							throw new HttpBadRequestException( "Must specify only one baseline restriction");
						}
						baselineURLs = Http.parseArgumentList(queryParams.get(BASELINE)[0]);
					}
				} else if (queryString.startsWith(HISTORY_QUERY)) {
					sparqlQuery = Http.getBody(request);
					agent = ((LiveIndexAgent)agent).getHistoryAgent();
					if (queryParams.containsKey(BASELINE)) {
						if (queryParams.get(BASELINE).length > 1) {
							throw new HttpBadRequestException( "Must specify only one baseline restriction");
						}
						baselineURLs = Http.parseArgumentList(queryParams.get(BASELINE)[0]);
					}
				} else {
					throw new HttpBadRequestException(
							Messages.getClientString("JenaQueryService.noQueryParams")); //$NON-NLS-1$
				}
				break;
			default:
				throw new HttpMethodNotAllowedException();
			}

			// Conditional headers are checked against whichever agent was chosen, so a history
			// query is judged by the history index's progress.
			validateConditionalHeaders(request, agent);

			// Only a POST can get here without a query, when its body is null.
			if (sparqlQuery == null) {
				throw new HttpBadRequestException(
						Messages.getClientString("JenaQueryService.BadQueryString")); //$NON-NLS-1$
			}
			Query query = null;
			// Syntax errors are the client's fault and are logged at debug as 400; any other parse
			// failure is logged as an error and becomes 500.
			try {
				query = JenaRdfService.getJenaProviderFactory().createQuery(sparqlQuery, syntax);
			} catch (SparqlSyntaxException ex) {
				getLog().debug(
						Messages.getServerString("JenaRdfService.Exception.queryExecutionError"), ex); //$NON-NLS-1$
				throw new HttpBadRequestException(ex.getMessage(), ex);
			} catch (Exception ex) {
				getLog().error(Messages.getServerString("JenaRdfService.Exception.queryExecutionError"), ex); //$NON-NLS-1$
				throw new HttpInternalServerErrorException(ex.getMessage(),ex);
			}

			// HEAD stops after the query parses, confirming it is valid with a 200 and no body,
			// without running it.
			if (httpMethod == Http.Method.HEAD){
				response.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			IndexingContext indexingContext = indexingService.getIndexingContext();
			UUID[] allContexts = null;
			final String appID;
        	if(ShouldSecure) {
				IContextManagerService contextManagerService =
					getService(IContextManagerService.class);
				UUID[] contexts = null;
				// For each explicit context, a full URL under the repository's public URL or under
				// the team server URI is first turned into a local URI. It is then resolved to a
				// UUID: an unknown context gets 400, and a user who is neither a member of it nor
				// in JazzAdmins gets 403.
				if (contextURLs != null) {
					allContexts = new UUID[contextURLs.length];
					int i = 0;
					String repoURL = getPublicRepositoryURL();
					String jtsURI = getService(IServerDescriptionService.class).getJazzTeamServerURI();
					for (String contextURL : contextURLs) {
						if (Http.isCompleteRepoURL(repoURL, contextURL)) {
							contextURL = Http.getLocalURI(repoURL, contextURL);
						} else if (Http.isCompleteRepoURL(jtsURI,contextURL)) {
							contextURL = Http.getLocalURI(jtsURI, contextURL);
						}
						allContexts[i] = getContextId(contextURL);
						if (allContexts[i] == null) {
							throw new HttpBadRequestException(
									NLS.bind(
											Messages.getClientString("JenaQueryService.contextNotMatched"), contextURL)); //$NON-NLS-1$
						}
						// check security
						if (!contextManagerService
								.isUserInContext(allContexts[i])
								&& !request.isUserInRole("JazzAdmins")) {
							throw new HttpForbiddenException();
						}
						i++;
					}
				} else if (request.isUserInRole("JazzAdmins")) {
					// if the user is an admin the null context is fine
				} else {
					// Other users are limited to their own contexts followed by the publicly
					// visible ones: 3 user contexts and 2 public ones give an array of 5.
					contexts = contextManagerService.getAllUserContexts();
					UUID[] publicContexts = contextManagerService.getPubliclyVisibleContexts();
					allContexts = new UUID[contexts.length + publicContexts.length];
				    System.arraycopy(contexts, 0, allContexts, 0, contexts.length);
				    System.arraycopy(publicContexts, 0, allContexts, contexts.length, publicContexts.length);
				}
				String consumerKey = getService(IOAuthProviderService.class).getCurrentConsumer();
				// The application id is the public context's UUID when there is no OAuth consumer,
				// and otherwise the indexing context's secure hash of the consumer key; the
				// pairing is recorded on the indexing context.
				if(consumerKey == null){
					appID = IContext.PUBLIC.getUuidValue();
				}else{
					appID = indexingContext.secureHash(consumerKey);
				}
				indexingContext.setConsumerKey(appID, consumerKey);
        	} else { // If security has been disabled.
        		// With security off, no context or application restriction is passed to the query.
        		allContexts = null;
        		appID = null;
        	}
			
			Long timeout = null;	 
			// The optional X-Jazz-Query-Timeout header must parse as a long; otherwise the request
			// gets 400.
			String timeoutAsString = request.getHeader("X-Jazz-Query-Timeout");
			try{
				if(timeoutAsString != null){
					timeout = Long.valueOf(timeoutAsString);
				}
			}catch(NumberFormatException e){
				throw new HttpBadRequestException(
						NLS.bind(Messages.getClientString("JenaQueryService.InvalidTimeoutHeader"), timeoutAsString));				
			}
        	try {
        		String[] configurations = Http.getHeaders("JfsQueryScopeConfiguration", request, null);
        		boolean isFrontingApplication = indexingService.isFrontingApp();
    			// The application id is passed only when the agent is consumer-private and this is
    			// not a fronting application. Baseline URLs go through getJPIs first.
    			queryContext = new HttpQueryContext(
    					response,
    					getRepositoryContextRoot(),
    					-1,
    					(ICacheService) getService(ICacheService.class),
    					allContexts,
    					(agent.isConsumerPrivate() && !isFrontingApplication)? appID: null,
    					getJPIs(baselineURLs),
    					request.getUserPrincipal().getName(),
    					getService(IOAuthProviderService.class),
    					cachedContentService,
    				    timeout, configurations
    				);
    			queryContext.setReturnSparqlResultXml(shouldReturnSparqlXml(request, uri));
    			// An explicit page size must occur once and parse as an integer. It becomes the
    			// size stored with the results, which later page requests must repeat.
    			if(queryParams.get("size") != null){
    				if(queryParams.get("size").length > 1){
    					throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.mutliplePageSizes")); //$NON-NLS-1$
    				}
    				int pageSize;
    				try{
    					pageSize = Integer.parseInt(queryParams.get("size")[0]);
    					queryContext.setPageSize(pageSize);
    				}catch(NumberFormatException e){
    					throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.badPageSize"), e); //$NON-NLS-1$
    				}
    			}
    			queryContext.setDescribeStrategy(describeStrategy);
    			
    			// Queries are refused with 503 while indexing is suspended.
    			if(((IHttpIndexingService)getService(IHttpIndexingService.class)).isSuspended()){
        			throw new HttpServiceUnavailableException(Messages.getClientString("JenaQueryService.CannotQueryWhileSuspended"));
    			}

    			// Last-Modified reflects the agent's last processed timestamp, and no-cache keeps
    			// clients from reusing the answer.
    			Http.setLastModified(response, new Date(agent.lastProcessedTimestamp()));
                // Disable client caching
                response.setHeader("Cache-Control", "no-cache");
    			IJenaProvider provider = (IJenaProvider) getService(IRDFService.class).getProvider(agent.getIndex());
    			provider.queryHttp(query, sparqlQuery, queryContext, contextURLs, indexingService, agent, request);
    			
	        } catch (HttpServiceUnavailableException e) {
	           throw e;
	        } catch (Exception ex) {
	            getLog().error(Messages.getServerString("JenaRdfService.Exception.queryExecutionError"), ex); //$NON-NLS-1$
	            throw new HttpInternalServerErrorException(ex.getMessage(),	ex);
	        } 
			try {
				// Failure to close the stream is ignored, because it means the client has
				// disconnected.
				queryContext.closeOutputStreamIfNeeded();
			} catch (IOException e) {
				// the client has gone away
			}
		} catch (JfsHttpException e) {
			// note as this is an expected exceptional case (4xx status) we log
			// at debug
			getLog().debug("", e); //$NON-NLS-1$

			// Error responses still carry Last-Modified when an agent was found.
			if(agent != null){
				Http.setLastModified(response, new Date(agent.lastProcessedTimestamp()));
			}
			response.sendError(e.getStatusCode(), e.getMessage());
	    } catch(TeamRepositoryException e) {
			getLog().error(
					"", e); //$NON-NLS-1$ // unexpected
			response.sendError(500, e.getMessage());
	    } finally {
	    	if (queryContext != null)
			queryContext.cleanup();
	    }
	}

	
	/**
	 * Maps baseline URLs to JPIs when the mapping service has mappings, keeping array positions.
	 * Null input returns null. With no mappings, or when the mapping service throws (the error is
	 * logged), the URLs are returned unchanged.
	 */
	private String[] getJPIs(String [] urls) {
		if (urls == null) return null;
		IJPIMappingService jpiMappingService = getService(IJPIMappingService.class);
		try {
			if(jpiMappingService.hasMappings())
			{
				String[] jpis = new String[urls.length];
				for(int i = 0; i < urls.length; i++) {
					jpis[i] = jpiMappingService.urlToJpi(urls[i]);
				}
				return jpis;
			}
			
		} catch (TeamRepositoryException e) {
			getLog().error("", e);
			
		}
		return urls;
	}

	private boolean shouldReturnSparqlXml(HttpServletRequest request, String uri) {
		String acceptHeader = request.getHeader("Accept");
		if (acceptHeader != null && ! acceptHeader.equals("")) {
			if (ContentTypes.CT_ANY_ANY.equals(acceptHeader)) {
				return false;
			} else if (ContentTypes.isStrictContentTypeMatch("application/sparql-results+xml", acceptHeader)) {
				return true;
			} else if (uri != null && uri.equals("ARQ/sprot") ) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Makes the query wait for the index: X-If-Modified-Since-XSD takes precedence over
	 * If-Modified-Since. If the agent has not processed all change events up to the given time,
	 * the answer is 412; an unparsable date is 400, and with neither header there is no check.
	 */
	private void validateConditionalHeaders(HttpServletRequest request, AbstractIndexAgent indexAgent) throws HttpBadRequestException, HttpPreconditionFailedException, HttpServiceUnavailableException{
		Date ifModifiedDate = null;
		String header = null;
		if((header = request.getHeader("X-If-Modified-Since-XSD")) != null){
			try{
				ifModifiedDate = new Date(DateFormatterUtil.parseTimeXSD(header).getTime());
			}catch(ParseException e){
				throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.InvalidDateValueForIfModifiedSinceXSD"), header), e); //$NON-NLS-1$
			}
			if(!indexAgent.hasProcessedAllChangeEventsUpUntil(ifModifiedDate.getTime()))
			{
				throw new HttpPreconditionFailedException(Messages.getClientString("JenaQueryService.GreaterDateValueForIfModifiedSinceXSD")); //$NON-NLS-1$
			}
		}else if((header = request.getHeader("If-Modified-Since")) != null){
			try{
				ifModifiedDate = DateFormatterUtil.parseTimeRFC822(header);
			}catch(ParseException e){
				throw new HttpBadRequestException(NLS.bind(Messages.getClientString("JenaQueryService.InvalidDateValueForIfModifiedSince"), header), e); //$NON-NLS-1$
			}
			// Since http Date Headers only have second resolution, roll date forward to next second to make sure we're really up to date
			if(!indexAgent.hasProcessedAllChangeEventsUpUntil(ifModifiedDate.getTime()+ 1000L))
			{
				throw new HttpPreconditionFailedException(Messages.getClientString("JenaQueryService.GreaterDateValueForIfModifiedSince")); //$NON-NLS-1$
			}
		}
		//if no date is set we don't care
	}
	
	/**
	 * Checks that the token and page values are present; each missing one is reported with its own
	 * 400 message.
	 */
	private void validatePagingParameters(String queryToken, String page) throws JfsHttpException{
		if(queryToken == null){
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.QueryTokenMustBeProvided")); //$NON-NLS-1$
		}
		if(page == null){
			throw new HttpBadRequestException(Messages.getClientString("JenaQueryService.UnspecifiedPage3"));		 //$NON-NLS-1$
		}
	}
	
}
