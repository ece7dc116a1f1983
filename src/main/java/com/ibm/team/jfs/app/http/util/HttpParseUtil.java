package com.ibm.team.jfs.app.http.util;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;

/**
 * Reads parts of HTTP messages.
 */
public class HttpParseUtil {

    private HttpParseUtil() {
    }

    /**
     * The Content-Type headers of the message, or its entity's content type.
     */
    public static Header[] getContentType(HttpMessage message) {
        Header[] headers = message.getHeaders("Content-Type"); //$NON-NLS-1$
        // The entity's content type is used only when the message has no Content-Type header, so
        // an explicit header wins.
        if (headers.length == 0 && message instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) message;
            if (request.getEntity() != null && request.getEntity().getContentType() != null) {
                return new Header[] { request.getEntity().getContentType() };
            }
        }
        // The result can be an empty array but is never null.
        return headers;
    }
}
