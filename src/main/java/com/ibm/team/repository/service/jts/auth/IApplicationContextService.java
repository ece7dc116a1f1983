package com.ibm.team.repository.service.jts.auth;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The application this server runs.
 */
public interface IApplicationContextService {

  /**
   * The id of this application. isRegisteredApplication is true for it as well as for the
   * registered friend applications.
   */
  String getApplicationId() throws TeamRepositoryException;

  /**
   * @return whether the id is that of this application or of a registered (friend) application
   */
  boolean isRegisteredApplication(String applicationId) throws TeamRepositoryException;

  /**
   * @return the title of the application, or null when unknown
   */
  String getApplicationTitle() throws TeamRepositoryException;

  /**
   * @return the full name of the application, or null when unknown
   */
  String getFullApplicationName() throws TeamRepositoryException;

  /**
   * @return the name of the OAuth consumer the request came through, or null
   */
  String getConsumerName() throws TeamRepositoryException;
}
