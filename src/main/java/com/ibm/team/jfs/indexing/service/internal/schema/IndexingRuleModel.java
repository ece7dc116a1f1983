/*
 * Tells whether an RDF model is an indexing rule resource: its URI must contain the schema
 * location segment, and the model must type some subject as an index specification.
 */
package com.ibm.team.jfs.indexing.service.internal.schema;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

/**
 * Indexing rules of XML content: a resource under indexing-rules/ that describes a
 * jazz:IndexSpecification.
 */
public class IndexingRuleModel {

  private IndexingRuleModel() {
  }

  public static boolean isIndexingRuleModel(Model model, String uri, IndexingContext context) {
    // A null subject in contains matches any subject.
    return uri.contains(JFSConstants.SCHEMA_LOCATION_SEGMENT)
        && model.contains(null, RDF.type, model.createResource(JFSConstants.JAZZ_INDEX_SPECIFICATION));
  }
}
