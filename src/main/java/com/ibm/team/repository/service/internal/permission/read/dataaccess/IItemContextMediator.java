package com.ibm.team.repository.service.internal.permission.read.dataaccess;

/**
 * A repository data mediator that keeps the read-access contexts of items and their members, in
 * the transaction it serves, through the {@link IItemContextMediatorService}.
 */
public interface IItemContextMediator {
}
