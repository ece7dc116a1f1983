/*
 * Maps HTTP requests on the storage path onto IStorageService calls. Each handler splits the URI
 * with path and fetches or creates the resource. Writes apply the request through fill after
 * checking it with checkIfMatch, then save and write status and headers. Every storage or argument
 * failure is caught and turned into an HTTP status by error. A resource's revision id, in quotes,
 * is its ETag; If-None-Match on reads and If-Match on writes both compare against it. No state is
 * kept between requests, and the storage service is looked up on each use.
 */
package com.ibm.team.jfs.resource.service.internal;

import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IllegalOperationException;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The storage over HTTP: the path is "&lt;area&gt;" for a storage area, "&lt;area&gt;/&lt;name&gt;"
 * for a resource. PUT of an area saves its description; POST into an area creates a resource
 * named by the Slug header; GET and HEAD answer the content (a revision with ?revision=) with its
 * revision as ETag; PUT and DELETE of a resource check If-Match against the revision. A resource
 * is in the context the X-Jazz-Owning-Context header names, else in the public context.
 */
public class HttpResourceService extends TeamRawService implements IHttpResourceServiceInternal {

  /**
   * GET and HEAD share get, passing JFSConstants.DO_GET or DO_HEAD as its withContent flag.
   */
  @Override
  public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    get(uri, request, response, JFSConstants.DO_GET);
  }

  @Override
  public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    get(uri, request, response, JFSConstants.DO_HEAD);
  }

  private void get(String uri, HttpServletRequest request, HttpServletResponse response, boolean withContent) throws IOException {
    try {
      String[] path = path(uri);
      String revision = request.getParameter(JFSConstants.REVISION);
      IResource resource = revision != null ? getStorageService().fetchRevision(path[0], path[1], revision)
          : getStorageService().fetch(path[0], path[1]);
      String etag = etag(resource);
      // This is an exact string match only: for revision r7 the ETag is "r7" with quotes, so
      // If-None-Match must be exactly that, and a list of tags or a weak tag gets the full answer.
      // A match answers 304 with the ETag and no body.
      if (etag.equals(request.getHeader(JFSConstants.HEADER_IF_NONE_MATCH))) {
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        response.setHeader(JFSConstants.HEADER_ETAG, etag);
        return;
      }
      writeHeaders(resource, response);
      // A negative length means unknown, so no Content-Length header is sent.
      if (resource.getContentLength() >= 0) {
        response.setHeader("Content-Length", String.valueOf(resource.getContentLength())); //$NON-NLS-1$
      }
      if (withContent) {
        InputStream in = resource.getContent();
        OutputStream out = response.getOutputStream();
        // The resource's input stream is closed even if copying fails; the response stream is not
        // closed here.
        try {
          StreamUtil.copyAllBytes(in, out);
        } finally {
          if (in != null) {
            in.close();
          }
        }
      }
    } catch (JfsException e) {
      // Storage failures and malformed arguments become error statuses; other IOExceptions
      // propagate to the caller.
      error(request, response, e);
    } catch (IllegalArgumentException e) {
      error(request, response, e);
    }
  }

  /**
   * Creates a resource in the area, named by the Slug header or else by a new id.
   */
  @Override
  public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String[] path = path(uri);
      // A POST must name just the area, e.g. "notes"; a two-segment path such as "notes/a.xml" is
      // refused with 400.
      if (path[0] != null) {
        throw new IllegalOperationException("Resources are created by a POST to their storage area"); //$NON-NLS-1$
      }
      // The Slug header names the new resource inside the area in path[1]; fill then copies the
      // body and headers into it before the save.
      IResource resource = getStorageService().newResource(path[1], request.getHeader(JFSConstants.HEADER_SLUG));
      fill(resource, request);
      getStorageService().save(resource);
      created(resource, response);
    } catch (JfsException e) {
      error(request, response, e);
    } catch (IllegalArgumentException e) {
      error(request, response, e);
    }
  }

  /**
   * Saves a storage area or resource: a new one is created (201), an existing one updated (200).
   */
  @Override
  public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String[] path = path(uri);
      IResource resource;
      // An existing resource must pass If-Match. A missing or gone one is made afresh without any
      // If-Match check: as an area for a one-segment path, or as a resource otherwise.
      try {
        resource = getStorageService().fetch(path[0], path[1]);
        checkIfMatch(resource, request);
      } catch (ResourceNotFoundException e) {
        resource = path[0] == null ? getStorageService().newStorageArea(path[1]) : getStorageService().newResource(path[0], path[1]);
      } catch (ResourceGoneException e) {
        resource = path[0] == null ? getStorageService().newStorageArea(path[1]) : getStorageService().newResource(path[0], path[1]);
      }
      // Decided before fill and save touch the resource. A null revision id selects 201 with
      // Location; otherwise the default 200 status stands, with ETag and type headers.
      boolean isNew = resource.getRevisionId() == null;
      fill(resource, request);
      getStorageService().save(resource);
      if (isNew) {
        created(resource, response);
      } else {
        writeHeaders(resource, response);
      }
    } catch (JfsException e) {
      error(request, response, e);
    } catch (IllegalArgumentException e) {
      error(request, response, e);
    }
  }

  @Override
  public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String[] path = path(uri);
      IResource resource = getStorageService().fetch(path[0], path[1]);
      // If-Match is checked before the delete, so a mismatch (412) deletes nothing.
      checkIfMatch(resource, request);
      getStorageService().delete(resource);
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (JfsException e) {
      error(request, response, e);
    } catch (IllegalArgumentException e) {
      error(request, response, e);
    }
  }

  /**
   * The area and the name of a path; the area is null for the path of a storage area.
   */
  private static String[] path(String uri) throws ResourceNotFoundException {
    // Traced: "notes" gives {null, "notes"} and "notes/a.xml" gives {"notes", "a.xml"}. "notes/"
    // loses its trailing empty segment and is read as the area "notes". "a/b/c" or "" throws
    // ResourceNotFoundException, answered as 404.
    String[] segments = uri.split("/"); //$NON-NLS-1$
    if (uri.length() == 0 || segments.length > 2) {
      throw new ResourceNotFoundException();
    }
    return segments.length == 1 ? new String[] { null, segments[0] } : segments;
  }

  private static String etag(IResource resource) {
    // Quotes the revision id, so r7 becomes "r7".
    return '"' + resource.getRevisionId() + '"';
  }

  /**
   * Without If-Match (or with "*"), the latest state is written.
   */
  private static void checkIfMatch(IResource resource, HttpServletRequest request) throws ConcurrentModificationException {
    String ifMatch = request.getHeader(JFSConstants.HEADER_IF_MATCH);
    if (ifMatch == null || JFSConstants.ETAG_WILDCARD.equals(ifMatch)) {
      resource.setIgnoringState(true);
    } else if (!ifMatch.equals(etag(resource)) && !ifMatch.equals(resource.getRevisionId())) {
      throw new ConcurrentModificationException();
    }
  }

  private static void fill(IResource resource, HttpServletRequest request) throws IOException {
    String contentType = request.getContentType();
    if (contentType != null) {
      // Media-type parameters are dropped, so "application/xml; charset=UTF-8" is stored as
      // "application/xml"; the charset comes separately from the request's character encoding.
      int semicolon = contentType.indexOf(';');
      resource.setContentType((semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim());
    }
    // XML without a charset is UTF-8, XML's default
    resource.setCharacterEncoding(request.getCharacterEncoding() == null && resource.getContentType() != null
        && resource.getContentType().endsWith("xml") ? JFSConstants.DEFAULT_ENCODING : request.getCharacterEncoding()); //$NON-NLS-1$
    // The stream is handed over unread, so the save that follows must consume it while the request
    // is still open; a length of -1 marks it unknown.
    resource.setContent(request.getInputStream());
    resource.setContentLength(request.getContentLength());
    resource.setContextUri(request.getHeader(JFSConstants.HEADER_OWNING_CONTEXT));
  }

  private void created(IResource resource, HttpServletResponse response) {
    response.setStatus(HttpServletResponse.SC_CREATED);
    // Location is the public repository URL followed directly by the resource's URI, with no
    // separator added.
    response.setHeader(JFSConstants.HEADER_LOCATION, getPublicRepositoryURL() + resource.getUri());
    writeHeaders(resource, response);
  }

  private static void writeHeaders(IResource resource, HttpServletResponse response) {
    response.setHeader(JFSConstants.HEADER_ETAG, etag(resource));
    if (resource.getModified() != null) {
      response.setDateHeader(JFSConstants.HEADER_LAST_MODIFIED, resource.getModified().getTime());
    }
    String contentType = resource.getContentType();
    if (contentType != null) {
      // The charset, when known, is appended without a space, e.g. application/xml;charset=UTF-8.
      response.setContentType(resource.getCharacterEncoding() == null ? contentType
          : contentType + ";charset=" + resource.getCharacterEncoding()); //$NON-NLS-1$
    }
  }

  private static void error(HttpServletRequest request, HttpServletResponse response, Exception e) throws IOException {
    int status;
    // The first matching instanceof wins, and any other JfsException answers 500.
    if (e instanceof ResourceNotFoundException || e instanceof StorageAreaNotFoundException) {
      status = HttpServletResponse.SC_NOT_FOUND;
    } else if (e instanceof ResourceGoneException || e instanceof StorageAreaGoneException) {
      status = HttpServletResponse.SC_GONE;
    } else if (e instanceof ConcurrentModificationException) {
      status = HttpServletResponse.SC_PRECONDITION_FAILED;
    } else if (e instanceof ConcurrentCreationException) {
      status = HttpServletResponse.SC_CONFLICT;
    } else if (e instanceof ForbiddenException) {
      status = HttpServletResponse.SC_FORBIDDEN;
    } else if (e instanceof IllegalOperationException || e instanceof IllegalResourceException
        || e instanceof IllegalArgumentException) {
      status = HttpServletResponse.SC_BAD_REQUEST;
    } else if (e instanceof ServiceUnavailableException) {
      status = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
    } else {
      status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
    // The body carries the exception's message, or its simple class name when there is none.
    ServerHttpUtil.serializeError(request, response, status, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
  }

  private IStorageService getStorageService() {
    return getService(IStorageService.class);
  }
}
