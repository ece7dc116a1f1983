package com.ibm.team.jfs.rdf.internal.jena;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a select query, kept under a token for the user and consumer that ran it, in pages
 * of a fixed size.
 */
public class JenaQueryResults {

  private final String uuid;
  private final List<String> vars;
  private final List<Binding> rows;
  private final String user;
  private final String consumerKey;
  private final int pageSize;

  public JenaQueryResults(ResultSet results, String user, String consumerKey, int pageSize) {
    // Reads every row now and consumes the ResultSet, so later pages come from memory; the token
    // is a new UUID for each run.
    this(UUID.generate().getUuidValue(), results.getResultVars(), new ArrayList<Binding>(), user, consumerKey, pageSize);
    while (results.hasNext()) {
      rows.add(results.nextBinding());
    }
  }

  /**
   * Rows, vars and token are taken as given; the list is kept as it is, not copied.
   */
  protected JenaQueryResults(String uuid, List<String> vars, List<Binding> rows, String user, String consumerKey, int pageSize) {
    this.uuid = uuid;
    this.vars = vars;
    this.rows = rows;
    this.user = user;
    this.consumerKey = consumerKey;
    this.pageSize = pageSize;
  }

  /**
   * The token of the results.
   */
  public String uuid() {
    return uuid;
  }

  public String getUser() {
    return user;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getResultSize() {
    return rows.size();
  }

  /**
   * @throws TeamRepositoryException for a page the results do not have
   */
  public JenaQueryPage fetchPage(int page) throws TeamRepositoryException {
    // Page 0 is always allowed, so an empty result gives one empty page. With 25 rows and a size
    // of 10, pages 0 to 2 exist and page 3 throws because 30 >= 25.
    if (page < 0 || (page > 0 && page * pageSize >= rows.size())) {
      throw new TeamRepositoryException("No page " + page); //$NON-NLS-1$
    }
    return new JenaQueryPage(vars, rows, page, pageSize);
  }
}
