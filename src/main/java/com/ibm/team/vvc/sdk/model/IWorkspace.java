package com.ibm.team.vvc.sdk.model;

/**
 * A workspace: a configuration that takes new versions.
 */
public interface IWorkspace {

  /**
   * The id of the configuration this workspace stands for.
   */
  String getConfigurationId();
}
