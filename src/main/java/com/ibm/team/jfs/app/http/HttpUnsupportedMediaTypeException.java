/*
 * Carries status 415 and a message, with no cause, through JfsHttpException's two-argument
 * constructor.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 415.
 */
public class HttpUnsupportedMediaTypeException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpUnsupportedMediaTypeException(String message) {
        super(415, message);
    }
}
