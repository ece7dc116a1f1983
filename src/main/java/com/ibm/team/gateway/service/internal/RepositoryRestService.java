/*
 * Answers GET and HEAD requests for four named server facts: the repository id, the current server
 * time, the product version and the build id. Both verbs run the same checks and set the same
 * headers through doReadResponse, and only GET writes a body. Checks run in a fixed order, each
 * ending the request with an error response: an empty name gives 400, an unknown name 404, and a
 * representation other than JSON or text 400. The value is then looked up, cache headers are set
 * per resource, and the body is either the bare value as text or a one-key JSON object.
 */
package com.ibm.team.gateway.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRestService;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RepositoryRestService implements providing information about the Jazz server
 * running in this JVM via the REST interface.
 */
public class RepositoryRestService extends AbstractRestService implements IRepositoryRestService {

    private static final String NLS_RESOURCE_NOT_SPECIFIED = "RepositoryRestService.ResourceNotSpecified"; //$NON-NLS-1$
    private static final String NLS_RESOURCE_NOT_FOUND = "RepositoryRestService.ErrorResourceNotFound"; //$NON-NLS-1$
    private static final String NLS_NOT_ACCEPTABLE = "RepositoryRestService.ErrorUnsupportedMediaType"; //$NON-NLS-1$
    private static final String NLS_REPO_ID_FAILED = "RepositoryRestService.ErrorGettingRepositoryId"; //$NON-NLS-1$
    /**
     * These four names are both the only accepted URIs and the JSON keys of the reply, so a JSON
     * GET of time returns an object whose single key is time.
     */
    private static final String REPO_ID = "repositoryId"; //$NON-NLS-1$
    private static final String TIME = "time"; //$NON_NLS-1$
    private static final String VERSION = "productVersion"; //$NON_NLS-1$
    private static final String BUILD_ID = "buildId"; //$NON_NLS-1$

    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        doReadResponse(uri, true, request, response);
    }

    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        doReadResponse(uri, false, request, response);
    }

    /**
     * With serialize false the status and headers are set exactly as for GET, but no body is
     * written.
     */
    private void doReadResponse(String uri, boolean serialize, HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Null arguments raise an exception instead of producing an HTTP error response.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$

        }
        if (request == null) {
            throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
        }
        if (response == null) {
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        }

        // check if resource is specified
        if (uri.length() == 0) {
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST,
                    Messages.getServerString(NLS_RESOURCE_NOT_SPECIFIED));
            return;
        }
        // check for supported resources
        if (!(uri.equals(REPO_ID)) && !(uri.equals(TIME)) && !(uri.equals(VERSION)) && !(uri.equals(BUILD_ID))) {
            // Angle brackets and ampersands in the echoed name become spaces, so "a<b>" is
            // reported as "a b ".
            String formattedURI = uri.replace('<', ' ').replace('>', ' ').replace('&', ' ');
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), HttpServletResponse.SC_NOT_FOUND,
                    NLS.bind(Messages.getServerString(NLS_RESOURCE_NOT_FOUND), formattedURI));
            return;
        }

        MediaType mtype = ServerHttpUtil.getRequestedRepresentation(request);

        // Resolve preferred media type of '*/*' to 'text/plain'.
        if (mtype == MediaType.ANY || mtype == MediaType.TEXT || mtype == MediaType.TEXT_PLAIN) {
            mtype = MediaType.TEXT; // text is the default
        }

        // After the collapse above, only JSON and TEXT pass; a client asking for any other type
        // gets 400 with that type named in the message.
        if (mtype != MediaType.JSON && mtype != MediaType.TEXT) {
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST,
                    NLS.bind(Messages.getServerString(NLS_NOT_ACCEPTABLE), mtype));
            return;
        }

        String key = null;
        String value = null;

        if (uri.equals(REPO_ID)) {
            key = REPO_ID;
            try {
                value = getRepositoryId();
            } catch (TeamRepositoryException e) {
                // The HTTP status is derived from the exception, and its message is bound into the
                // localized error text.
                ServerHttpUtil.serializeError(request, response, getRepositoryURL(), ServerHttpUtil.toHttpStatusCode(e),
                        NLS.bind(Messages.getServerString(NLS_REPO_ID_FAILED), e.getMessage()));
                return;
            }
            // not modified if the client's ETag matches
            if (ServerHttpUtil.eTagsMatch(request, "If-None-Match", value)) { //$NON-NLS-1$
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            ServerHttpUtil.setETagHeader(response, value);
            // RepositoryId never expires
            ServerHttpUtil.cacheNeverExpires(response);
        } else if (uri.equals(TIME)) {
            key = TIME;
            try {
                value = getTime();
            } catch (TeamRepositoryException e) {
                // Unlike the repository id path, this error response is built directly from the
                // exception.
                ServerHttpUtil.serializeError(request, response, getRepositoryURL(), e);
                return;
            }
            // Time differs on every call, so the response is marked not cacheable.
            ServerHttpUtil.noCache(response);
        } else if (uri.equals(VERSION)) {
            key = VERSION;
            // Version and build id get no cache headers and no error handling here.
            value = ProductRegistry.getProductVersion();
        } else if (uri.equals(BUILD_ID)) {
            key = BUILD_ID;
            value = ProductRegistry.getBuildId();
        }

        // The same charset goes into the Content-Type header and into the writer, so the declared
        // and actual encodings agree.
        HttpUtil.CharsetEncoding charset = ServerHttpUtil.getCharset(request);
        ServerHttpUtil.setContentType(mtype, charset, response);
        response.setStatus(HttpServletResponse.SC_OK);

        if (serialize) {

            // Output is buffered; closing the writer at the end flushes it to the response.
            OutputStream oStream = new BufferedOutputStream(response.getOutputStream());
            Writer writer = HttpUtil.createWriter(oStream, charset);

            if (mtype == MediaType.JSON) {
                JSONObject jobj = new JSONObject();
                jobj.put(key, value);
                jobj.serialize(writer);
            } else {
                // The text form is the bare value, with no line ending.
                writer.write(value);
            }
            writer.close();
        }
    }

    /**
     * Gets the repository resource ID of the server running in this JVM.
     */
    private String getRepositoryId() throws TeamRepositoryException {
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The id is the UUID string of the repository root item.
        return repoService.getRepositoryRoot().getItemId().getUuidValue();
    }

    /**
     * Gets the current server time in an RFC3339 form.
     */
    private String getTime() throws TeamRepositoryException {
        java.sql.Timestamp currentTime = ((ITimeService) getService(ITimeService.class)).getCurrentTimestamp();
        return DateUtils.formatTimeRFC3339(currentTime);
    }

    protected String getServiceName() {
        // The service name is the fully qualified name of the IRepositoryRestService interface.
        return IRepositoryRestService.class.getName();
    }

    protected ILocationService locationService() {
        // Any caller asking this service for a location service gets an exception.
        throw new UnsupportedOperationException("This service does not support the location service"); //$NON-NLS-1$
    }

    /**
     * Returns the logger of this service.
     * 
     * @return Log log
     */
    protected Log getLogger() {
        return _logger;
    }

    private static Log _logger = LogFactory.getLog(VirtualRestService.class);
}
