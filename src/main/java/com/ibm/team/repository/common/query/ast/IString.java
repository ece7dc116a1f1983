package com.ibm.team.repository.common.query.ast;

/**
 * A string value given to a query when it runs.
 */
public interface IString {
}
