/*
 * One search match whose getters return exactly what was stored; only the two error messages can
 * change after construction, and they stay null unless set.
 */
package com.ibm.team.jfs.sdk.search.internal;

import com.ibm.team.jfs.sdk.search.ITextResult;

/**
 * A match of a text query.
 */
public class TextResult implements ITextResult {

  private final Kind kind;
  private final String storageAreaName;
  private final String name;
  private final String frontSideUri;
  private final float score;
  /**
   * Not final and not a constructor argument: null unless setConfigError is called after
   * construction.
   */
  private String configError;
  private String syntaxError;

  /**
   * storageAreaName may be null, which the interface expects for kinds other than RESOURCE.
   */
  public TextResult(Kind kind, String storageAreaName, String name, String frontSideUri, float score) {
    this.kind = kind;
    this.storageAreaName = storageAreaName;
    this.name = name;
    this.frontSideUri = frontSideUri;
    this.score = score;
  }

  public Kind getKind() {
    return kind;
  }

  public String getStorageAreaName() {
    return storageAreaName;
  }

  public String getName() {
    return name;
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

  public void setConfigError(String configError) {
    this.configError = configError;
  }

  public String getSyntaxError() {
    return syntaxError;
  }

  public void setSyntaxError(String syntaxError) {
    this.syntaxError = syntaxError;
  }
}
