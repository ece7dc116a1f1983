package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The fields every item has, in the query model of any item type.
 * <p>
 * The query model of an item type Xxx is an interface BaseXxxQueryModel, extending the base model
 * of its supertype, with one method for each queryable property (a field, or the base model of the
 * items a property refers to), and within it an interface XxxQueryModel extending it and
 * {@link com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel}, whose ROOT is the model
 * queries of the type are made from. Its implementation in the impl package extends
 * {@link com.ibm.team.repository.common.internal.queryast.AstItemQueryModel}.
 */
public interface BaseItemQueryModel {

	/**
	 * Every item type's model has these two fields, so any query can filter or select by id.
	 */
	IUUIDField itemId();

	IUUIDField stateId();

	/**
	 * Holds when the model's item is the item of the handle given as the argument.
	 */
	IPredicate _eq(IItemHandleInputArg arg);

	/**
	 * Holds when the model's item is the item of one of the handles given as the arguments.
	 */
	IPredicate _in(IItemHandleInputArg[] args);

	/**
	 * Holds when the property leading to the model has no item.
	 */
	IPredicate _isNull();
}
