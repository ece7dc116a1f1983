package com.ibm.team.repository.common.query.ast;

/**
 * A boolean parameter of a query: its value is the parameter at the argument's position, in the
 * order the arguments were made by the query.
 */
public interface IBooleanInputArg {
}
