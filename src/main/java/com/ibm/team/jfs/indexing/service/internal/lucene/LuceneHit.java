package com.ibm.team.jfs.indexing.service.internal.lucene;

/**
 * A hit of a text search: the resource's URI ("storage/&lt;area&gt;/&lt;name&gt;"), the frontside URL
 * of its storage area, its score, why its content could not be indexed, and why the query text
 * did not parse as given.
 */
public class LuceneHit {

  private final String resourceUri;
  /**
   * Taken from the document's IS_PART_OF field.
   */
  private final String frontSideUri;
  private final float score;
  /**
   * Null when the content was indexed without an error.
   */
  private final String configError;
  /**
   * The same for every hit of one search; null when the text parsed as given.
   */
  private final String syntaxError;

  public LuceneHit(String resourceUri, String frontSideUri, float score, String configError, String syntaxError) {
    this.resourceUri = resourceUri;
    this.frontSideUri = frontSideUri;
    this.score = score;
    this.configError = configError;
    this.syntaxError = syntaxError;
  }

  public String getResourceUri() {
    return resourceUri;
  }

  public String getFrontSideUri() {
    return frontSideUri;
  }

  public float getScore() {
    return score;
  }

  public String getConfigError() {
    return configError;
  }

  public String getSyntaxError() {
    return syntaxError;
  }
}
