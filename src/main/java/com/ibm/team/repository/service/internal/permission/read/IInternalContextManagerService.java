package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

/**
 * Knows the read contexts (such as project areas) by their URIs.
 */
public interface IInternalContextManagerService {

  /**
   * The id of the context a URI (relative to the server, such as "/process/project-areas/_x")
   * names, or null if none is registered.
   */
  UUID getContextIDFor(String contextURI) throws TeamRepositoryException;

  /**
   * The URI is relative to the server, as for getContextIDFor.
   */
  void addContextURLMapping(String contextURI, UUID contextId) throws TeamRepositoryException;

  void removeContextURLMapping(String contextURI) throws TeamRepositoryException;

  /**
   * Makes the context readable by everyone, or only by the users added to it.
   */
  void setPublic(UUID contextId, boolean isPublic) throws TeamRepositoryException;

  /**
   * Adds the contributor to the users the context is readable by when it is not public.
   */
  void addUserToContext(IContributorHandle contributor, UUID contextId) throws TeamRepositoryException;
}
