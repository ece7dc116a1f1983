/*
 * Builds a temporary TDB dataset of named graphs, then checks which of them QueryFilter lets a
 * query see. Graph g1 carries the test context and application id "A", g2 a random context with
 * the public application id, and g3 neither; graph "b" references g1 through DC_REFERENCES. Each
 * test builds a filter from contexts, application id and baselines, then either calls accept on a
 * graph node or installs the filter as the TDB tuple filter of a union-graph query over titles.
 * Setup leaves a read transaction open, and close ends it, shuts TDB down and removes the folder.
 */
package com.ibm.team.jfs.rdf.internal.jena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.ibm.team.jfs.rdf.internal.jena.provider.QueryContext;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.logging.impl.NoOpLog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tuple filter of the triple store: the graphs a query sees by context, application id and
 * baseline, and the abort of the query it filters.
 */
public class QueryFilterTest {

	private static final UUID CONTEXT = UUID.generate();
	/**
	 * A proxy that answers each call with null, so the filter receives no configuration scopes
	 * from the cache service.
	 */
	private static final IInternalVVCConfigurationCacheService NO_SCOPES = (IInternalVVCConfigurationCacheService) Proxy.newProxyInstance(
			QueryFilterTest.class.getClassLoader(), new Class<?>[] { IInternalVVCConfigurationCacheService.class }, (proxy, method, args) -> null);

	private File folder;
	private Dataset dataset;

	@Before
	public void fill() throws Exception {
		folder = Files.createTempDirectory("tdb").toFile();
		dataset = TDBFactory.createDataset(folder.getPath());
		// The graphs are written in one write transaction and committed; the read transaction
		// opened after it stays open for the whole test.
		dataset.begin(ReadWrite.WRITE);
		graph("g1", CONTEXT.getUuidValue(), "A");
		graph("g2", UUID.generate().getUuidValue(), IContext.PUBLIC.getUuidValue());
		graph("g3", null, null);
		Model baseline = dataset.getNamedModel("b");
		baseline.add(baseline.createResource("b"), baseline.createProperty(JFSConstants.DC_REFERENCES), baseline.createResource("g1"));
		dataset.commit();
		dataset.end();
		dataset.begin(ReadWrite.READ);
	}

	/**
	 * Each graph gets a title equal to its name, so a query over titles shows which graphs passed;
	 * a null context or appId omits that triple, which is how g3 ends up with neither.
	 */
	private void graph(String name, String context, String appId) {
		Model model = dataset.getNamedModel(name);
		model.add(model.createResource(name), model.createProperty(JFSConstants.DC_TITLE), name);
		if (context != null) {
			model.add(model.createResource(name), model.createProperty(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID), context);
		}
		if (appId != null) {
			model.add(model.createResource(name), model.createProperty(JFSConstants.JAZZ_APP_ID), appId);
		}
	}

	@After
	public void close() throws Exception {
		dataset.end();
		dataset.close();
		// The files are deleted before the folder, since File.delete removes only an empty
		// directory.
		TDB.closedown();
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
	}

	private QueryFilter filter(UUID[] contexts, String appId, String[] baselines) {
		// Only contexts, application id and baselines vary between tests; the other constructor
		// arguments stay the same.
		QueryContext context = new QueryContext(null, "/jts", -1, contexts, appId, baselines, "ADMIN", null, null);
		context.setDataset(dataset);
		return new QueryFilter(context, new NoOpLog(), NO_SCOPES);
	}

	private List<String> titles(QueryFilter filter) {
		QueryExecution execution = QueryExecutionFactory.create("SELECT ?t WHERE {?s <" + JFSConstants.DC_TITLE + "> ?t} ORDER BY ?t", dataset);
		// With the filter as tuple filter and the default graph as the union of the named graphs,
		// the SELECT matches titles in all graphs and drops rows from graphs the filter rejects;
		// ORDER BY makes the list comparable.
		execution.getContext().set(SystemTDB.symTupleFilter, filter);
		execution.getContext().set(TDB.symUnionDefaultGraph, true);
		try {
			ResultSet rows = execution.execSelect();
			return ResultSetFormatter.toList(rows).stream().map(row -> row.getLiteral("t").getString()).toList();
		} finally {
			execution.close();
		}
	}

	@Test
	public void contextsLimitTheGraphsAQueryScans() {
		// With no contexts all three graphs pass, including g3, which has no context; the test
		// context keeps only g1, and an unknown context leaves nothing.
		assertEquals(List.of("g1", "g2", "g3"), titles(filter(null, null, null)));
		assertEquals(List.of("g1"), titles(filter(new UUID[] { CONTEXT }, null, null)));
		assertEquals(List.of(), titles(filter(new UUID[] { UUID.generate() }, null, null)));
	}

	@Test
	public void theApplicationIdOrThePublicOnePasses() {
		// For application id "A", g1 passes by its own id, g2 by the public id, and g3, which has
		// none, is refused; "Z" refuses g1.
		QueryFilter filter = filter(null, "A", null);
		assertTrue(filter.accept(Node.createURI("g1")));
		assertTrue(filter.accept(Node.createURI("g2")));
		assertFalse(filter.accept(Node.createURI("g3")));
		assertFalse(filter(null, "Z", null).accept(Node.createURI("g1")));
	}

	@Test
	public void aBaselineMustReferenceTheGraph() {
		// A baseline admits only the graphs it references: b references g1 but not g2. An empty
		// baseline array differs from null: the query then sees no graph at all.
		QueryFilter filter = filter(null, null, new String[] { "b" });
		assertTrue(filter.accept(Node.createURI("g1")));
		assertFalse(filter.accept(Node.createURI("g2")));
		assertEquals(List.of(), titles(filter(null, null, new String[0])));
	}

	@Test
	public void anAbortedFilterStopsTheQuery() {
		QueryFilter filter = filter(null, null, null);
		// Aborting before the query runs makes it fail with QueryCancelledException as soon as it
		// reads a tuple.
		filter.abortQuery();
		try {
			titles(filter);
			fail();
		} catch (QueryCancelledException e) {
			// the next tuple ends the query
		}
	}
}
