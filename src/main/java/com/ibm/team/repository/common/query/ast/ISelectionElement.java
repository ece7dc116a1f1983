package com.ibm.team.repository.common.query.ast;

/**
 * What a data query can select as a column of its rows.
 */
public interface ISelectionElement {
}
