package com.ibm.team.jfs.app.query.ast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed dashboard query: triple patterns of three terms each.
 */
public class Query implements Node {

    private final List<Term[]> patterns = new ArrayList<Term[]>();

    public void addPattern(Term subject, Term predicate, Term object) {
        patterns.add(new Term[] { subject, predicate, object });
    }

    /**
     * The live list; each array holds subject, predicate and object.
     */
    public List<Term[]> getPatterns() {
        return patterns;
    }

    /**
     * The terms of all patterns, in order.
     */
    public Iterator<Node> iterator() {
        // Copies the terms, so patterns added later do not show in an iterator already made.
        List<Node> nodes = new ArrayList<Node>();
        for (Term[] pattern : patterns) {
            for (Term term : pattern) {
                nodes.add(term);
            }
        }
        return nodes.iterator();
    }
}
