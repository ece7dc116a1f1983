package com.ibm.team.repository.common.oauth;

/**
 * The OAuth provider of the server.
 */
public interface IOAuthProviderService {

  /**
   * The key of the consumer the current request is signed by, or null.
   */
  String getCurrentConsumer();
}
