package com.ibm.team.jfs.indexing.service.internal.text;

import java.io.Reader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Collects the fields of a resource's document in the text index.
 */
public class FieldCollector {

  /**
   * Field name of the content text; queries on the content have to use this same name.
   */
  public static final String CONTENT = "content"; //$NON-NLS-1$

  private final Document document;

  public FieldCollector(Document document) {
    this.document = document;
  }

  /**
   * The text of the content, searched but not kept.
   */
  public void addContentField(Reader reader) {
    // A field built from a Reader is tokenized and indexed but not stored, so the text cannot be
    // read back from the document.
    document.add(new Field(CONTENT, reader));
  }

  /**
   * A kept field, searched by its words when analyzed, else by its whole value.
   */
  public void addField(String name, String value, boolean analyzed) {
    // NOT_ANALYZED indexes the whole value as one term, so only an exact value matches it.
    document.add(new Field(name, value, Field.Store.YES, analyzed ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED));
  }
}
