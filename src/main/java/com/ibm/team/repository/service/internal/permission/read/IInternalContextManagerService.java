package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.TeamRepositoryException;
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
}
