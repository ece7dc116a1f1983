package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An item or data query over the items of one item type: the root model, the filter, the
 * selected fields, the orderings and the number of arguments made. With no selection it runs as
 * an item query.
 */
public class AstQuery implements IItemQuery, IDataQuery {

	/**
	 * One ordering of the result.
	 */
	public static class OrderBy {
		private final AstField field;
		private final boolean ascending;
		private final boolean usingLocale;

		OrderBy(AstField field, boolean ascending, boolean usingLocale) {
			this.field = field;
			this.ascending = ascending;
			this.usingLocale = usingLocale;
		}

		public AstField getField() {
			return field;
		}

		public boolean isAscending() {
			return ascending;
		}

		/**
		 * Whether strings are ordered as the rules of the server's locale order them.
		 */
		public boolean isUsingLocale() {
			return usingLocale;
		}
	}

	private final AstItemQueryModel queryModel;
	private AstPredicate filter;
	private final List<AstField> selections = new ArrayList<AstField>();
	private final List<String> aggregates = new ArrayList<String>();
	private final List<AstField> groupBy = new ArrayList<AstField>();
	private final List<OrderBy> orderBy = new ArrayList<OrderBy>();
	private int argumentCount;
	private boolean distinct;
	private int resultLimit = Integer.MAX_VALUE;
	private RedactionRule redactionRule;

	public AstQuery(IDynamicItemQueryModel queryModel) {
		if (!(queryModel instanceof AstItemQueryModel) || ((AstItemQueryModel) queryModel).getParent() != null) {
			throw new IllegalArgumentException("Not the root model of an item type: " + queryModel); //$NON-NLS-1$
		}
		this.queryModel = (AstItemQueryModel) queryModel;
	}

	public AstItemQueryModel getQueryModel() {
		return queryModel;
	}

	/**
	 * The filter, or null when every item passes.
	 */
	public AstPredicate getFilter() {
		return filter;
	}

	public List<AstField> getSelections() {
		return Collections.unmodifiableList(selections);
	}

	/**
	 * For each selection, the function that aggregates it, or null when it is not aggregated.
	 */
	public List<String> getAggregates() {
		return Collections.unmodifiableList(aggregates);
	}

	public List<AstField> getGroupBy() {
		return Collections.unmodifiableList(groupBy);
	}

	/**
	 * Whether rows are grouped: by grouping fields, or all in one group for aggregated columns.
	 */
	public boolean isGrouped() {
		return !groupBy.isEmpty() || aggregates.stream().anyMatch(a -> a != null);
	}

	public List<OrderBy> getOrderBy() {
		return Collections.unmodifiableList(orderBy);
	}

	/**
	 * The number of parameters a run of the query takes.
	 */
	public int getArgumentCount() {
		return argumentCount;
	}

	public AstQuery select(ISelectionElement... elements) {
		for (ISelectionElement element : elements) {
			if (element instanceof AstAggregate) {
				selections.add(ownField(((AstAggregate) element).getField()));
				aggregates.add(((AstAggregate) element).getFunction());
			} else {
				selections.add(ownField(element));
				aggregates.add(null);
			}
		}
		return this;
	}

	public AstQuery groupBy(IField field) {
		groupBy.add(ownField(field));
		return this;
	}

	public AstAggregate avg(IField field) {
		return new AstAggregate("AVG", ownField(field)); //$NON-NLS-1$
	}

	public AstAggregate min(IField field) {
		return new AstAggregate("MIN", ownField(field)); //$NON-NLS-1$
	}

	public AstAggregate max(IField field) {
		return new AstAggregate("MAX", ownField(field)); //$NON-NLS-1$
	}

	public AstAggregate sum(IField field) {
		return new AstAggregate("SUM", ownField(field)); //$NON-NLS-1$
	}

	public AstAggregate count(IField field) {
		return new AstAggregate("COUNT", ownField(field)); //$NON-NLS-1$
	}

	public AstAggregate countDistinct(IField field) {
		return new AstAggregate("COUNT_DISTINCT", ownField(field)); //$NON-NLS-1$
	}

	public AstQuery filter(IPredicate predicate) {
		this.filter = (AstPredicate) predicate;
		return this;
	}

	public AstQuery orderByAsc(IField field) {
		orderBy.add(new OrderBy(ownField(field), true, false));
		return this;
	}

	public AstQuery orderByDsc(IField field) {
		orderBy.add(new OrderBy(ownField(field), false, false));
		return this;
	}

	public AstQuery orderByAscUsingLocale(IField field) {
		orderBy.add(new OrderBy(ownField(field), true, true));
		return this;
	}

	public AstQuery distinct() {
		distinct = true;
		return this;
	}

	/**
	 * Whether rows that are equal in every column are given once.
	 */
	public boolean isDistinct() {
		return distinct;
	}

	public AstQuery setResultLimit(int limit) {
		resultLimit = limit;
		return this;
	}

	/**
	 * The largest number of rows the query gives.
	 */
	public int getResultLimit() {
		return resultLimit;
	}

	public void setRedactionRule(RedactionRule rule) {
		redactionRule = rule;
	}

	/**
	 * The rule the query was given, or null.
	 */
	public RedactionRule getRedactionRule() {
		return redactionRule;
	}

	/**
	 * The field, when it belongs to this query's model.
	 */
	private AstField ownField(Object element) {
		if (!(element instanceof AstField) || ((AstField) element).getModel().getRoot() != queryModel) {
			throw new IllegalArgumentException(element + " is not a field of " + queryModel); //$NON-NLS-1$
		}
		return (AstField) element;
	}

	public IStringInputArg newStringArg() {
		return newArg();
	}

	public IUUIDInputArg newUUIDArg() {
		return newArg();
	}

	public IItemHandleInputArg newItemHandleArg() {
		return newArg();
	}

	public IDateTimeInputArg newDateTimeArg() {
		return newArg();
	}

	public IBooleanInputArg newBooleanArg() {
		return newArg();
	}

	private synchronized AstInputArg newArg() {
		return new AstInputArg(argumentCount++);
	}

	/**
	 * The whole query as text, its aggregates, groupings and literals included: equal texts are
	 * equal queries.
	 */
	public String toJavaString() {
		return toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(distinct ? "select distinct " : "select "); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> columns = new ArrayList<String>();
		for (int i = 0; i < selections.size(); i++) {
			columns.add(aggregates.get(i) == null ? selections.get(i).toString() : aggregates.get(i) + "(" + selections.get(i) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append(selections.isEmpty() ? "*" : columns.toString()).append(" from ").append(queryModel); //$NON-NLS-1$ //$NON-NLS-2$
		if (filter != null) {
			sb.append(" where ").append(filter); //$NON-NLS-1$
		}
		if (!groupBy.isEmpty()) {
			sb.append(" group by ").append(groupBy); //$NON-NLS-1$
		}
		for (int i = 0; i < orderBy.size(); i++) {
			OrderBy o = orderBy.get(i);
			sb.append(i == 0 ? " order by " : ", ").append(o.getField()).append(o.isAscending() ? " asc" : " desc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return sb.toString();
	}
}
