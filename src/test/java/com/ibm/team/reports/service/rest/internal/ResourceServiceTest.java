/*
 * Tests IResourceService's kept query results directly. Handles saved under a query id and an item
 * type name are paged back by position and count, and an unknown id raises QueryExpiredException.
 * The second test saves six other queries after "q", then saves "q" again under another type with
 * one handle, and expects the first three handles to still be found under "q" and type "A".
 */
package com.ibm.team.reports.service.rest.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ibm.team.reports.service.rest.IResourceService;
import com.ibm.team.reports.service.rest.IResultIterator;
import com.ibm.team.reports.service.rest.internal.util.ItemHandleResultIterator;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The edges of the paging of kept query results.
 */
public class ResourceServiceTest {

	private final ServerFixture server = new ServerFixture();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Drains the iterator into a list, keeping the order in which the service returns the handles.
	 */
	private static List<IItemHandle> read(IResultIterator<IItemHandle> results) {
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		while (results.hasNext()) {
			handles.add(results.next());
		}
		return handles;
	}

	@Test
	public void pagesPastTheEndOfAllAndOfAnExpiredQuery() throws Exception {
		IResourceService service = ServerFixture.service(IResourceService.class);
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		for (int i = 0; i < 3; i++) {
			// The handles are new ids, not saved items, so the service has to keep them exactly as
			// it was given them.
			handles.add(IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null));
		}
		service.saveQueryResults("q", "Contributor", new ItemHandleResultIterator(handles));
		assertEquals(3, service.getQueryResultSize("q"));

		// The arguments are position, then count: position 3 of 3 gives nothing, while position 1
		// with count 0 gives the two remaining handles, starting with the second one saved.
		assertFalse(service.getQueryResults("q", "Contributor", 3, 2).hasNext());
		List<IItemHandle> rest = read(service.getQueryResults("q", "Contributor", 1, 0));
		assertEquals(2, rest.size());
		assertEquals(handles.get(1).getItemId(), rest.get(0).getItemId());

		try {
			service.getQueryResults("unknown", "Contributor", 0, 2);
			fail("an unknown query id has expired");
		} catch (QueryExpiredException e) {
			// expected
		}
	}

	@Test
	public void resultsSavedBeforeTheCacheDroppedTheQueryAreStillFound() throws Exception {
		IResourceService service = ServerFixture.service(IResourceService.class);
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		for (int i = 0; i < 3; i++) {
			handles.add(IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null));
		}
		service.saveQueryResults("q", "A", new ItemHandleResultIterator(handles));
		assertEquals(3, service.getQueryResultSize("q"));
		// six more queries push q out of the cache of five
		for (int i = 1; i <= 6; i++) {
			service.saveQueryResults("q" + i, "X", new ItemHandleResultIterator(handles.subList(0, 1)));
			assertEquals(1, service.getQueryResultSize("q" + i));
		}
		// This save under type "B" with one handle does not replace what was kept for "q": the
		// size stays 3, and a read under "A" still returns all three.
		service.saveQueryResults("q", "B", new ItemHandleResultIterator(handles.subList(0, 1)));

		assertEquals(3, service.getQueryResultSize("q"));
		assertEquals(3, read(service.getQueryResults("q", "A", 0, 0)).size());
	}
}
