package com.ibm.team.jfs.indexing.service.internal.schema;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

/**
 * Indexing rules of RDF content: a model that describes jazz:Property rules.
 */
public class RDFIndexingRuleModel {

  private RDFIndexingRuleModel() {
  }

  public static boolean isRDFIndexingRuleModel(Model model) {
    return model.contains(null, RDF.type, model.createResource(JFSConstants.JAZZ_PROPERTY));
  }
}
