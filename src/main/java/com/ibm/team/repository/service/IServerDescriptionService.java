package com.ibm.team.repository.service;

/**
 * Describes this server to the rest of the server.
 */
public interface IServerDescriptionService extends IBaseServerDescriptionService {
}
