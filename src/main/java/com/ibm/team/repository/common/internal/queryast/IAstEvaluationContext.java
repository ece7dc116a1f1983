package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * What a query's nodes read while one candidate row of the query is evaluated: the parameters of
 * the run, the objects the row is bound to, and the items that handles refer to.
 */
public interface IAstEvaluationContext {

	/**
	 * The parameter of the run at the argument's position.
	 */
	Object getParameter(int index);

	/**
	 * Whether the row is bound to one object of this model node: always so for the query's root
	 * model, and for a node reached through a many-valued property whose values make rows.
	 */
	boolean isBound(AstQueryModel model);

	/**
	 * The object of the row at a bound model node.
	 */
	Object getBoundObject(AstQueryModel model);

	/**
	 * The current state of the item a handle refers to, or null if it has none.
	 */
	IItem resolve(IItemHandle handle) throws TeamRepositoryException;
}
