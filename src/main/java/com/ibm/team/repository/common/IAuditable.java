package com.ibm.team.repository.common;

/**
 * An item whose earlier states are kept.
 */
public interface IAuditable extends IItem {
}
