package com.ibm.team.repository.service.internal.util;

import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;

/**
 * Helpers for the responses of outbound HTTP calls.
 */
public class HttpClientUtil {

    private HttpClientUtil() {
    }

    /**
     * @return the charset the entity's content type names, else the given default
     */
    public static String getCharset(HttpEntity entity, String defaultCharset) {
        ContentType type = ContentType.get(entity);
        // No content type, or one naming no charset, gives the default.
        if (type == null || type.getCharset() == null) {
            return defaultCharset;
        }
        // The canonical name of the charset, so "utf-8" in the header comes back as "UTF-8".
        return type.getCharset().name();
    }

    /**
     * Releases the response's connection; a failure to read the rest of its body is of no use to
     * the caller.
     */
    public static void cleanupResponse(HttpResponse response) {
        HttpResponseUtil.finalize(response);
    }
}
