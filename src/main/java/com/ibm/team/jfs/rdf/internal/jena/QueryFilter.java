/*
 * Decides, one named graph at a time, whether quads from a TDB store may appear in a query result.
 * The constructor takes the restrictions from the query context: context IDs, app ID, baseline
 * JPIs and query-scope configurations. accept(Tuple) is the iterator filter over node-ID quads and
 * caches each graph's verdict. accept(Node) runs the same four checks without the cache.
 * abortQuery sets a flag, and the next call to either accept method then throws
 * QueryCancelledException.
 */
package com.ibm.team.jfs.rdf.internal.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.tdb.TDBException;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.transaction.DatasetGraphTransaction;
import com.ibm.team.jfs.rdf.internal.jena.nls.Messages;
import com.ibm.team.jfs.rdf.internal.jena.provider.IQueryContext;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCQueryFilterExecutor;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.osgi.util.NLS;
import org.openjena.atlas.iterator.Filter;
import org.openjena.atlas.iterator.Iter;
import org.openjena.atlas.lib.Tuple;

/*
 * Filters query results by the graph's Context ID, JazzAppID, baseline and query scope.
 * Each check is skipped when the query does not restrict it.
 */
public class QueryFilter implements Filter<Tuple<NodeId>>, IHybridFilter {
    /**
     * Taken by a cast in the constructor, so the query context's dataset must be transactional
     * TDB; it serves node-ID lookups and the find calls in getPropertyFor.
     */
    private final DatasetGraphTransaction datasetGraphTransaction;
    // caches whether each graph has been accepted
    private final HashMap<NodeId, Boolean> knownGraphs = new HashMap<NodeId, Boolean>();
    /**
     * Literal UUID nodes; when empty, the context check is skipped.
     */
    private final HashSet<Node> contexts = new HashSet<Node>();
    private final Node appId;
    /**
     * Parallel to baselineResources: entry i of both comes from the i-th baseline JPI, and both
     * are null when no baselines were given.
     */
    private final Model[] baselineModels;
    private final Resource[] baselineResources;
    private final Log log;
    /**
     * A null value turns the query-scope check off.
     */
    private final List<String> qsConfigurations;
    private IVVCQueryFilterExecutor qfExecutor;
    /**
     * Checked at the start of each accept call.
     */
    private boolean abortQuery = false;

    private static final Node CONTEXT_PREDICATE = Node.createURI(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID);
    private static final Node APP_ID_PREDICATE = Node.createURI(JFSConstants.JAZZ_APP_ID);
    /**
     * A graph whose app ID equals this public context UUID passes any app ID restriction.
     */
    private static final Node PUBLIC_UUID = Node.createLiteral(IContext.PUBLIC.getUuidValue());
    private static final Property PROP_DC_REFERENCES = ResourceFactory.createProperty(JFSConstants.DC_REFERENCES);

    private String id;

    // constructor for query filter
    public QueryFilter(IQueryContext queryContext, Log log, IInternalVVCConfigurationCacheService vvcConfigurationCacheService) {
        // The random UUID suffix gives each filter instance its own ID, which getFilterId returns.
        this.id = new StringBuilder("DynTripleCache").append(UUID.generate().getUuidValue()).toString(); //$NON-NLS-1$

        datasetGraphTransaction = (DatasetGraphTransaction)queryContext.getDataset().asDatasetGraph();
        this.log = log;
        if (queryContext.getAppID() != null) {
            appId = Node.createLiteral(queryContext.getAppID());
        } else {
            appId = null;
        }
        qsConfigurations = queryContext.getQueryScopeConfigurations();
        try {
            // On failure qfExecutor stays null; checkQueryScopeFor then rejects every graph whenever
            // query scope configurations are set.
            qfExecutor = vvcConfigurationCacheService.getQueryFilterExecutor(qsConfigurations, IInternalVVCConfigurationCacheService.QueryExecutorContext.STRUCTURED);
        } catch (TeamRepositoryException e) {
            this.log.error(e);
        }
        if (queryContext.getContextIDs() != null) {
            for (UUID context : queryContext.getContextIDs()) {
                contexts.add(Node.createLiteral(context.getUuidValue()));
            }
        }
        if (queryContext.getBaselineJPIs() != null) {
            String[] baselineJPIs = queryContext.getBaselineJPIs();
            baselineModels = new Model[baselineJPIs.length];
            baselineResources = new Resource[baselineJPIs.length];
            // Each JPI names both the named model to search and the baseline resource inside it.
            for (int i = 0; i < baselineJPIs.length; i++) {
                baselineModels[i] = queryContext.getDataset().getNamedModel(baselineJPIs[i]);
                baselineResources[i] = baselineModels[i].getResource(baselineJPIs[i]);
            }
        } else {
            baselineModels = null;
            baselineResources = null;
        }
    }
    
    public void abortQuery() {
        this.abortQuery = true;
    }

    public boolean accept(Tuple<NodeId> t) {
        if (abortQuery) {
            throw new QueryCancelledException();
        }
        // Tuples that are not quads pass unfiltered; in a quad, index 0 is the graph's node ID.
        if (t.size() != 4) {
            return true;
        }
        NodeId g = t.get(0);
        // Cached false verdicts are returned too, so repeated graphs skip the node-table lookup
        // and the store queries.
        Boolean bval = knownGraphs.get(g);
        if (bval != null) {
            return bval;
        }
        Node gn = datasetGraphTransaction.getBaseDatasetGraph().getQuadTable().getNodeTupleTable().getNodeTable().getNodeForNodeId(g);
        // The checks short-circuit, so a later check runs only when all earlier ones pass.
        boolean accept = checkContextFor(gn) && checkAppIdFor(gn) && checkBaselineUrlFor(gn) && checkQueryScopeFor(gn);
        knownGraphs.put(g, accept);
        return accept;
    }

    /**
     * No caching here; each call queries the store again.
     */
    public boolean accept(Node graphNode) {
        if (abortQuery) {
            throw new QueryCancelledException();
        }
        boolean accept = checkContextFor(graphNode) && checkAppIdFor(graphNode) && checkBaselineUrlFor(graphNode) && checkQueryScopeFor(graphNode);
        return accept;
    }

    private boolean checkAppIdFor(Node graphName) {
        if (appId == null) {
            return true;
        }
        // Example: with filter app ID A, a graph tagged A or the public UUID is accepted, while
        // one tagged B or with no app ID is rejected.
        Node graphAppId = getAppIdFor(graphName);
        if (graphAppId == null) {
            return false;
        }
        if (!appId.equals(graphAppId) && !PUBLIC_UUID.equals(graphAppId)) {
            return false;
        }
        return true;
    }

    private boolean checkBaselineUrlFor(Node graphName) {
        if (baselineModels == null) {
            return true;
        }
        // The graph is accepted when any baseline model holds the statement baseline resource, dc
        // references, graph URI; the first match ends the loop.
        String graphNameUri = graphName.getURI();
        for (int i = 0; i < baselineModels.length; i++) {
            Model validBaselineModel = baselineModels[i];
            Resource baselineResource = baselineResources[i];
            RDFNode rdfNode = validBaselineModel.createResource(graphNameUri);
            if (validBaselineModel.contains(baselineResource, PROP_DC_REFERENCES, rdfNode)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkQueryScopeFor(Node graphName) {
        if (qsConfigurations == null) {
            return true;
        }
        String graphNameUri = graphName.getURI();           
        // The executor lookup failed in the constructor, so every graph is rejected while scope
        // configurations are set.
        if (this.qfExecutor == null) {
            return false;
        }
        try {
            return this.qfExecutor.checkQueryScopeFor(graphNameUri);
        } catch (TeamRepositoryException e) {
            this.log.error(e);
        }
        return false;
    }

    private boolean checkContextFor(Node graphName) {
        // Empty both when no context IDs were given and when an empty list was given.
        if (contexts.isEmpty()) {
            return true;
        }
        Node context = getContextFor(graphName);
        if (context == null) {
            return false;
        } else {
            return contexts.contains(context);
        }
    }

    private Node getAppIdFor(Node graphName) {
        return getPropertyFor(graphName, APP_ID_PREDICATE, 0);
    }

    private Node getContextFor(Node graphName) {
        return getPropertyFor(graphName, CONTEXT_PREDICATE, 0);
    }

    /**
     * Finds quads in the graph with the given predicate and any subject, and returns the object of
     * the first one found; with several values, which one comes back depends on the store's
     * iteration order.
     */
    private Node getPropertyFor(Node graphName, Node predicateNode, int count) {
        Iterator<Quad> iter = null;
        try {
            iter = this.datasetGraphTransaction.find(graphName, Node.ANY, predicateNode, Node.ANY);
            // No matching quad gives null, which both callers treat as a rejected graph.
            if (!iter.hasNext()) {
                return null;
            }
            return iter.next().getObject();
        } catch (ConcurrentModificationException e) {
            this.log.error(NLS.bind(Messages.getServerString("QueryFilter.TDBException"), graphName.getURI()), e); //$NON-NLS-1$
            return null;
        } catch (TDBException e) {
            this.log.error(NLS.bind(Messages.getServerString("QueryFilter.TDBException"), graphName.getURI()), e); //$NON-NLS-1$
            return null;
        } finally {
            // Runs on every path, including the early return.
            Iter.close(iter);
        }
    }
    
    public String getFilterId() {
        return this.id;
    }

}
