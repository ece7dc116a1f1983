/*
 * Buffers the wrapped request's whole body when constructed, then answers both the input stream
 * and the parameters from that buffer. A filter can read the form parameters, and code after it
 * can still read the raw body. Parameters come from the query string first, then from the body
 * parsed as form data. A name found in both keeps the query's values ahead of the body's. Each
 * getInputStream call starts a fresh stream at the first byte, and getReader decodes those same
 * bytes.
 */
package com.ibm.team.jfs.app.auth;

import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A form-encoded POST whose body is kept, so that it can be read more than once: as the input
 * stream, and as the request's parameters.
 */
public class PostEncodedRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    public PostEncodedRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = request.getInputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, which drains the original request's stream; all later reads
        // are served from body.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        body = out.toByteArray();
        // A body with no declared character encoding is decoded as ISO-8859-1 for parameter
        // parsing.
        String encoding = request.getCharacterEncoding() == null ? "ISO-8859-1" : request.getCharacterEncoding(); //$NON-NLS-1$
        parameters.putAll(UriUtil.parseQueryParameters(request.getQueryString()));
        for (Map.Entry<String, String[]> entry : UriUtil.parseQueryParameters(new String(body, encoding)).entrySet()) {
            String[] before = parameters.get(entry.getKey());
            if (before == null) {
                parameters.put(entry.getKey(), entry.getValue());
            } else {
                // Concatenates rather than replaces: a query of a=1 with a body of a=2&a=3 gives a
                // = [1, 2, 3].
                String[] all = new String[before.length + entry.getValue().length];
                System.arraycopy(before, 0, all, 0, before.length);
                System.arraycopy(entry.getValue(), 0, all, before.length, entry.getValue().length);
                parameters.put(entry.getKey(), all);
            }
        }
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call wraps a new stream over the same bytes, so the body can be read any number of
        // times from its start.
        final InputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding() == null ? "ISO-8859-1" : getCharacterEncoding(); //$NON-NLS-1$
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // An empty value array is answered with null, the same as a missing name.
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Callers cannot change the parameters through the returned map.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}
