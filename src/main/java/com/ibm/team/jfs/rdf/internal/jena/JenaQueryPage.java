package com.ibm.team.jfs.rdf.internal.jena;

import com.hp.hpl.jena.sparql.engine.binding.Binding;

import java.io.IOException;
import java.util.List;

/**
 * One page of the rows of a select query.
 */
public class JenaQueryPage {

  private final List<String> vars;
  private final List<Binding> rows;
  private final int page;
  private final int pageSize;

  JenaQueryPage(List<String> vars, List<Binding> rows, int page, int pageSize) {
    this.vars = vars;
    this.rows = rows;
    this.page = page;
    this.pageSize = pageSize;
  }

  /**
   * The rows of all pages.
   */
  public int getResultSize() {
    return rows.size();
  }

  /**
   * Whether a page follows.
   */
  public boolean hasNext() {
    // With 25 rows and a page size of 10, pages 0 and 1 have a next page and page 2 does not.
    return (page + 1) * pageSize < rows.size();
  }

  /**
   * Writes the rows of the page as entries.
   */
  public void render(int page, int size, SelectResultFeedWriter writer) throws IOException {
    // Page 2 of size 10 over 25 rows writes rows 20 to 24; i is the row's position across all
    // pages and becomes the entry's id.
    for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) {
      writer.renderEntry(vars, rows.get(i), i);
    }
  }
}
