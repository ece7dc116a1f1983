package com.ibm.team.jfs.app.query.ast;

/**
 * A term of a triple pattern: a variable (?x), a prefixed name (dc:title), a URI (&lt;…&gt;) or a
 * quoted literal ("…").
 */
public class Term implements Node {

    private String value;

    public Term(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value is written into SPARQL verbatim, so it must keep term syntax.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
