package com.ibm.team.repository.common;

/**
 * The type of an item.
 */
public interface IItemType extends IType {
}
