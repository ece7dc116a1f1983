package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

/**
 * A query for the items of one item type: runs to the handles of the items that pass its filter,
 * in its order. The arguments made by the new...Arg methods take the query's parameters in the
 * order they were made.
 */
public interface IItemQuery {

	/**
	 * Makes the queries of query models.
	 */
	interface IFactory {

		/**
		 * A new query over the items of the model's item type, with no filter and no order.
		 */
		IItemQuery newInstance(IDynamicItemQueryModel queryModel);
	}

	/**
	 * Each call makes a new AstQuery, so no two queries share a filter, an order or arguments.
	 */
	IFactory FACTORY = new IFactory() {
		public IItemQuery newInstance(IDynamicItemQueryModel queryModel) {
			return new AstQuery(queryModel);
		}
	};

	/**
	 * Sets the condition the items must meet; a later call replaces it.
	 */
	IItemQuery filter(IPredicate predicate);

	/**
	 * Orders by the field, smallest first, after the orderings already given.
	 */
	IItemQuery orderByAsc(IField field);

	/**
	 * Orders by the field, largest first, after the orderings already given.
	 */
	IItemQuery orderByDsc(IField field);

	/**
	 * Orders by the field, smallest first, comparing strings as the server's locale orders them.
	 */
	IItemQuery orderByAscUsingLocale(IField field);

	/**
	 * Gives rows that are equal in every column once.
	 */
	IItemQuery distinct();

	/**
	 * Gives at most this many rows.
	 */
	IItemQuery setResultLimit(int limit);

	/**
	 * Each new...Arg call takes the next parameter position. The parameters passed when the query
	 * runs must follow the order of these calls, whatever the argument's type.
	 */
	IStringInputArg newStringArg();

	IUUIDInputArg newUUIDArg();

	IItemHandleInputArg newItemHandleArg();

	IDateTimeInputArg newDateTimeArg();

	IBooleanInputArg newBooleanArg();
}
