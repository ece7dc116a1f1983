package com.ibm.team.jfs.sdk.search.internal;

import com.ibm.team.jfs.sdk.search.ITextQuery;

import java.util.Date;
import java.util.List;

/**
 * A query made by the service.
 */
public class TextQuery implements ITextQuery {

  private final String queryString;
  private final boolean historyQuery;
  private List<String> contentTypes;
  private List<String> storageAreas;
  private List<String> frontSideURLs;
  private List<String> baselines;
  private List<String> owningContexts;
  private List<String> configurations;
  private Date indexTime;
  private long retryFrequency = -1;
  private long retryTimeout;

  TextQuery(String queryString, boolean historyQuery, TextQueryService service) {
    this.queryString = queryString;
    this.historyQuery = historyQuery;
  }

  public String getQueryString() {
    return queryString;
  }

  public boolean isHistoryQuery() {
    return historyQuery;
  }

  public List<String> getContentTypes() {
    return contentTypes;
  }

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

  public List<String> getOwningContexts() {
    return owningContexts;
  }

  public void setOwningContexts(List<String> owningContexts) {
    this.owningContexts = owningContexts;
  }

  public Date getIndexTime() {
    return indexTime;
  }

  public void setIndexTime(Date indexTime) {
    this.indexTime = indexTime;
  }

  public long getRetryFrequency() {
    return retryFrequency;
  }

  public long getRetryTimeout() {
    return retryTimeout;
  }

  public void setRetry(long retryFrequency, long retryTimeout) {
    this.retryFrequency = retryFrequency;
    this.retryTimeout = retryTimeout;
  }

  public List<String> getVVCConfigurations() {
    return configurations;
  }

  public void setVVCConfigurations(List<String> configurations) {
    this.configurations = configurations;
  }

  public boolean isAllowedInMigration() {
    return false;
  }
}
