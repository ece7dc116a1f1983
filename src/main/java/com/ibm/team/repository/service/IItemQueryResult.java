package com.ibm.team.repository.service;

/**
 * The handles an item query found.
 */
public interface IItemQueryResult {
}
