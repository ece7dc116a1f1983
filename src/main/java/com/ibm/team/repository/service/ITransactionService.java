package com.ibm.team.repository.service;

/**
 * The transactions of the repository as the services use them.
 */
public interface ITransactionService extends IPrimitiveTransactionService {
}
