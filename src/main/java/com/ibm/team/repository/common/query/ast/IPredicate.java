package com.ibm.team.repository.common.query.ast;

/**
 * A condition on the items or rows of a query. Predicates combine into new predicates; none is
 * changed by combining it.
 */
public interface IPredicate {

	/**
	 * Holds when this predicate and the other both hold.
	 */
	IPredicate _and(IPredicate other);

	/**
	 * Holds when this predicate or the other holds.
	 */
	IPredicate _or(IPredicate other);

	/**
	 * Holds when this predicate does not hold.
	 */
	IPredicate _not();
}
