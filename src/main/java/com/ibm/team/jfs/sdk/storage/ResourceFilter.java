package com.ibm.team.jfs.sdk.storage;

/**
 * Which resources a search reports: live ones (by default), archived ones (history areas only),
 * and only those of a context when one is set.
 */
public class ResourceFilter {

  /**
   * The two flags are independent: set archived to true to get live and archived resources
   * together.
   */
  private boolean liveResourceIncluded = true;
  private boolean archivedResourceIncluded;
  /**
   * Null means no context restriction.
   */
  private String contextURL;

  public boolean isLiveResourceIncluded() {
    return liveResourceIncluded;
  }

  public void setLiveResourceIncluded(boolean included) {
    liveResourceIncluded = included;
  }

  public boolean isArchivedResourceIncluded() {
    return archivedResourceIncluded;
  }

  public void setArchivedResourceIncluded(boolean included) {
    archivedResourceIncluded = included;
  }

  public String getContextURL() {
    return contextURL;
  }

  public void setContextURL(String contextURL) {
    this.contextURL = contextURL;
  }
}
