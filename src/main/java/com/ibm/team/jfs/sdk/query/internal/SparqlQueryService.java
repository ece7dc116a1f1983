/*
 * Runs SPARQL queries against the live or history index for the authenticated user and streams the
 * results to a caller's collector. execute checks its arguments, wraps the collector in
 * JenaQueryResult and calls performQuery, recording the elapsed time in a range counter that
 * activate creates. performQuery turns baselines and owning contexts into URLs and context IDs and
 * waits on index freshness through checkIndexTime. It limits the query to contexts the user may
 * read, unless secure queries are off or the user is an admin. It then hands a QueryContext to the
 * Jena provider, which reports results back through JenaQueryResult.
 */
package com.ibm.team.jfs.sdk.query.internal;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.internal.jena.provider.IJenaProvider;
import com.ibm.team.jfs.rdf.internal.jena.provider.IQueryContext;
import com.ibm.team.jfs.rdf.internal.jena.provider.IQueryOperation;
import com.ibm.team.jfs.rdf.internal.jena.provider.QueryContext;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IndexingInProgressException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.query.ISparqlCollector;
import com.ibm.team.jfs.sdk.query.ISparqlQuery;
import com.ibm.team.jfs.sdk.query.ISparqlQueryService;
import com.ibm.team.jfs.sdk.query.internal.nls.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SparqlQueryService extends AbstractService implements
		ISparqlQueryService {

	/**
	 * System property that switches context filtering on or off; it is read once, when the class
	 * loads.
	 */
	private static final String SECURE_PROPERTY = "com.ibm.team.jfs.secure.queries"; //$NON-NLS-1$

	/**
	 * Defaults to true, and parseBoolean treats any value other than a case-insensitive "true" as
	 * false, which turns off the per-context security checks in performQuery.
	 */
	private static final boolean ShouldSecure = Boolean
			.parseBoolean(System.getProperty(SECURE_PROPERTY, "true")); //$NON-NLS-1$

	@Override
	protected void activate() {
		super.activate();
		// execute uses both counter fields, so activate must run before any query is executed.
		counterService = (ICounterService) getService(ICounterService.class);
		executeCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$ 
				"ISparqlService.execute()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns false only when assertPermission throws PermissionDeniedException; a normal return
	 * means the caller holds the JazzAdmins permission.
	 */
	private boolean adminPermissionGranted() {
		IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
		try {
			permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			return false;
		}
		return true;
	}

	/**
	 * A null index time means the query has no freshness requirement. Otherwise the chosen index
	 * agent must have processed all change events up to that time. When retryFrequency is -1 it is
	 * checked once, and when it is not -1 it is polled first.
	 */
	private void checkIndexTime(ISparqlQuery query,
			AbstractIndexAgent indexAgent) throws IndexingInProgressException,
			TeamRepositoryException {
		Date indexTime = query.getIndexTime();
		if (indexTime != null) {
			// An identity comparison, so only the CURRENT_TIME sentinel instance itself is
			// replaced by the server's current time, not an equal Date.
			if (indexTime == ISparqlQuery.CURRENT_TIME) {
				ITimeService time = (ITimeService) getService(ITimeService.class);
				indexTime = new Date(time.getCurrentTimeMillis());
			}
			long retryFrequency = query.getRetryFrequency();
			if (retryFrequency != -1) {
				long retryTimeout = query.getRetryTimeout();
				long startTime = System.currentTimeMillis();
				long interval = 0;
				// With frequency 500 and timeout 2000, checks run at about 0, 500, 1000, 1500 and
				// 2000 ms; after the last sleep the elapsed time is about 2500, so the loop exits
				// and the final check below decides.
				do {
					if (indexAgent.hasProcessedAllChangeEventsUpUntil(indexTime
							.getTime())) {
						return;
					}
					try {
						// An interrupt is caught and ignored, so polling continues until the
						// timeout and the thread's interrupt status is not restored.
						Thread.sleep(retryFrequency);
					} catch (InterruptedException e) {
					}
					interval = System.currentTimeMillis() - startTime;
				} while (interval <= retryTimeout);
			}
			// Reached after polling times out or when polling is off; a still-stale index makes
			// the query fail with IndexingInProgressException.
			if (!indexAgent
					.hasProcessedAllChangeEventsUpUntil(indexTime.getTime())) {
				throw new IndexingInProgressException(
						Messages.getClientString("SparqlQueryService.GreaterDateValueForIfModifiedSince")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The counter is updated only when performQuery returns normally; an exception skips the
	 * timing record.
	 */
	public void execute(ISparqlQuery query, ISparqlCollector collector)
			throws JfsException {
		if (query == null) {
			throw new IllegalArgumentException("Query must not be null");
		}
		if (collector == null) {
			throw new IllegalArgumentException("Collector must not be null");
		}
		long start = System.currentTimeMillis();
		performQuery(query, new JenaQueryResult(collector));
		counterService.updateCounter(executeCounter, System
				.currentTimeMillis()
				- start);
	}

	private ICounterService counterService;
	private IRangeCounter executeCounter;

	/**
	 * Looks the URI up as a context first; if that fails and the URI has the form "/users/<id>",
	 * the part after the 7-character "/users/" prefix is URL-decoded and used as a user ID, and
	 * that contributor's item ID becomes the context. For example, "/users/a%40b" looks up user
	 * "a@b". Returns null when neither lookup matches.
	 */
	protected UUID getContextId(String contextURI)
			throws TeamRepositoryException {
		IInternalContextManagerService contextManager = (IInternalContextManagerService) getService(IInternalContextManagerService.class);
		UUID contextID = contextManager.getContextIDFor(contextURI);
		if (contextID == null && contextURI.startsWith("/users/")) //$NON-NLS-1$
		{
			IContributorService contributorService = (IContributorService) getService(IContributorService.class);
			String userID = UriUtil.decode(contextURI.substring("users/" //$NON-NLS-1$
					.length() + 1));
			IContributorHandle contributorHandle = contributorService
					.fetchContributorByUserId(userID);
			if (contributorHandle != null) {
				contextID = contributorHandle.getItemId();
			}
		}
		return contextID;
	}

	protected IContributor getContributorFor(
			IContributorHandle contributorHandle)
			throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// Fetches the full contributor item so that performQuery can read its user ID.
		return (IContributor) itemService.fetchItem(contributorHandle,
				IRepositoryItemService.COMPLETE);
	}

	/**
	 * Null in gives null out. When mappings exist, each URL is mapped by position into a new
	 * array; otherwise, or if the mapping service throws, the original array is returned unchanged
	 * after the error is logged.
	 */
	private String[] getJPIs(String[] urls) {
		if (urls == null) {
			return null;
		}
		IJPIMappingService jpiMappingService = (IJPIMappingService) getService(IJPIMappingService.class);
		try {
			if (jpiMappingService.hasMappings()) {
				int length = urls.length;
				String[] jpis = new String[length];
				for (int i = 0; i < length; i++) {
					jpis[i] = jpiMappingService.urlToJpi(urls[i]);
				}
				return jpis;
			}
			return urls;
		} catch (TeamRepositoryException e) {
			getLog().error("", e);
			return urls;
		}
	}

	private IOAuthProviderService getOAuthProviderService() {
		return (IOAuthProviderService) getService(IOAuthProviderService.class);
	}

	/**
	 * The history flag makes performQuery run the query against the live agent's history agent.
	 */
	public ISparqlQuery newHistoryQuery(String queryString) {
		return new SparqlQuery(queryString, true, this);
	}

	public ISparqlQuery newQuery(String queryString) {
		return new SparqlQuery(queryString, false, this);
	}

	private void performQuery(ISparqlQuery queryDescription,
			JenaQueryResult result) throws ServiceUnavailableException,
			IndexingInProgressException, ForbiddenException {
		QueryContext queryContext = null;

		AbstractIndexAgent indexAgent = null;
		try {
			// The query fails early if the server's public URL has not been configured.
			ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));

			IHttpIndexingService indexingService = (IHttpIndexingService) getService(IHttpIndexingService.class);
			// The agent is cast to LiveIndexAgent here and again for history queries, so the
			// indexing service must return that type.
			indexAgent = (AbstractIndexAgent) indexingService.getLiveIndexAgent(
					2, "internal_consumer");
			((LiveIndexAgent) indexAgent).startIndexingIfNeeded();
			final String sparqlQuery = queryDescription.getQueryString();
			final String[] baselineURLs;
			final String[] contextURLs;

			List<String> owningContexts = queryDescription.getOwningContexts();
			contextURLs = owningContexts != null ? owningContexts
					.toArray(new String[owningContexts.size()]) : null;

			List<String> baselines = queryDescription.getBaselines();
			if (baselines != null) {
				String repoUrl = getPublicRepositoryURL();
				int length = baselines.size();
				baselineURLs = new String[length];
				// A name containing "/" is taken as a complete baseline URL; any other name is
				// appended to the repository URL, so a repository URL R and the name "b1" give R +
				// "baselines/b1".
				for (int i = 0; i < length; i++) {
					String baselineName = baselines.get(i);
					if (baselineName.indexOf("/") != -1) {
						baselineURLs[i] = baselineName;
					} else {
						baselineURLs[i] = new StringBuilder(String.valueOf(repoUrl)).append(
								"baselines/").append(baselineName).toString();
					}
				}
			} else {
				baselineURLs = null;
			}
			// The swap happens before checkIndexTime, so both the freshness check and the provider
			// chosen below use the history agent's index.
			if (queryDescription.isHistoryQuery()) {
				LiveIndexAgent liveAgent = ((LiveIndexAgent) indexAgent);
				indexAgent = liveAgent.getHistoryAgent();
			}
			checkIndexTime(queryDescription, indexAgent);
			Query query = ((SparqlQuery) queryDescription).getQuery();

			indexingService.getIndexingContext();
			UUID[] allContexts = null;
			// There are three outcomes. Explicit contexts are each resolved and access-checked.
			// With no contexts, a non-admin gets their own contexts plus the publicly visible
			// ones. With no contexts, an admin leaves allContexts null, as it also is when
			// security is off.
			if (ShouldSecure) {
				IContextManagerService contextManagerService = (IContextManagerService) getService(IContextManagerService.class);
				UUID[] contexts = null;
				if (contextURLs != null) {
					allContexts = new UUID[contextURLs.length];

					int contextIndex = 0;
					String repoURL = getPublicRepositoryURL();
					String jtsURI = ((IServerDescriptionService) getService(IServerDescriptionService.class))
							.getJazzTeamServerURI();
					String[] contextURLCopy = contextURLs;
					int length = contextURLs.length;

					for (int index = 0; index < length; index++) {
						String contextURL = contextURLCopy[index];
						// A complete URL under this repository or under the Jazz Team Server is
						// reduced to its local URI before lookup, so both absolute and local forms
						// reach getContextId.
						if (Http.isCompleteRepoURL(repoURL, contextURL)) {
							contextURL = Http.getLocalURI(repoURL, contextURL);
						} else if (Http.isCompleteRepoURL(jtsURI, contextURL)) {
							contextURL = Http.getLocalURI(jtsURI, contextURL);
						}
						allContexts[contextIndex] = getContextId(contextURL);
						// One unmatched context aborts the whole query. This
						// IllegalArgumentException is raised outside the inner try and is not a
						// TeamRepositoryException, so it reaches the caller unwrapped.
						if (allContexts[contextIndex] == null) {
							throw new IllegalArgumentException(
									NLS
											.bind(
													Messages
															.getClientString("SparqlQueryService.contextNotMatched"), contextURL)); //$NON-NLS-1$
						} else if (!contextManagerService
								.isUserInContext(allContexts[contextIndex])
								&& !adminPermissionGranted()) {
							throw new ForbiddenException(
									Messages
											.getClientString("SparqlQueryService.UserNotAuthorizedToPerformQuery")); //$NON-NLS-1$
						}
						contextIndex++;
					}
				} else if (!adminPermissionGranted()) {
					contexts = contextManagerService.getAllUserContexts();
					final UUID[] publicContexts = contextManagerService
							.getPubliclyVisibleContexts();
					// Concatenates without removing duplicates; 3 user contexts and 2 public ones
					// give an array of 5 with the user's contexts first.
					allContexts = new UUID[contexts.length
							+ publicContexts.length];
					System.arraycopy(contexts, 0, allContexts, 0,
							contexts.length);
					System.arraycopy(publicContexts, 0, allContexts,
							contexts.length, publicContexts.length);
				}
			} else
				allContexts = null;

			Long timeout = queryDescription.getTimeOut();
			List<String> queryScopeConfigurations = queryDescription
					.getVVCConfigurations();

			IContributorHandle contributorHandle = getAuthenticatedContributor();
			IContributor contributor = getContributorFor(contributorHandle);
			// A handle that resolves to no contributor item is treated as a refusal, not as a
			// server error.
			if (contributor == null) {
				throw new ForbiddenException(
						Messages
								.getClientString("SparqlQueryService.UserNotAuthorizedToPerformQuery2")); //$NON-NLS-1$
			}
			String userId = contributor.getUserId();
			try {
				queryContext = new QueryContext(result,
						getRepositoryContextRoot(), -1, allContexts, null,
						getJPIs(baselineURLs), userId, timeout,
						queryScopeConfigurations);
				queryContext
						.setUseDynamicSystemProperties(queryDescription
								.useDynamicSystemProperties());

				// Suspension is checked after the context is built but before the provider runs,
				// and it is reported as ServiceUnavailableException.
				if (((IHttpIndexingService) getService(IHttpIndexingService.class))
						.isSuspended()) {
					throw new ServiceUnavailableException(
							Messages
									.getClientString("SparqlQueryService.CannotQueryWhileSuspended")); //$NON-NLS-1$
				}

				// The provider is looked up for the selected agent's index, so live and history
				// queries reach different stores.
				IJenaProvider provider = (IJenaProvider)((IRDFService)getService(IRDFService.class)).getProvider(indexAgent.getIndex());
				provider.query(query, sparqlQuery, queryContext, contextURLs,
						indexingService, indexAgent, queryDescription
								.isAllowedInMigration());
			} catch (ServiceUnavailableException sue) {
				throw sue;
			} catch (Exception e) {
				getLog().error(
						Messages
								.getServerString("SparqlQueryService.Exception.queryExecutionError"), e); //$NON-NLS-1$
				throw new InternalServerErrorException(e.getMessage(), e);
			}
		} catch (TeamRepositoryException e) {
			getLog().error("", e);
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	/**
	 * Adapter through which the provider delivers results; setQueryOperation must be called before
	 * any SELECT results arrive, because acceptSelectResult reads queryOperation without a null
	 * check.
	 */
	private class JenaQueryResult implements IQueryContext.IQueryResult {

		public JenaQueryResult(ISparqlCollector resultCollector) {
			super();
			this.resultCollector = resultCollector;
		}

		/**
		 * CONSTRUCT and DESCRIBE results both pass the model to the collector unchanged.
		 */
		public void acceptConstructResult(Model model) {
			if (resultCollector != null) {
				resultCollector.acceptModel(model);
			}
		}

		public void acceptDescribeResult(Model model) {
			if (resultCollector != null) {
				resultCollector.acceptModel(model);
			}
		}

		/**
		 * Rows are streamed one at a time. The loop stops when the results run out, when the
		 * operation is cancelled, or when the collector's acceptResult returns false. Each row
		 * lists every result variable name even if some are unbound.
		 */
		@SuppressWarnings("unchecked")
		public void acceptSelectResult(ResultSet results) {
			if (resultCollector != null) {
				List<String> varNames = results.getResultVars();
				boolean nextRequested = true;
				while (nextRequested && results.hasNext()) {
					if (queryOperation.isCancelled()) {
						return;
					}
					Binding binding = results.nextBinding();
					SparqlSelectResult sparqlQueryResult = new SparqlSelectResult(
							varNames);
					Iterator<Var> iter = binding.vars();
					while (iter.hasNext()) {
						Var var = iter.next();
						// Internal jfs_transform variables are dropped, so callers see only the
						// bindings of their own variables.
						if (var.getName().startsWith("jfs_transform")) { //$NON-NLS-1$
							// Filter out $jfs_transform* variables
							continue;
						}
						SparqlBinding sparqlBinding = new SparqlBinding(var
								.getName());
						Node value = binding.get(var);
						if (value.isLiteral()) {
							sparqlBinding.setIsLiteral(true);
							String datatypeURI = value.getLiteralDatatypeURI();
							// Datatype and language are set only when non-empty, so plain literals
							// leave them unset and keep just the lexical form.
							if (datatypeURI != null && datatypeURI.length() > 0) {
								sparqlBinding.setLiteralDatatypeURI(datatypeURI);
							}
							String language = value.getLiteralLanguage();
							if (language != null && language.length() > 0) {
								sparqlBinding.setLiteralLanguage(language);
							}
							String lexicalFor = value.getLiteralLexicalForm();
							sparqlBinding.setLiteralLexicalForm(lexicalFor);
						} else if (value.isURI()) {
							sparqlBinding.setIsLiteral(false);
							sparqlBinding.setURI(value.getURI());
						} else if (value.isBlank()) {
							sparqlBinding.setIsLiteral(false);
							sparqlBinding.setURI(value.getBlankNodeId()
									.getLabelString());
						}
						sparqlQueryResult.addBinding(sparqlBinding);
					}
					nextRequested = resultCollector.acceptResult(sparqlQueryResult);
				}
			}
		}

		/**
		 * Does nothing, so a provider calling it leaves rows already passed to the collector in
		 * place.
		 */
		public void reset() {

		}

		public void setQueryOperation(IQueryOperation queryOperation) {
			this.queryOperation = queryOperation;
		}

		private ISparqlCollector resultCollector;

		private IQueryOperation queryOperation;

	}

}
