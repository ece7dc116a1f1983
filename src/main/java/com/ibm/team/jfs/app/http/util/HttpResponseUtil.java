package com.ibm.team.jfs.app.http.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Releases responses.
 */
public class HttpResponseUtil {

    private HttpResponseUtil() {
    }

    /**
     * Reads the rest of the response's entity, so its connection goes back to the pool; a null
     * response is nothing to release.
     */
    public static void finalize(HttpResponse response) {
        if (response != null) {
            try {
                // Consuming a null entity does nothing, so a response without a body needs no
                // check here.
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                // The connection is closed instead of going back to the pool; nothing is lost.
            }
        }
    }
}
