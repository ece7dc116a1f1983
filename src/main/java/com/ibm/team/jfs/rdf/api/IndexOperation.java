package com.ibm.team.jfs.rdf.api;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * A write of one resource's graph in a bulk: insert, replace (both with the resource's model) or
 * delete.
 */
public class IndexOperation {

  public enum Type {
    INSERT, REPLACE, DELETE
  }

  private final Type type;
  private final Model model;
  private final long start;
  private final long resourceUpdateTime;

  /**
   * Private, so a delete always has a null model; insert and replace carry whatever model they are
   * given, and a null one adds nothing.
   */
  private IndexOperation(Type type, Model model, long start, long resourceUpdateTime) {
    this.type = type;
    this.model = model;
    this.start = start;
    this.resourceUpdateTime = resourceUpdateTime;
  }

  public static IndexOperation insert(Model model, long start, long resourceUpdateTime) {
    return new IndexOperation(Type.INSERT, model, start, resourceUpdateTime);
  }

  public static IndexOperation replace(Model model, long start, long resourceUpdateTime) {
    return new IndexOperation(Type.REPLACE, model, start, resourceUpdateTime);
  }

  /**
   * Only the graph's removal; nothing is added back.
   */
  public static IndexOperation delete(long start, long resourceUpdateTime) {
    return new IndexOperation(Type.DELETE, null, start, resourceUpdateTime);
  }

  public Type getType() {
    return type;
  }

  public Model getModel() {
    return model;
  }

  public long getStart() {
    return start;
  }

  /**
   * The modification time of the resource, -1 for none.
   */
  public long getResourceUpdateTime() {
    return resourceUpdateTime;
  }
}
