package com.ibm.team.repository.service.internal;

/**
 * A repository data mediator over a relational database, working on the connection of its
 * transaction.
 */
public interface IRdbRepositoryDataMediator extends IRepositoryDataMediator {
}
