/*
 * Holds the parameters of one text query. The query string and history flag are kept by
 * AbstractQuery, and the caller sets the optional restriction lists after the query is created.
 */
package com.ibm.team.jfs.sdk.search.internal;

import com.ibm.team.jfs.sdk.query.internal.AbstractQuery;
import com.ibm.team.jfs.sdk.search.ITextQuery;

import java.util.List;

/**
 * A query made by the service.
 */
public class TextQuery extends AbstractQuery implements ITextQuery {

  /**
   * Each restriction list stays null until its setter is called.
   */
  private List<String> contentTypes;
  private List<String> storageAreas;
  private List<String> frontSideURLs;
  private List<String> baselines;
  private List<String> configurations;

  /**
   * Package-private, so only code in this package can create a query.
   */
  TextQuery(String queryString, boolean historyQuery, TextQueryService service) {
    super(queryString, historyQuery);
  }

  public List<String> getContentTypes() {
    return contentTypes;
  }

  /**
   * The list is stored, not copied, so later changes to the caller's list show through this query.
   */
  public void setContentTypes(List<String> contentTypes) {
    this.contentTypes = contentTypes;
  }

  public List<String> getStorageAreaRestrictions() {
    return storageAreas;
  }

  public void setStorageAreaRestrictions(List<String> storageAreas) {
    this.storageAreas = storageAreas;
  }

  public List<String> getFrontSideURLRestrictions() {
    return frontSideURLs;
  }

  public void setFrontSideURLRestrictions(List<String> frontSideURLs) {
    this.frontSideURLs = frontSideURLs;
  }

  public List<String> getBaselines() {
    return baselines;
  }

  public void setBaselines(List<String> baselines) {
    this.baselines = baselines;
  }

  public List<String> getVVCConfigurations() {
    return configurations;
  }

  public void setVVCConfigurations(List<String> configurations) {
    this.configurations = configurations;
  }
}
