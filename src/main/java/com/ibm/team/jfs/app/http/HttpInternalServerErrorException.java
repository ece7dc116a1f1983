package com.ibm.team.jfs.app.http;

/**
 * An HTTP call answered 500.
 */
public class HttpInternalServerErrorException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpInternalServerErrorException(String message) {
        super(500, message);
    }

    public HttpInternalServerErrorException(String message, Throwable cause) {
        super(500, message);
        initCause(cause);
    }

    private String subStatus;

    /**
     * A detail of the error, such as the message of its cause.
     */
    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }
}
