package com.ibm.team.jfs.app.query;

/**
 * A dashboard query that cannot be parsed.
 */
public class InvalidQuerySyntax extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message says what could not be parsed and quotes the text.
     */
    public InvalidQuerySyntax(String message) {
        super(message);
    }
}
