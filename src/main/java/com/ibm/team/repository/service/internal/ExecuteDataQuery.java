package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;

/**
 * Runs a query on the transaction's connection: reads the current states of all items of the
 * query's type (for an abstract item class, of its concrete subclasses) through the type's mediator service and evaluates the query over them with
 * {@link ItemQueryEvaluator}. Items are stored as serialized documents, so the query is not
 * translated to SQL and the mapping service is not consulted.
 */
public class ExecuteDataQuery {

	private final IComponentMetadataProviderManagerService cmpmService;
	private final Connection txConnection;

	/**
	 * The mapping service is accepted but not kept.
	 */
	public ExecuteDataQuery(IComponentMetadataProviderManagerService cmpmService, IMappingService mappingService, Connection txConnection) {
		this.cmpmService = cmpmService;
		this.txConnection = txConnection;
	}

	/**
	 * @param readAccessControlled whether only items of the given contexts (or of no context) may
	 *            be found
	 * @param contextIds the contexts the reader may see, or null when not restricted
	 * @return the column values of each row found: for an item query, the item id and state id
	 */
	public List<Object[]> doQueryData(AstQuery query, Object[] parms, boolean readAccessControlled, UUID[] contextIds) throws TeamRepositoryException {
		List<Item> items = new ArrayList<Item>();
		// Null means no filtering: either reading is not access-controlled or no contexts were
		// given.
		Set<UUID> readableContexts = readAccessControlled && contextIds != null ? new HashSet<UUID>(Arrays.asList(contextIds)) : null;
		for (EClass itemClass : concreteClasses(query.getQueryModel().getModelClass())) {
			IMediatorService mediatorService = getMediatorService(itemClass);
			// Every item of the class is read and then filtered in memory, so the cost grows with
			// all stored items, not with the matches.
			List<UUID> itemIds = mediatorService.findAllItemIds(txConnection);
			Item[] currents = mediatorService.fetchMultipleCurrents(txConnection, itemIds.toArray(new UUID[itemIds.size()]), null);
			for (Item item : currents) {
				// Items with no context are always kept.
				if (readableContexts == null || item.getContextId() == null || readableContexts.contains(item.getContextId())) {
					items.add(item);
				}
			}
		}

		// References are resolved to current states through the mediator service of the referenced
		// item's own type.
		ItemQueryEvaluator evaluator = new ItemQueryEvaluator(new ItemQueryEvaluator.IItemResolver() {
			public IItem resolve(IItemHandle handle) throws TeamRepositoryException {
				EClass eClass = (EClass) handle.getItemType().getAdapter(EClass.class);
				return getMediatorService(eClass).fetchCurrent(txConnection, handle.getItemId(), null);
			}
		});
		return evaluator.evaluate(query, parms, items);
	}

	/**
	 * As {@link #doQueryData(AstQuery, Object[], boolean, UUID[])}, with the rows to be read one
	 * after another.
	 */
	public QueryFetchRows doServerQueryData(AstQuery query, Object[] parms, boolean readAccessControlled, UUID[] contextIds) throws TeamRepositoryException {
		return new QueryFetchRows(doQueryData(query, parms, readAccessControlled, contextIds));
	}

	/**
	 * The item classes whose items a query over the class ranges over: a concrete class itself,
	 * for an abstract class the concrete item classes of its package that extend it.
	 */
	private static List<EClass> concreteClasses(EClass itemClass) {
		// Only classes of the same package that have an item type are found. An abstract class
		// with none yields an empty list, and so no rows.
		if (!itemClass.isAbstract()) {
			return Collections.singletonList(itemClass);
		}
		List<EClass> result = new ArrayList<EClass>();
		for (EClassifier classifier : itemClass.getEPackage().getEClassifiers()) {
			if (classifier instanceof EClass && !((EClass) classifier).isAbstract() && itemClass.isSuperTypeOf((EClass) classifier)
					&& ItemUtil.itemTypeFor((EClass) classifier) != null) {
				result.add((EClass) classifier);
			}
		}
		return result;
	}

	private IMediatorService getMediatorService(EClass itemClass) throws InternalRepositoryException {
		IMediatorService service = cmpmService.getMediatorService(itemClass);
		// A class no component stores is an error here, not an empty result.
		if (service == null) {
			throw new InternalRepositoryException(NLS.bind("No mediator service stores the items of {0}", itemClass.getName())); //$NON-NLS-1$
		}
		return service;
	}
}
