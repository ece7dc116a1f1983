package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

/**
 * A query for values of the items of one item type: runs to one row for each item that passes
 * its filter, holding the selected fields in the order they were selected. A field reached
 * through a many-valued property gives one row for each of its values. The arguments made by the
 * new...Arg methods take the query's parameters in the order they were made.
 */
public interface IDataQuery {

	/**
	 * Makes the queries of query models.
	 */
	interface IFactory {

		/**
		 * A new query over the items of the model's item type, with no selection, no filter and no
		 * order.
		 */
		IDataQuery newInstance(IDynamicItemQueryModel queryModel);
	}

	/**
	 * Whether a query removes from its results the properties the reader may not see.
	 */
	enum RedactionRule {
		/**
		 * REDACT removes from the results the properties the reader may not see; NO_REDACT leaves
		 * them in.
		 */
		REDACT, NO_REDACT
	}

	/**
	 * Every query this factory makes is an AstQuery over the given model.
	 */
	IFactory FACTORY = new IFactory() {
		public IDataQuery newInstance(IDynamicItemQueryModel queryModel) {
			return new AstQuery(queryModel);
		}
	};

	/**
	 * Adds columns to the rows, after those already selected.
	 */
	IDataQuery select(ISelectionElement... elements);

	/**
	 * Sets the condition the items must meet; a later call replaces it.
	 */
	IDataQuery filter(IPredicate predicate);

	/**
	 * Orders by the field, smallest first, after the orderings already given.
	 */
	IDataQuery orderByAsc(IField field);

	/**
	 * Orders by the field, largest first, after the orderings already given.
	 */
	IDataQuery orderByDsc(IField field);

	/**
	 * Orders by the field, smallest first, comparing strings as the server's locale orders them.
	 */
	IDataQuery orderByAscUsingLocale(IField field);

	/**
	 * Gives rows that are equal in every column once.
	 */
	IDataQuery distinct();

	/**
	 * Groups the rows by the field, after the groupings already given: rows equal in all grouping
	 * fields make one row, whose aggregated columns are computed over them. A query with an
	 * aggregated column and no grouping makes one row of all rows.
	 */
	IDataQuery groupBy(IField field);

	/**
	 * A column of the average of the field's values in a group.
	 */
	ISelectionElement avg(IField field);

	/**
	 * Like avg, min, max and sum are columns computed over the field's values in a group.
	 */
	ISelectionElement min(IField field);

	ISelectionElement max(IField field);

	ISelectionElement sum(IField field);

	/**
	 * A column of the number of the field's values that are not null in a group.
	 */
	ISelectionElement count(IField field);

	/**
	 * A column of the number of different values of the field that are not null in a group.
	 */
	ISelectionElement countDistinct(IField field);

	/**
	 * Gives at most this many rows.
	 */
	IDataQuery setResultLimit(int limit);

	/**
	 * Sets whether properties the reader may not see are removed from the results.
	 */
	void setRedactionRule(RedactionRule rule);

	/**
	 * Each new argument takes the next parameter: making a string argument and then a UUID
	 * argument means the query takes the string first and the UUID second.
	 */
	IStringInputArg newStringArg();

	IUUIDInputArg newUUIDArg();

	IItemHandleInputArg newItemHandleArg();

	IDateTimeInputArg newDateTimeArg();

	IBooleanInputArg newBooleanArg();
}
