/*
 * Turns search text, reference ids and container references into Lucene queries, runs them through
 * the shared index access and returns scored artifact results. One instance serves the whole
 * process and registers as an extension listener, so a query provider can be found for each token
 * type, created on first use and cached. Searches that analyze text set the shared delegating
 * analyzer's language first and clear it in a finally block. The private builders pass a query and
 * an optional filter query to execute, which adds context and owner restrictions, turns hits into
 * result objects, merges repeated references and sorts the list.
 */
package com.ibm.team.fulltext.common.internal.query;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.IQueryProvider;
import com.ibm.team.fulltext.common.ITokenGroup;
import com.ibm.team.fulltext.common.internal.TokenGroup;
import com.ibm.team.fulltext.common.internal.analysis.DelegatingAnalyzer;
import com.ibm.team.fulltext.common.internal.analysis.QuoteAnalyzer;
import com.ibm.team.fulltext.common.internal.index.IIndexAccess;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.internal.result.ResultFactory;
import com.ibm.team.fulltext.common.internal.result.ScoredResultDTO;
import com.ibm.team.fulltext.common.internal.result.URIReferenceDTO;
import com.ibm.team.fulltext.common.internal.util.AnalyzerDebugUtils;
import com.ibm.team.fulltext.common.internal.util.QueryUtils;
import com.ibm.team.fulltext.common.internal.util.QueryUtils.Pair;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BooleanQuery.TooManyClauses;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class QueryManagerImpl implements IQueryManager, ExtensionRegistryReaderListener<Object> {

	/**
	 * Applied globally to BooleanQuery in the constructor; findByContainerReferences reads the
	 * current global limit back to size its batches.
	 */
	private static final int MAX_CLAUSE_COUNT = 10000;

	
 	private static final String QUERY_PROVIDER_EXTENSION_POINT = "queryProvider"; //$NON-NLS-1$

 	private static final String QUERY_PROVIDER_CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$
 	private static final String TOKEN_TYPE = "tokenType"; //$NON-NLS-1$
 	private static final String TOKEN_TYPE_ID = "id"; //$NON-NLS-1$

	/**
	 * Created eagerly when the class loads, so the extension scan in the constructor runs on first
	 * use of the class.
	 */
	private static QueryManagerImpl fgSingleton = new QueryManagerImpl();
	
	/**
	 * Converts Lucene's float scores to the long scores stored in results, e.g. 0.42 becomes
	 * 42000; execute also caps merged scores at 100000.
	 */
	public static final long SCORE_TO_LONG_MULTIPLIER = 100000;
	/**
	 * Minimum score factor that duplicate and related lookups pass to the index search; the plain
	 * text search passes 0 and container lookups pass 1.
	 */
	public static float MIN_SCORE_FACTOR_DUPLICATE = 0.3f;

	private static final float DEFAULT_SCORE_FACTOR = 1.0f;

	
	
	private final IQueryProvider fDefaultQueryProvider = new DefaultQueryProvider();
	/**
	 * Token type id mapped to the extension element that declares it; only the extension callbacks
	 * add or remove entries.
	 */
	private final Map<String, IConfigurationElement> fQueryProviders = new ConcurrentHashMap<String, IConfigurationElement>();
	/**
	 * Provider instances created on first use for each token type; handleExtensionRemoved drops
	 * the entry so a removed extension's instance is not reused.
	 */
	private final Map<String, IQueryProvider> fResolvedQueryProvidersCache = new ConcurrentHashMap<String, IQueryProvider>();
	
	/**
	 * One analyzer shared by every call; its overridden language is per-call state that each text
	 * search sets before analysis and resets to null afterwards.
	 */
	private final DelegatingAnalyzer fDelegatingAnalyzer = new DelegatingAnalyzer();

	
	/**
	 * Gets an instance.
	 * 
	 * @return single instance
	 */
	public static IQueryManager getInstance() {
		return fgSingleton;
	}
	
	private QueryManagerImpl() {
		// This is a static Lucene setting, so the 10000 limit applies to every BooleanQuery in the
		// process, not only to this manager's queries.
		BooleanQuery.setMaxClauseCount(MAX_CLAUSE_COUNT);
		ExtensionRegistryReader<Object> extensionReader = new ExtensionRegistryReader<Object>("com.ibm.team.fulltext.common", QUERY_PROVIDER_EXTENSION_POINT) {}; //$NON-NLS-1$
		// The listener is attached before start so that extensions reported once reading begins
		// reach handleExtensionAdded.
		extensionReader.addListener(this);
		extensionReader.start();
	}

	/**
	 * Every token type id declared under the element maps to that element; a later extension
	 * declaring the same id replaces the earlier mapping.
	 */
	public void handleExtensionAdded(IConfigurationElement element, Object descriptor) throws Exception {
		IConfigurationElement[] tokenTypes = element.getChildren(TOKEN_TYPE);
		for (IConfigurationElement tokenType : tokenTypes) {
			String tokenTypeId = tokenType.getAttribute(TOKEN_TYPE_ID);
			fQueryProviders.put(tokenTypeId, element);
		}
	}

	/**
	 * Removes both the declaration and any cached provider for each declared id, so the next
	 * search for that token type uses the default provider.
	 */
	public void handleExtensionRemoved(IConfigurationElement element, Object descriptor) throws Exception {
		IConfigurationElement[] tokenTypes = element.getChildren(TOKEN_TYPE);
		for (IConfigurationElement tokenType : tokenTypes) {
			String tokenTypeId = tokenType.getAttribute(TOKEN_TYPE_ID);
			fQueryProviders.remove(tokenTypeId);
			fResolvedQueryProvidersCache.remove(tokenTypeId);
		}
	}

	public void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptors) throws Exception {
		// Ignore
	}

	public void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptor) throws Exception {
		// Ignore
	}
	/**
	 * {@inheritDoc}.
	 */
	public List<IScoredResult> find(Collection<UUID> context, UUID[] owners, String text, String language,  String[] searchScope, String constrainType, boolean sortByDate) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		List<IScoredResult> result = Collections.emptyList();


		try {
			// Set before the stemming cache is initialized and the query is built, so every
			// analysis in this call uses the requested language.
			fDelegatingAnalyzer.setOverridenLanguage(language);
			PorterStemmingCache.initialize();
			result = doFind(context, owners, text, searchScope, constrainType, indexAccess, fDelegatingAnalyzer, sortByDate);
		} catch (TooManyClauses e) {
			return result;
		} finally {
			PorterStemmingCache.clear();
			fDelegatingAnalyzer.setOverridenLanguage(null);
		}
		return result;
	}
	

	/**
	 * {@inheritDoc}.
	 */
	public List<IScoredResult> findByContainerReferences(Set<UUID> contexts, UUID[] owners, URIReference[] containerReferences, String[] searchScope, String constrainType) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		int length = containerReferences.length;
		List<IScoredResult> result = new ArrayList<IScoredResult>();
		int maxClauseCount = BooleanQuery.getMaxClauseCount();
		// Splits the references into batches of at most the clause limit, so that no single
		// BooleanQuery goes over it. For example, 25000 references with the limit at 10000 run as
		// 3 queries. With no references, nothing runs and the result is empty.
		for (int index = 0; index < length; index+=maxClauseCount) {
			BooleanQuery query = new BooleanQuery();
			int max = Math.min(index + maxClauseCount, length);
			for (int i = index; i < max; i++) {
				URIReference container = containerReferences[i];
				// Each reference becomes an optional clause on _containerId, so a document matches
				// when it lists any container from this batch.
				query.add(new BooleanClause(new TermQuery(new Term("_containerId", container.getURI().toString())), Occur.SHOULD)); //$NON-NLS-1$
			}
			try {
				// Both score factors are 1. execute sorts each batch on its own and the results
				// are appended, so the order is per batch and hits are not merged across batches.
				result.addAll(execute(contexts, owners, query, null, searchScope, indexAccess, constrainType, DEFAULT_SCORE_FACTOR, DEFAULT_SCORE_FACTOR, false));
			} catch (IOException e) {
				throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, null, "", searchScope, constrainType), new Object[0]), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return result;
	}
	

	/**
	 * Builds a strict phrase query for quoted text, or a query per token type plus a phrase bonus.
	 * It can also require the artifact or container type, then runs with a minimum score factor of
	 * 0 and unscaled scores.
	 */
	private List<IScoredResult> doFind(Collection<UUID> context, UUID[] owners, String text, String[] searchScope, String constrainType, IIndexAccess indexAccess, Analyzer analyzer, boolean sortByDate) throws FulltextException {
		
		try {
			BooleanQuery bQuery = new BooleanQuery();
			text = text.trim();
			
			// Only text that starts and ends with a quote and is longer than one character counts
			// as a phrase; a lone quote character takes the token path. With slop 0 and order
			// enforced, the phrase words must sit next to each other in sequence.
			if (text.startsWith("\"") && text.endsWith("\"") && text.length() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
				QuoteAnalyzer quoteAnalyzer = new QuoteAnalyzer(IndexManagerImpl.getInstance().getOptions(true));
				DisjunctionMaxQuery spanQuery = createSpanQuery(text, quoteAnalyzer, 0);
				bQuery.add(spanQuery, Occur.MUST);
			}
			else {
				// The analyzer splits the text into tokens grouped by type, and each type is then
				// handed to the provider registered for it.
				ITokenGroup tokenGroup = TokenGroup.createTokenGroup(analyzer, "com.ibm.team.fulltext.service.internal.analysis.DelegatingAnalyzer.ContentWildcardAware", new StringReader(text)); //$NON-NLS-1$
				Set<String> tokenTypes = tokenGroup.getTokenTypes();

				for (String tokenType : tokenTypes) {
					// A token type with no registered extension uses the default provider.
					IQueryProvider queryProvider = fDefaultQueryProvider;
					if (fQueryProviders.containsKey(tokenType)) {
						if (fResolvedQueryProvidersCache.containsKey(tokenType)) {
							queryProvider = fResolvedQueryProvidersCache.get(tokenType);
						} else {
							// The provider is created once per token type and then served from the
							// cache; a CoreException raised here becomes a FulltextException in
							// the catch below.
							queryProvider = (IQueryProvider) fQueryProviders.get(tokenType).createExecutableExtension(QUERY_PROVIDER_CLASS_ATTRIBUTE);
							fResolvedQueryProvidersCache.put(tokenType, queryProvider);
						}
						
					}
					Query tokenQuery = queryProvider.createQuery(tokenType, analyzer, tokenGroup);
					// A provider may return null to add nothing for its type.
					if (tokenQuery != null) {
						QueryUtils.conditionalAdd(bQuery, tokenQuery, Occur.MUST);
					}
				}
				// Slop 2 allows the words to sit up to two positions apart. As a SHOULD clause
				// next to at least one MUST clause, it only raises the score of documents that
				// already match.
				DisjunctionMaxQuery spanQuery = createSpanQuery(text, analyzer, 2);
				QueryUtils.conditionalAdd(bQuery, spanQuery, Occur.SHOULD);
			}



			
			// Either the artifact's own type or one of its container types satisfies the
			// constraint, and boost 0 keeps the type match out of the score. execute later
			// replaces a hit with its container when only the container has the type.
			if (constrainType != null) {
				
				BooleanQuery constrainTypeQuery = new BooleanQuery();
				constrainTypeQuery.setBoost(0);

				TermQuery artifactTypeQuery = new TermQuery(new Term("_artifactType", constrainType));  //$NON-NLS-1$
				QueryUtils.conditionalAdd(constrainTypeQuery, artifactTypeQuery, Occur.SHOULD);

				TermQuery containerTypeQuery = new TermQuery(new Term("_containerType", constrainType)); //$NON-NLS-1$
				QueryUtils.conditionalAdd(constrainTypeQuery, containerTypeQuery, Occur.SHOULD);
				
				QueryUtils.conditionalAdd(bQuery, constrainTypeQuery, Occur.MUST);
			}
			
			return execute(context, owners, bQuery, null, searchScope, indexAccess, constrainType, 0, 1, sortByDate);
		
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, null, text, searchScope, constrainType), new Object[0]), e); //$NON-NLS-1$
		} 
		catch (CoreException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, null, text, searchScope, constrainType), new Object[0]), e); //$NON-NLS-1$
		}
	}

	/**
	 * Builds one in-order span-near query per field from the analyzer's tokens and joins them in a
	 * disjunction with tie breaker 0, so a document's score comes from its single best-matching
	 * field.
	 */
	private DisjunctionMaxQuery createSpanQuery(String text, Analyzer analyzer, int slop) throws IOException {

		DisjunctionMaxQuery spanQuery = new DisjunctionMaxQuery(0);
	   	String[] fields = new String[]{"_name", "_content", "_meta", "_tags"};  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$

		for (String field : fields) {
	        List<SpanQuery> spans = new ArrayList<SpanQuery>();
	        // Each field is analyzed on its own because the analyzer receives the field name along
	        // with the text.
	        TokenStream tokenStream =  analyzer.tokenStream(field, new StringReader(text));
	        TermAttribute termAtt = tokenStream.getAttribute(TermAttribute.class);
	        
	        while (tokenStream.incrementToken()) {
	          spans.add(new SpanTermQuery(new Term(field, termAtt.term())));
	        }
	        // A field whose analysis yields no tokens adds no clause; if all four fields are
	        // empty, the disjunction has no clauses.
	        if (!spans.isEmpty()) {
	        	SpanNearQuery spanNearQuery = new SpanNearQuery(spans.toArray(new SpanQuery[spans.size()]), slop, true);
	        	spanQuery.add(spanNearQuery);
	        	// The identity comparison holds because field comes from the literal array above
	        	// and equal string literals are interned; matches in the name field weigh twice as
	        	// much.
	        	if (field == "_name") { //$NON-NLS-1$
	        		spanNearQuery.setBoost(2);
	        	}
	        }
		}		
		
		return spanQuery;
	}
	

	/**
	 * Merges the caller's filter query with any context and owner restrictions into one cached
	 * filter, or returns null when nothing restricts the search. When a caller filter is given,
	 * the restrictions are added to that same query object as MUST clauses.
	 */
	private Filter getQueryFilter(BooleanQuery filter, Collection<UUID> contexts, UUID[] owners) {
		
		
		BooleanQuery contextsQuery = null;
		// Contexts are alternatives, so a document needs any one of them in _context.
		if (contexts != null && !contexts.isEmpty()) {
			contextsQuery = new BooleanQuery();
			contextsQuery.setBoost(0);
			for (UUID context : contexts) {
				TermQuery contextQuery = new TermQuery(new Term("_context", context.getUuidValue())); //$NON-NLS-1$
				QueryUtils.conditionalAdd(contextsQuery, contextQuery, Occur.SHOULD);
			}
		}
		
		// Owners are alternatives too, each matched against _owner with boost 0.
		BooleanQuery ownersQuery = null;
		if (owners != null && owners.length > 0) {
			ownersQuery = new BooleanQuery();
			ownersQuery.setBoost(0);
			for (UUID owner : owners) {
				TermQuery ownerQuery = new TermQuery(new Term("_owner", owner.getUuidValue()));  //$NON-NLS-1$
				QueryUtils.conditionalAdd(ownersQuery, ownerQuery, Occur.SHOULD);
			}
			
			// A second alternative for owners covers documents that have no _owner term but whose
			// _context equals an owner id. Example: owners {A} matches a document with _owner A,
			// or one with _context A and no _owner field.
			BooleanQuery oldOwnersQuery = new BooleanQuery();
			oldOwnersQuery.setBoost(0);
	
			BooleanQuery oldContextsQuery = new BooleanQuery();
			oldContextsQuery.setBoost(0);
			
			for (UUID owner : owners) {
				TermQuery oldContextQuery = new TermQuery(new Term("_context", owner.getUuidValue())); //$NON-NLS-1$
				QueryUtils.conditionalAdd(oldContextsQuery, oldContextQuery, Occur.SHOULD);
			}
			QueryUtils.conditionalAdd(oldOwnersQuery, oldContextsQuery, Occur.MUST);
			
			// With null lower and upper bounds the range matches any _owner term, so excluding it
			// keeps only documents that lack the field.
			TermRangeQuery allOwnersRangeQuery = new TermRangeQuery("_owner", null, null, true, true);  //$NON-NLS-1$
			allOwnersRangeQuery.setBoost(0);

			QueryUtils.conditionalAdd(oldOwnersQuery, allOwnersRangeQuery, Occur.MUST_NOT);
	
			QueryUtils.conditionalAdd(ownersQuery, oldOwnersQuery, Occur.SHOULD);
		}


		// With no context or owner restriction, the caller's filter is used alone, or no filter at
		// all.
		if (contextsQuery == null && ownersQuery == null) {
			if (filter != null) {
				return new CachingWrapperFilter(new QueryWrapperFilter(filter));
			}
			return null;
		}
		
		// A caller filter takes each present restriction as a MUST clause.
		if (filter != null) {
			if (contextsQuery != null) {
				QueryUtils.conditionalAdd(filter, contextsQuery, Occur.MUST);
			}
			if (ownersQuery != null) {
				QueryUtils.conditionalAdd(filter, ownersQuery, Occur.MUST);
			}
			return new CachingWrapperFilter(new QueryWrapperFilter(filter));
		}
		// When exactly one restriction is present it is wrapped alone; when both are present
		// control falls through and both become required.
		if (contextsQuery == null || ownersQuery == null) {
			if (contextsQuery != null && ownersQuery == null) {
				return new CachingWrapperFilter(new QueryWrapperFilter(contextsQuery));
			}
			if (ownersQuery != null && contextsQuery == null) {
				return new CachingWrapperFilter(new QueryWrapperFilter(ownersQuery));
			}
		}
		BooleanQuery contextAndOwnerQuery = new BooleanQuery();
		contextAndOwnerQuery.setBoost(0);
		QueryUtils.conditionalAdd(contextAndOwnerQuery, contextsQuery, Occur.MUST);
		QueryUtils.conditionalAdd(contextAndOwnerQuery, ownersQuery, Occur.MUST);
		
		return new CachingWrapperFilter(new QueryWrapperFilter(contextAndOwnerQuery));
	}


	public List<IScoredResult> findDuplicateByReference(Collection<UUID> context, UUID[] owners, String id, String name, String content, String language, String type, String[] searchScope) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		// With neither name nor content, the duplicate search is built from the referenced
		// artifact only, and the analyzer's language is left untouched.
		if (name == null && content == null) {
			return doFindDuplicate(context, owners, id, type, searchScope, indexAccess);
		}
		try {
			fDelegatingAnalyzer.setOverridenLanguage(language);
			// Name and content are analyzed together with the reference, under the requested
			// language.
			return doFindDuplicate(context, owners, id, name, content, type, searchScope, indexAccess, fDelegatingAnalyzer);
		} finally {
			fDelegatingAnalyzer.setOverridenLanguage(null);
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public List<IScoredResult> findDuplicate(Collection<UUID> context, UUID[] owners, String name, String content, String language, String type, String[] searchScope) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		try {
			fDelegatingAnalyzer.setOverridenLanguage(language);
			return doFindDuplicate(context, owners, name, content, type, searchScope, indexAccess, fDelegatingAnalyzer);
		} finally {
			fDelegatingAnalyzer.setOverridenLanguage(null);
		}
	}

	private List<IScoredResult> doFindDuplicate(Collection<UUID> context, UUID[] owners,
			String id, String type, String[] searchScope, IIndexAccess indexAccess) throws FulltextException {
		try {
			// The type serves both as the query type and as the result constraint, so execute can
			// swap a hit for a container of that type.
			String constrainType = type;
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(id, type, constrainType, searchScope, indexAccess);
			// The builder returns the scoring query and a filter query. The normalization factor
			// depends on term counts gathered during buildQuery, and argument order guarantees the
			// build has already run.
			return execute(context, owners, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, constrainType, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder), false);
		} 
		catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(id, type, null, searchScope, null), new Object[0]), e); //$NON-NLS-1$
		}
	}

	private List<IScoredResult> doFindDuplicate(Collection<UUID> context, UUID[] owners,
			String id, String name, String content, String type, String[] searchScope, IIndexAccess indexAccess, Analyzer analyzer) throws FulltextException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(id, name, content, type, searchScope, indexAccess, analyzer);
			// Unlike the id-only variant, the type is passed to execute as the constraint but not
			// to the builder as a separate constraint.
			return execute(context, owners, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, type, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder), false);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(id, type, name + "\n\n" + content, searchScope, null), new Object[0]), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	
	private List<IScoredResult> doFindDuplicate(Collection<UUID> context, UUID[] owners,
			String name, String content, String type, String[] searchScope, IIndexAccess indexAccess, Analyzer analyzer) throws FulltextException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(name, content, type, searchScope, indexAccess, analyzer);
			return execute(context, owners, queries.getFirst(), queries.getSecond(), searchScope, indexAccess, type, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder), false);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, type, name + "\n\n" + content, searchScope, null), new Object[0]), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Related lookups apply no owners, scope or type constraint; only the contexts restrict the
	 * search.
	 */
	public List<IScoredResult> findRelatedByReference(Collection<UUID> context, String id, String type) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		return doFindRelated(context, id, type, indexAccess);
	}

	public List<IScoredResult> findRelated(Collection<UUID> context, String name, String content, String language) throws FulltextException {
		IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
		IIndexAccess indexAccess = indexManager.getIndexAccess();
		try {
			fDelegatingAnalyzer.setOverridenLanguage(language);
			return doFindRelated(context, name, content, indexAccess, fDelegatingAnalyzer);
		} finally {
			fDelegatingAnalyzer.setOverridenLanguage(null);
		}
	}
	
	private List<IScoredResult> doFindRelated(Collection<UUID> context, String id, String type, IIndexAccess indexAccess) throws FulltextException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(id, type, null, null, indexAccess);
			return execute(context, null, queries.getFirst(), queries.getSecond(), null, indexAccess, null, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder), false);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(id, type, null, null, null), new Object[0]), e); //$NON-NLS-1$
		}
	}
	
	private List<IScoredResult> doFindRelated(Collection<UUID> context, String name, String content, IIndexAccess indexAccess, Analyzer analyzer) throws FulltextException {
		try {
			FindRelatedQueryBuilder queryBuilder = new FindRelatedQueryBuilder();
			Pair<BooleanQuery, BooleanQuery> queries = queryBuilder.buildQuery(name, content, null, null, indexAccess, analyzer);
			return execute(context, null, queries.getFirst(), queries.getSecond(), null, indexAccess, null, MIN_SCORE_FACTOR_DUPLICATE, getScoreNormalizationFactor(queryBuilder), false);
		} catch (IOException e) {
			throw new FulltextException(NLS.bind(Messages.getString("QueryManagerImpl.ERROR_EXECUTING_QUERY"), getLogDetails(null, null, name + "\n\n" + content, null, null), new Object[0]), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Lowers the score ratio as more of the query's terms are unknown to the builder, so results
	 * of mostly unknown input rank lower.
	 */
	private float getScoreNormalizationFactor(FindRelatedQueryBuilder builder) {
		float unknownTermCount = builder.getUnknownTermCount();
		float knownTermCount = builder.getKnownTermCount();
		float allTermCount = unknownTermCount + knownTermCount;
		if (allTermCount == 0) { // avoid division through 0 and therefore ensure that allTermCount>0
			return 1f;
		}
		// Example: 3 unknown and 7 known terms give a ratio of 0.3 and a factor of 0.7; 19 unknown
		// and 1 known give 0.05, so the 0.1 floor applies.
		float unknownTermRatio = unknownTermCount / allTermCount;
		return Math.max(0.1f, 1f-unknownTermRatio); // ensure >= 0.1f for score threshold 10%
	}
	
	/**
	 * Runs the query with the combined filter, converts each hit into a scored result with its
	 * visible containers, merges hits that resolve to an equal reference, then sorts by date or
	 * score.
	 */
	private List<IScoredResult> execute(Collection<UUID> context, UUID[] owners, Query query, BooleanQuery filter, String[] searchScope, IIndexAccess indexAccess, String constrainType, float minScoreFactor, float maxScoreRatio, boolean sortByDate) throws IOException {
		
		List<IScoredResult> results = new ArrayList<IScoredResult>();
		AnalyzerDebugUtils.printQuery(query);
		// minScoreFactor goes to the index search as it is; the filter is built here from the
		// caller's filter query plus contexts and owners.
		List<QueryUtils.Pair<Document, Float>> documents = indexAccess.search(searchScope, query, getQueryFilter(filter, context, owners), minScoreFactor);
		Map<URIReferenceDTO, ScoredResultDTO> mapRefToResult = new HashMap<URIReferenceDTO, ScoredResultDTO>(documents.size());
		// Dates are only recorded when sorting by date, so otherwise a small initial capacity is
		// enough.
		Map<IScoredResult, String> mapResultToDate = new HashMap<IScoredResult, String>(sortByDate ? documents.size() : 10);
		for (int i = 0; i < documents.size(); i++) {
			Document document = documents.get(i).getFirst();
			String id = document.get("_id"); //$NON-NLS-1$
			String type = document.get("_artifactType"); //$NON-NLS-1$
			String name = document.get("_artifactName"); //$NON-NLS-1$
			String details = document.get("_artifactDetails"); //$NON-NLS-1$
			// Artifacts without stored details fall back to their indexed name.
			if (details == null) {
				details = document.get("_name"); //$NON-NLS-1$
			}

			URIReferenceDTO resultReference = ResultFactory.eINSTANCE.createURIReferenceDTO();
			resultReference.setName(name);
			resultReference.setDetails(details);
			resultReference.setTypeVal(type);
			resultReference.setUriVal(id);

			// Example: a hit score of 0.42 becomes 42000.
			long score = Math.round(documents.get(i).getSecond() * SCORE_TO_LONG_MULTIPLIER);

			List<URIReferenceDTO> containerReferences = null;
			// The container fields are stored as parallel arrays, so index j in each array
			// describes the same container.
			String[] containerIds = document.getValues("_containerId"); //$NON-NLS-1$
			if (containerIds != null) {
				containerReferences = new ArrayList<URIReferenceDTO>(containerIds.length);
				String[] containerContexts = document.getValues("_containerContext"); //$NON-NLS-1$
				String[] containerTypes = document.getValues("_containerType"); //$NON-NLS-1$
				String[] containerDetails = document.getValues("_containerDetails"); //$NON-NLS-1$
				String[] containerNames = document.getValues("_containerName"); //$NON-NLS-1$
	
				for (int j = 0; j < containerIds.length; j++) {
					String containerId = containerIds[j];
					
					// The context array may be missing or shorter than the id array; a container
					// without a context is treated as visible.
					String containerContext = (containerContexts != null &&  containerContexts.length > j) ? containerContexts[j] : null;
					String containerType = containerTypes[j];
					String containerDetail = containerDetails[j];
					String containerName = containerNames[j];
			
					// A container is kept when its context is unknown, when the caller gave no
					// contexts, or when its context is one of the caller's.
					if (containerContext == null || context == null || context.isEmpty() || context.contains(UUID.valueOf(containerContext))) {
						URIReferenceDTO containerReference = ResultFactory.eINSTANCE.createURIReferenceDTO();
						containerReference.setName(containerName);
						containerReference.setDetails(containerDetail);
						containerReference.setTypeVal(containerType);
						containerReference.setUriVal(containerId);
						containerReferences.add(containerReference);
					}
				}
			}
			
			// When a type constraint is set and the hit itself has a different type, the first
			// container of that type becomes the result and the container list is dropped.
			if (constrainType != null && !type.equals(constrainType) && containerReferences != null) {
				for (URIReferenceDTO containerReference : containerReferences) {
					if (containerReference.getTypeVal().equals(constrainType)) {
						resultReference = containerReference;
						containerReferences = null;
						break;
					}
				}
			}
			
			// Several documents can resolve to an equal reference, for example two artifacts
			// swapped for the same container, and their scores are then added together.
			ScoredResultDTO existingResult = mapRefToResult.get(resultReference);
			if (existingResult != null) {
				long existingScore = existingResult.getScore();
				// Example: 42000 plus an existing 70000 gives 112000, capped to 100000; the added
				// score is not scaled by maxScoreRatio.
				long newScore = Math.min(100000, score + existingScore);
				existingResult.setScore(newScore);
			} else {
				ScoredResultDTO result = ResultFactory.eINSTANCE.createScoredResultDTO();
				result.setResultValue(resultReference);
				// Only the first hit for a reference is scaled, e.g. 42000 with a ratio of 0.7
				// stores 29400.
				result.setScore((long) (score * maxScoreRatio));
				if (containerReferences != null) {
					result.getContainerValues().addAll(containerReferences);
				}
				results.add(result);
				mapRefToResult.put(result.getResultValue(), result);
				// The date comes from the first hit for the reference; merged hits do not change
				// it.
				if (sortByDate) {
					String indexDate = document.get("_indexDate"); //$NON-NLS-1$
					if (indexDate != null) {
						mapResultToDate.put(result, indexDate);
					}
				}
			}
		}
		
		// With sortByDate, dated results come first, newest first by descending string order;
		// equal or missing dates fall back to score, highest first.
		Collections.sort(results,  new Comparator<IScoredResult>() {
			public int compare(IScoredResult o1, IScoredResult o2) {
				if (sortByDate) {
					String date1 = mapResultToDate.get(o1);
					String date2 = mapResultToDate.get(o2);
					if (date1 != null && date2 != null && !date1.equals(date2)) {
						return date1.compareTo(date2) * -1;
					}
					else if (date1 != null && date2 == null){
						return -1;
					}
					else if (date1 == null && date2 != null){
						return 1;
					}
				}
				if (o1.getScore() == o2.getScore()) {
					return 0;
				}
				if (o1.getScore() > o2.getScore()) {
					return -1;
				}
				return 1;
			}
		});
		
		
		return results;		
	}
	
	/**
	 * Builds a bracketed summary for error messages in which absent values print as null, e.g. "
	 * [Text: bug]  [Constrain Type: null] ..." followed by the scope entries separated by spaces.
	 */
	private String getLogDetails(String id, String type, String text, String[] searchScope, String constrainType) {
		String details = ""; //$NON-NLS-1$
		details += " [Text: " + text + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		details += " [Constrain Type: " + constrainType + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		details += " [ID: " + id + "] ";  //$NON-NLS-1$//$NON-NLS-2$
		details += " [Type: " + type + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		
		// An empty scope array is reported the same way as a null one.
		if (searchScope != null && searchScope.length != 0) {
			String scopeVal = ""; //$NON-NLS-1$
			for (String scope : searchScope) {
				scopeVal += scope + " "; //$NON-NLS-1$
			}
			details += " [Search Scope: " + scopeVal + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			details += " [Search Scope: null] "; //$NON-NLS-1$
		}
		return details;
	}
	

}
