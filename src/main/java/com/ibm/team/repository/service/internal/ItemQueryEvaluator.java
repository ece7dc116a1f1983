package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstField;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstValues;
import com.ibm.team.repository.common.internal.queryast.IAstEvaluationContext;
import com.ibm.team.repository.common.util.NLS;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Evaluates a query over the current states of the items of its type. Each item makes one
 * candidate row; for a data query, each value of a many-valued property on the way to a selected
 * field makes a row of its own. The rows that pass the filter are ordered by the query's
 * orderings (stable, so equal rows keep the order of the items given) and give the selected
 * values, or for an item query the item id, state id and item type, as column values: UUIDs as their
 * strings, dates as timestamps, enumeration literals as their int values. A distinct query gives
 * equal rows once; no query gives more rows than its result limit.
 */
public class ItemQueryEvaluator {

	/**
	 * Finds the items that handles in the evaluated items refer to.
	 */
	public interface IItemResolver {

		/**
		 * The current state of the handle's item, or null if it has none.
		 */
		IItem resolve(IItemHandle handle) throws TeamRepositoryException;
	}

	private final IItemResolver resolver;

	public ItemQueryEvaluator(IItemResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * @param parameters the values of the query's arguments, in the order they were made
	 * @param items the current states of the items of the query's type
	 * @return one array of column values for each row found
	 */
	public List<Object[]> evaluate(AstQuery query, Object[] parameters, List<? extends IItem> items) throws TeamRepositoryException {
		if (parameters.length < query.getArgumentCount()) {
			throw new IllegalArgumentException(NLS.bind("The query takes {0} parameters, but {1} were given", //$NON-NLS-1$
					query.getArgumentCount(), parameters.length));
		}
		List<AstField> columns = query.getSelections();
		boolean itemQuery = columns.isEmpty();
		if (itemQuery) {
			columns = new ArrayList<AstField>();
			columns.add((AstField) query.getQueryModel().itemId());
			columns.add((AstField) query.getQueryModel().stateId());
		}
		List<AstQueryModel> joined = query.getSelections().isEmpty() ? Collections.<AstQueryModel> emptyList() : joinedModels(columns);
		Map<String, IItem> resolved = new HashMap<String, IItem>();

		final List<Row> rows = new ArrayList<Row>();
		for (IItem item : items) {
			for (Row row : bind(new Row(query.getQueryModel(), item, parameters, resolved), joined)) {
				if (query.getFilter() == null || Boolean.TRUE.equals(query.getFilter().evaluate(row))) {
					rows.add(row);
				}
			}
		}

		final List<AstQuery.OrderBy> orderBy = query.getOrderBy();
		if (!orderBy.isEmpty()) {
			for (Row row : rows) {
				row.orderKeys = new Object[orderBy.size()];
				for (int i = 0; i < orderBy.size(); i++) {
					row.orderKeys[i] = orderBy.get(i).getField().getValue(row);
				}
			}
			final Collator collator = Collator.getInstance();
			Collections.sort(rows, new Comparator<Row>() {
				public int compare(Row r1, Row r2) {
					for (int i = 0; i < orderBy.size(); i++) {
						Object k1 = r1.orderKeys[i];
						Object k2 = r2.orderKeys[i];
						int c = orderBy.get(i).isUsingLocale() && k1 instanceof String && k2 instanceof String
								? collator.compare(k1, k2) : AstValues.compare(k1, k2);
						if (c != 0) {
							return orderBy.get(i).isAscending() ? c : -c;
						}
					}
					return 0;
				}
			});
		}

		// a grouped query makes one row of the rows equal in the grouping fields, in the order of
		// their first row
		Map<List<Object>, List<Row>> groups = new LinkedHashMap<List<Object>, List<Row>>();
		for (Row row : rows) {
			List<Object> key = new ArrayList<Object>();
			if (query.isGrouped()) {
				for (AstField field : query.getGroupBy()) {
					key.add(AstValues.normalize(field.getValue(row)));
				}
			} else {
				key.add(row);
			}
			List<Row> group = groups.get(key);
			if (group == null) {
				groups.put(key, group = new ArrayList<Row>());
			}
			group.add(row);
		}

		List<Object[]> result = new ArrayList<Object[]>(rows.size());
		Set<List<Object>> given = new HashSet<List<Object>>();
		for (List<Row> group : groups.values()) {
			Row row = group.get(0);
			if (result.size() >= query.getResultLimit()) {
				break;
			}
			Object[] values = new Object[columns.size() + (itemQuery ? 1 : 0)];
			for (int i = 0; i < columns.size(); i++) {
				String aggregate = itemQuery ? null : query.getAggregates().get(i);
				values[i] = aggregate == null ? toColumnValue(columns.get(i).getValue(row)) : aggregate(aggregate, columns.get(i), group);
			}
			if (itemQuery) {
				values[columns.size()] = ((IItem) row.getBoundObject(query.getQueryModel())).getItemType();
			}
			if (!query.isDistinct() || given.add(Arrays.asList(values))) {
				result.add(values);
			}
		}
		return result;
	}

	/**
	 * The model nodes reached through many-valued properties on the way to the columns, parents
	 * before children.
	 */
	private static List<AstQueryModel> joinedModels(List<AstField> columns) {
		Map<String, AstQueryModel> byPath = new TreeMap<String, AstQueryModel>();
		for (AstField column : columns) {
			for (AstQueryModel model = column.getModel(); model != null; model = model.getParent()) {
				if (model.isMany()) {
					byPath.put(model.toString(), model);
				}
			}
		}
		List<AstQueryModel> result = new ArrayList<AstQueryModel>(byPath.values());
		Collections.sort(result, new Comparator<AstQueryModel>() {
			public int compare(AstQueryModel m1, AstQueryModel m2) {
				return depth(m1) - depth(m2);
			}
		});
		return result;
	}

	private static int depth(AstQueryModel model) {
		return model.getParent() == null ? 0 : 1 + depth(model.getParent());
	}

	/**
	 * The rows of one item: one for each combination of values of the joined models; none when a
	 * joined model has no value.
	 */
	private List<Row> bind(Row itemRow, List<AstQueryModel> joined) throws TeamRepositoryException {
		List<Row> rows = Collections.singletonList(itemRow);
		for (AstQueryModel model : joined) {
			List<Row> next = new ArrayList<Row>();
			for (Row row : rows) {
				for (Object value : model.getValues(row)) {
					next.add(row.bind(model, value));
				}
			}
			rows = next;
		}
		return rows;
	}

	/**
	 * The function over the field's values in the group that are not null: COUNT and
	 * COUNT_DISTINCT count them, SUM and AVG add them as decimals (null when there is none), MIN and
	 * MAX give the smallest and largest.
	 */
	private static Object aggregate(String function, AstField field, List<Row> group) throws TeamRepositoryException {
		List<Object> values = new ArrayList<Object>();
		for (Row row : group) {
			Object value = field.getValue(row);
			if (value != null) {
				values.add(value);
			}
		}
		if (function.equals("COUNT")) { //$NON-NLS-1$
			return Integer.valueOf(values.size());
		}
		if (function.equals("COUNT_DISTINCT")) { //$NON-NLS-1$
			Set<Object> distinct = new HashSet<Object>();
			for (Object value : values) {
				distinct.add(AstValues.normalize(value));
			}
			return Integer.valueOf(distinct.size());
		}
		if (values.isEmpty()) {
			return null;
		}
		if (function.equals("SUM") || function.equals("AVG")) { //$NON-NLS-1$ //$NON-NLS-2$
			BigDecimal sum = BigDecimal.ZERO;
			for (Object value : values) {
				sum = sum.add((BigDecimal) AstValues.normalize(value));
			}
			return function.equals("SUM") ? sum : sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64); //$NON-NLS-1$
		}
		Object extreme = values.get(0);
		for (Object value : values) {
			int c = AstValues.compare(value, extreme);
			if (function.equals("MIN") ? c < 0 : c > 0) { //$NON-NLS-1$
				extreme = value;
			}
		}
		return toColumnValue(extreme);
	}

	private static Object toColumnValue(Object value) {
		if (value instanceof UUID) {
			return ((UUID) value).getUuidValue();
		}
		if (value instanceof Date && !(value instanceof Timestamp)) {
			return new Timestamp(((Date) value).getTime());
		}
		if (value instanceof Enumerator) {
			return Integer.valueOf(((Enumerator) value).getValue());
		}
		if (value instanceof IItemHandle) {
			UUID itemId = ((IItemHandle) value).getItemId();
			return itemId == null ? null : itemId.getUuidValue();
		}
		return value;
	}

	/**
	 * A candidate row: the objects it is bound to, and the run's parameters.
	 */
	private class Row implements IAstEvaluationContext {
		private final Map<AstQueryModel, Object> bound;
		private final Object[] parameters;
		private final Map<String, IItem> resolved;
		Object[] orderKeys;

		Row(AstQueryModel root, IItem item, Object[] parameters, Map<String, IItem> resolved) {
			this.bound = new HashMap<AstQueryModel, Object>();
			this.bound.put(root, item);
			this.parameters = parameters;
			this.resolved = resolved;
		}

		private Row(Row row) {
			this.bound = new HashMap<AstQueryModel, Object>(row.bound);
			this.parameters = row.parameters;
			this.resolved = row.resolved;
		}

		Row bind(AstQueryModel model, Object value) {
			Row row = new Row(this);
			row.bound.put(model, value);
			return row;
		}

		public Object getParameter(int index) {
			return parameters[index];
		}

		public boolean isBound(AstQueryModel model) {
			return bound.containsKey(model);
		}

		public Object getBoundObject(AstQueryModel model) {
			return bound.get(model);
		}

		/**
		 * Each item is looked up once in an evaluation.
		 */
		public IItem resolve(IItemHandle handle) throws TeamRepositoryException {
			String key = handle.getItemId().getUuidValue();
			if (resolved.containsKey(key)) {
				return resolved.get(key);
			}
			IItem item = resolver.resolve(handle);
			resolved.put(key, item);
			return item;
		}
	}
}
