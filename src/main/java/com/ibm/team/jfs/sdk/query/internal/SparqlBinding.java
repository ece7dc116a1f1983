/*
 * Holds one variable's value in a select row, found by name through SparqlSelectResult.getBinding.
 * The literal flag says whether the value is in the URI field or in the lexical form, datatype and
 * language fields.
 */
package com.ibm.team.jfs.sdk.query.internal;

/**
 * The value of a variable in a row: a URI (or blank node label) or a literal.
 */
public class SparqlBinding {

  private final String name;
  /**
   * False until setIsLiteral is called, so a new binding reads as a URI.
   */
  private boolean literal;
  private String uri;
  private String literalLexicalForm;
  private String literalDatatypeURI;
  /**
   * Stays null unless set, as for a literal without a language tag.
   */
  private String literalLanguage;

  public SparqlBinding(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean isLiteral() {
    return literal;
  }

  public void setIsLiteral(boolean literal) {
    this.literal = literal;
  }

  public String getURI() {
    return uri;
  }

  public void setURI(String uri) {
    this.uri = uri;
  }

  public String getLiteralLexicalForm() {
    return literalLexicalForm;
  }

  public void setLiteralLexicalForm(String literalLexicalForm) {
    this.literalLexicalForm = literalLexicalForm;
  }

  public String getLiteralDatatypeURI() {
    return literalDatatypeURI;
  }

  public void setLiteralDatatypeURI(String literalDatatypeURI) {
    this.literalDatatypeURI = literalDatatypeURI;
  }

  public String getLiteralLanguage() {
    return literalLanguage;
  }

  public void setLiteralLanguage(String literalLanguage) {
    this.literalLanguage = literalLanguage;
  }
}
