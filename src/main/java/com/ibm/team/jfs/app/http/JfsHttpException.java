package com.ibm.team.jfs.app.http;

import java.io.IOException;

/**
 * An HTTP call that ended with an error status.
 */
public class JfsHttpException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public JfsHttpException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
