package com.ibm.team.repository.common.query.ast;

/**
 * A UUID value given to a query when it runs.
 */
public interface IUUID {
}
