package com.ibm.team.jfs.sdk.query.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a select query: the query's variables and the values bound in the row.
 */
public class SparqlSelectResult {

  private final List<String> variableNames;
  private final List<SparqlBinding> bindings = new ArrayList<SparqlBinding>();

  public SparqlSelectResult(List<String> variableNames) {
    // Kept as given, not copied.
    this.variableNames = variableNames;
  }

  public List<String> getVariableNames() {
    return variableNames;
  }

  public void addBinding(SparqlBinding binding) {
    bindings.add(binding);
  }

  /**
   * The value of a variable, or null where the row binds none.
   */
  public SparqlBinding getBinding(String name) {
    // Linear search; with duplicate names the first binding added wins. Variables in the names
    // list may have no binding.
    for (SparqlBinding binding : bindings) {
      if (binding.getName().equals(name)) {
        return binding;
      }
    }
    return null;
  }
}
