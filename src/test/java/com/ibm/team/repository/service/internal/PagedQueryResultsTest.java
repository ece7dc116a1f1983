/*
 * Checks PagedQueryResults by taking a first page of item handles or data rows and following its
 * token to later pages. A subclass returns a time the test sets, so expiry can be checked without
 * waiting. Each test builds its own results object.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.internal.util.ItemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Paged results: the token of the first page fetches the following pages up to the end, and
 * fails once the result has expired.
 */
public class PagedQueryResultsTest {

	/**
	 * Results whose clock is set by the test.
	 */
	static class ClockedResults extends PagedQueryResults {
		/**
		 * Starts at 0, so the first page of a test is made at time 0.
		 */
		long now;

		ClockedResults(long expiryMillis) {
			super(expiryMillis);
		}

		@Override
		protected long currentTimeMillis() {
			// All of the results' time checks read this field instead of the system clock.
			return now;
		}
	}

	@Test
	public void tokenFetchesThePagesUpToTheEnd() throws Exception {
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		for (int i = 0; i < 5; i++) {
			handles.add(ItemUtil.createItemHandle(RepositoryPackage.eINSTANCE.getRepositoryRoot(), UUID.generate(), null));
		}
		PagedQueryResults results = new PagedQueryResults(60000);

		// Five handles in pages of two give pages of 2, 2 and 1. That is why the loop counts 3
		// pages and the last page has size 1.
		IItemQueryPage page = results.firstItemPage(handles, 2);
		assertEquals(5, page.getResultSize());
		List<IItemHandle> read = new ArrayList<IItemHandle>(page.getItemHandles());
		int pages = 1;
		while (page.hasNext()) {
			// The next start position moves the window forward, to 2 and then 4, while the token
			// from the first page stays the same.
			page = (IItemQueryPage) results.fetchPage(page.getToken(), page.getNextStartPosition(), 2);
			read.addAll(page.getItemHandles());
			pages++;
		}
		assertEquals(3, pages);
		assertEquals(1, page.getSize());
		assertEquals(handles, read);
	}

	@Test
	public void tokenExpiresWhenUnusedForTheExpiryTime() throws Exception {
		ClockedResults results = new ClockedResults(1000);
		List<IDataRow> rows = Collections.<IDataRow> singletonList(new DataRow(new Object[] { "a" }));
		// A first page of size 0 holds no rows, so the one row remains to be fetched and hasNext
		// is true.
		IDataQueryPage first = results.firstDataPage(rows, 0);
		assertTrue(first.hasNext());

		// 1000 is exactly the expiry time after the first page, and the fetch must still succeed
		// at that point.
		results.now = 1000;
		IDataQueryPage again = (IDataQueryPage) results.fetchPage(first.getToken(), 0, 1);
		assertEquals("a", again.getRow(0).getString(0));
		// A page starting at 0 with size 1 covers the only row, so there is no further page.
		assertFalse(again.hasNext());

		// 2001 is more than the 1000 expiry past both the first page and the fetch at 1000, so the
		// token has expired.
		results.now = 2001;
		try {
			results.fetchPage(first.getToken(), 0, 1);
			fail("an expired token fetched a page");
		} catch (QueryExpiredException e) {
			// expected
		}
	}
}
