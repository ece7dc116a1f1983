package com.ibm.team.repository.common.internal;

/**
 * Serves facts about the repository over REST: repositoryId, time, productVersion and buildId.
 */
public interface IRepositoryRestService {
}
