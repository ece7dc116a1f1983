package com.ibm.team.repository.common.query.ast;

/**
 * A property of the items of a query model, to filter, order or select by.
 */
public interface IField extends ISelectionElement {

	/**
	 * Holds when the property has no value.
	 */
	IPredicate _isNull();
}
