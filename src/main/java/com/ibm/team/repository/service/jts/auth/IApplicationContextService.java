package com.ibm.team.repository.service.jts.auth;

/**
 * The application this server runs.
 */
public interface IApplicationContextService {

  String getApplicationId();
}
