package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.sdk.storage.ResourceFilter;

/**
 * A filter of storage areas that reports only those owned by one consumer.
 */
public class ApplicationScopedStorageAreaFilter extends ResourceFilter {

  private final String consumerKey;

  /**
   * The key is fixed at construction; the inherited flags still apply.
   */
  public ApplicationScopedStorageAreaFilter(String consumerKey) {
    this.consumerKey = consumerKey;
  }

  public String getConsumerKey() {
    return consumerKey;
  }
}
