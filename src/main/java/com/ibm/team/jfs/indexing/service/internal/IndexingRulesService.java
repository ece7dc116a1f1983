package com.ibm.team.jfs.indexing.service.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The indexing rules read from the storage, cached by URI: XML index descriptions and RDF rule
 * properties. A change of rules clears them.
 */
public class IndexingRulesService {

  /**
   * Both caches are only ever cleared whole by the methods below; no single entry is evicted.
   */
  private final Map<String, Object> xmlIndexDescriptions = new ConcurrentHashMap<String, Object>();
  private final Map<String, Object> rdfRuleProperties = new ConcurrentHashMap<String, Object>();

  public void clearXmlIndexDescriptionsCache() {
    xmlIndexDescriptions.clear();
  }

  public void clearRdfRulePropertiesCache() {
    rdfRuleProperties.clear();
  }
}
