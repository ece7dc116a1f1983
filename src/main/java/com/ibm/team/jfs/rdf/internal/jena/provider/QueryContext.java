package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.Dataset;
import com.ibm.team.repository.common.UUID;

import java.util.List;

/**
 * The context of a query made from Java.
 */
public class QueryContext implements IQueryContext {

  /**
   * Not final, so a subclass that is its own result can set it after the super call.
   */
  private IQueryResult result;
  protected final String contextRoot;
  private final int resultLimit;
  private final UUID[] contextIds;
  private final String appId;
  private final String[] baselineJPIs;
  protected final String userId;
  private final Long timeout;
  private final List<String> queryScopeConfigurations;
  private Dataset dataset;

  public QueryContext(IQueryResult result, String contextRoot, int resultLimit, UUID[] contextIds, String appId,
      String[] baselineJPIs, String userId, Long timeout, List<String> queryScopeConfigurations) {
    this.result = result;
    this.contextRoot = contextRoot;
    this.resultLimit = resultLimit;
    this.contextIds = contextIds;
    this.appId = appId;
    this.baselineJPIs = baselineJPIs;
    this.userId = userId;
    this.timeout = timeout;
    this.queryScopeConfigurations = queryScopeConfigurations;
  }

  protected void setResult(IQueryResult result) {
    this.result = result;
  }

  public IQueryResult getResult() {
    return result;
  }

  public Dataset getDataset() {
    return dataset;
  }

  /**
   * Set by the provider for the run; HttpQueryContext clears it in cleanup.
   */
  public void setDataset(Dataset dataset) {
    this.dataset = dataset;
  }

  public UUID[] getContextIDs() {
    return contextIds;
  }

  public String getAppID() {
    return appId;
  }

  public String[] getBaselineJPIs() {
    return baselineJPIs;
  }

  public List<String> getQueryScopeConfigurations() {
    return queryScopeConfigurations;
  }

  public Long getTimeout() {
    return timeout;
  }

  /**
   * A negative value means no limit; the provider then leaves the query's own limit.
   */
  public int getResultLimit() {
    return resultLimit;
  }

  /**
   * Whether the query's system properties (such as the current time) are computed when it runs:
   * ARQ computes them at each execution, so they always are.
   */
  public void setUseDynamicSystemProperties(boolean useDynamicSystemProperties) {
  }

  /**
   * The execution's abort ends the query; the context holds nothing that runs.
   */
  public void abort() {
  }
}
