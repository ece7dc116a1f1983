package com.ibm.team.repository.service;

/**
 * Tells where the server's resources are located.
 */
public interface ILocationService {
}
