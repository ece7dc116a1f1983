package com.ibm.team.repository.common.service;

/**
 * The repository's query service as the common code knows it; the server's
 * {@link com.ibm.team.repository.service.IServerQueryService} runs the queries.
 */
public interface IQueryService {
}
