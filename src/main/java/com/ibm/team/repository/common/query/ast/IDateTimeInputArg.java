package com.ibm.team.repository.common.query.ast;

/**
 * A date and time parameter of a query (a java.util.Date or java.sql.Timestamp): its value is
 * the parameter at the argument's position, in the order the arguments were made by the query.
 */
public interface IDateTimeInputArg {
}
