package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.ITransactionService;

/**
 * The transaction service with the transactions of the data layer.
 */
public interface IInternalTransactionService extends ITransactionService, IInternalPrimitiveTransactionService {
}
