package com.ibm.team.jfs.app.query.ast;

/**
 * A node of a parsed dashboard query.
 */
public interface Node {
}
