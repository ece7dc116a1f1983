package com.ibm.team.repository.service.jts.auth;

/**
 * The application this server runs.
 */
public interface IApplicationContextService {

  String getApplicationId();

  /**
   * Whether the key names an application whose items this server keeps: this server's own, or a
   * friend that is a fronting application.
   */
  boolean isRegisteredApplication(String applicationKey);
}
