package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs queries through the repository data mediator, in the transaction the current thread runs
 * or in a read-only transaction of its own (see {@link TransactionService}). Paged results are
 * kept for the configured time after their token was last used.
 */
public class ServerQueryService extends AbstractService implements IServerQueryService, IQueryService {

	/**
	 * Minutes a paged result is kept after its token was last used.
	 */
	public static final String PAGED_RESULT_TIMEOUT = "pagedQueryResultTimeout"; //$NON-NLS-1$

	private PagedQueryResults pagedResults;

	@Override
	protected void activate() {
		super.activate();
		// The setting is in minutes. 60L makes the product long, so a large value cannot overflow
		// int. For example, 30 gives 1,800,000 ms. pagedResults is set only here, so paged calls
		// need activate to have run, and each activation drops all kept tokens.
		pagedResults = new PagedQueryResults(getIntegerConfigProperty(PAGED_RESULT_TIMEOUT) * 60L * 1000);
	}

	public IItemQueryResult queryItems(IItemQuery query, Object... parameters) throws TeamRepositoryException {
		// The query runs to the end, and the whole result is built in memory.
		return new ItemQueryResult(toHandles((AstQuery) query, run((AstQuery) query, parameters)));
	}

	/**
	 * Runs as an ordinary query. No separate uncommitted read is made.
	 */
	public IItemQueryResult uncommittedQueryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		return queryItems(query, parameters);
	}

	public IDataQueryResult queryData(IDataQuery query, Object... parameters) throws TeamRepositoryException {
		return new DataQueryResult(toDataRows(run((AstQuery) query, parameters)));
	}

	public IDataQueryResult uncommittedQueryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException {
		return queryData(query, parameters);
	}

	public IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException {
		// The whole result is read and kept. Paging only cuts pages from the kept list.
		return pagedResults.firstItemPage(toHandles((AstQuery) query, run((AstQuery) query, parameters)), pageSize);
	}

	public IDataQueryPage queryData(IDataQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException {
		return pagedResults.firstDataPage(toDataRows(run((AstQuery) query, parameters)), pageSize);
	}

	public IQueryPage fetchPage(UUID token, int position, int pageSize) throws TeamRepositoryException {
		return pagedResults.fetchPage(token, position, pageSize);
	}

	private List<Object[]> run(final AstQuery query, final Object[] parameters) throws TeamRepositoryException {
		final IComponentMetadataProviderManagerService cmpmService = getService(IComponentMetadataProviderManagerService.class);
		return getService(IInternalPrimitiveTransactionService.class).runInTransaction(true, new IRepositoryRunnable<List<Object[]>>() {
			public List<Object[]> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// items are stored as serialized documents, so the query needs no mapping service
				return ((RdbRepositoryDataMediator) txMediator).queryData(cmpmService, null, query,
						parameters == null ? IServerQueryService.EMPTY_PARAMETERS : parameters, null, null);
			}
		});
	}

	/**
	 * Handles without state id to the items of an item query's rows, each of its item's type.
	 */
	private static List<IItemHandle> toHandles(AstQuery query, List<Object[]> rows) {
		// Relies on the row layout of item queries: column 0 holds the item id as a string and
		// column 2 the item type. The query argument is not read. The handles carry no state id,
		// so they name current states.
		List<IItemHandle> handles = new ArrayList<IItemHandle>(rows.size());
		for (Object[] row : rows) {
			handles.add(((IItemType) row[2]).createItemHandle(UUID.valueOf((String) row[0]), null));
		}
		return handles;
	}

	private static List<IDataRow> toDataRows(List<Object[]> rows) {
		List<IDataRow> dataRows = new ArrayList<IDataRow>(rows.size());
		for (Object[] row : rows) {
			dataRows.add(new DataRow(row));
		}
		return dataRows;
	}
}
