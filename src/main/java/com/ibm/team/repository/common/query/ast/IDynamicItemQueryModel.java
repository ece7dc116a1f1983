package com.ibm.team.repository.common.query.ast;

/**
 * The query model of an item type, from which item and data queries over the items of that type
 * are made.
 */
public interface IDynamicItemQueryModel extends IDynamicQueryModel {
}
