package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the whole results of paged queries under tokens, and cuts pages from them. A result is
 * dropped once its token has not been used for the expiry time; a page asked for after that
 * fails with {@link QueryExpiredException}.
 */
public class PagedQueryResults {

	/**
	 * The kept list, whether its elements are item handles or data rows, and the time in
	 * milliseconds its token was last used.
	 */
	private static class Result {
		final List<?> elements;
		final boolean items;
		long lastUsed;

		Result(List<?> elements, boolean items, long lastUsed) {
			this.elements = elements;
			this.items = items;
			this.lastUsed = lastUsed;
		}
	}

	/**
	 * The next start position is the end of this page's elements. hasNext compares it with the
	 * size of the whole result.
	 */
	private abstract static class QueryPage implements IQueryPage {
		private final UUID token;
		private final int resultSize;
		private final int nextStartPosition;

		QueryPage(UUID token, int resultSize, int nextStartPosition) {
			this.token = token;
			this.resultSize = resultSize;
			this.nextStartPosition = nextStartPosition;
		}

		public int getResultSize() {
			return resultSize;
		}

		public UUID getToken() {
			return token;
		}

		public int getNextStartPosition() {
			return nextStartPosition;
		}

		public boolean hasNext() {
			return nextStartPosition < resultSize;
		}
	}

	private static class ItemQueryPage extends QueryPage implements IItemQueryPage {
		private final List<IItemHandle> handles;

		ItemQueryPage(UUID token, int resultSize, int nextStartPosition, List<IItemHandle> handles) {
			super(token, resultSize, nextStartPosition);
			this.handles = handles;
		}

		public int getSize() {
			return handles.size();
		}

		public List<IItemHandle> getItemHandles() {
			return handles;
		}
	}

	private static class DataQueryPage extends QueryPage implements IDataQueryPage {
		private final List<IDataRow> rows;

		DataQueryPage(UUID token, int resultSize, int nextStartPosition, List<IDataRow> rows) {
			super(token, resultSize, nextStartPosition);
			this.rows = rows;
		}

		public int getSize() {
			return rows.size();
		}

		public IDataRow getRow(int index) {
			return rows.get(index);
		}
	}

	private final long expiryMillis;
	/**
	 * Every read and change of this map is made while synchronized on the map itself.
	 */
	private final Map<UUID, Result> results = new HashMap<UUID, Result>();

	/**
	 * @param expiryMillis how long a result is kept after its token was last used
	 */
	public PagedQueryResults(long expiryMillis) {
		this.expiryMillis = expiryMillis;
	}

	/**
	 * Keeps an item query's result under a new token and returns its first page.
	 */
	public IItemQueryPage firstItemPage(List<IItemHandle> handles, int pageSize) {
		// The cast holds because keep, with items true, always builds an ItemQueryPage.
		return (IItemQueryPage) keep(handles, true, pageSize);
	}

	/**
	 * Keeps a data query's result under a new token and returns its first page.
	 */
	public IDataQueryPage firstDataPage(List<IDataRow> rows, int pageSize) {
		return (IDataQueryPage) keep(rows, false, pageSize);
	}

	/**
	 * The page of up to pageSize elements from the position of the result kept under the token.
	 * 
	 * @throws QueryExpiredException if no result is kept under the token
	 */
	public IQueryPage fetchPage(UUID token, int position, int pageSize) throws QueryExpiredException {
		synchronized (results) {
			long now = currentTimeMillis();
			// Expired results are dropped before the lookup, so a token unused for longer than the
			// expiry fails even if no other call has removed it yet.
			removeExpired(now);
			Result result = results.get(token);
			if (result == null) {
				throw new QueryExpiredException(NLS.bind("The query result {0} has expired", token)); //$NON-NLS-1$
			}
			// Each fetch renews the token, so the expiry counts from the last page fetched and not
			// from when the query ran.
			result.lastUsed = now;
			return page(token, result, position, pageSize);
		}
	}

	private IQueryPage keep(List<?> elements, boolean items, int pageSize) {
		// The token is made outside the lock. Only the map needs guarding.
		UUID token = UUID.generate();
		Result result;
		synchronized (results) {
			long now = currentTimeMillis();
			removeExpired(now);
			result = new Result(elements, items, now);
			results.put(token, result);
		}
		// The first page is cut after the lock is released, from the local reference, so a removal
		// in the meantime cannot affect it.
		return page(token, result, 0, pageSize);
	}

	@SuppressWarnings("unchecked")
	private static IQueryPage page(UUID token, Result result, int position, int pageSize) {
		int size = result.elements.size();
		// A negative position starts at 0, and a position past the end gives an empty page whose
		// next position is the size. For example, with size 10, position 8 and page size 5, the
		// page holds elements 8 and 9, next is 10, and hasNext is false.
		int start = Math.min(Math.max(position, 0), size);
		// The sum is taken in long so that a page size near Integer.MAX_VALUE cannot overflow
		// before it is capped at the size. A negative page size gives an empty page.
		int end = (int) Math.min((long) start + Math.max(pageSize, 0), size);
		// The page is copied, so it holds no subList view tied to the kept list.
		List<?> elements = new ArrayList<Object>(result.elements.subList(start, end));
		if (result.items) {
			return new ItemQueryPage(token, size, end, (List<IItemHandle>) elements);
		}
		return new DataQueryPage(token, size, end, (List<IDataRow>) elements);
	}

	private void removeExpired(long now) {
		for (Iterator<Result> it = results.values().iterator(); it.hasNext();) {
			// The test is strictly greater, so a result used exactly expiryMillis ago is still
			// kept.
			if (now - it.next().lastUsed > expiryMillis) {
				it.remove();
			}
		}
	}

	/**
	 * The time the results' use is measured by.
	 */
	protected long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
