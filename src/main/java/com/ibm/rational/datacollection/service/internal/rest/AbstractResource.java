/*
 * Base class for REST resources: each HTTP verb method answers 405 Method Not Allowed until a
 * subclass overrides it. The protected static helpers write XML, plain text, JSON, a proxied HTTP
 * entity or a file into the servlet response, turning IOException into TeamRepositoryException.
 * Most write helpers close the response output stream, so they belong at the end of handling a
 * request, after status and headers are set. getRequestData reads the request body as text in the
 * request's charset, and getRequestProperties splits that text into key/value pairs with
 * URL-decoded values.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.ErrorUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.util.CharArrayBuffer;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractResource {
  /**
   * Static and shared by all subclasses, logging under this base class's name.
   */
  protected static final Log logger = LogFactory.getLog(AbstractResource.class);

  /**
   * Subclasses override only the verbs they support; any verb left as is answers 405.
   */
  public void get(
      String relativeUri,
      HttpServletRequest request,
      HttpServletResponse response,
      AbstractDataCollectionService context)
      throws TeamRepositoryException, GeneralException {
    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  public void post(
      String relativeUri,
      HttpServletRequest request,
      HttpServletResponse response,
      AbstractDataCollectionService context)
      throws TeamRepositoryException, GeneralException {
    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  public void put(
      String relativeUri,
      HttpServletRequest request,
      HttpServletResponse response,
      AbstractDataCollectionService context)
      throws TeamRepositoryException, GeneralException {
    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  public void delete(
      String relativeUri,
      HttpServletRequest request,
      HttpServletResponse response,
      AbstractDataCollectionService context)
      throws TeamRepositoryException, GeneralException {
    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  /**
   * Unlike the other verbs, head declares only TeamRepositoryException, so an override cannot
   * throw GeneralException.
   */
  public void head(
      String relativeUri,
      HttpServletRequest request,
      HttpServletResponse response,
      AbstractDataCollectionService context)
      throws TeamRepositoryException {
    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  protected void writeXmlResponse(HttpServletResponse response, String output)
      throws TeamRepositoryException {
    // The default content type names UTF-8, which matches the encoding the overload below always
    // uses.
    writeXmlResponse(response, output, "application/xml;charset=UTF-8");
  }

  protected void writeXmlResponse(
      HttpServletResponse response, String output, String contentTypeString)
      throws TeamRepositoryException {
    response.setContentType(contentTypeString);
    try {
      ServletOutputStream outputStream = response.getOutputStream();
      // The body is always encoded as UTF-8, whatever contentTypeString says, so a custom type
      // should declare that charset.
      outputStream.write(output.getBytes("UTF-8"));
      outputStream.flush();
      outputStream.close();
    } catch (IOException exception) {
      throw new TeamRepositoryException(exception);
    }
  }

  protected static void writePlainTextResponse(HttpServletResponse response, String output)
      throws TeamRepositoryException {
    // Starts as null so the finally block closes only a stream that was actually obtained.
    ServletOutputStream outputStream = null;
    try {
      try {
        // The content type is set before getOutputStream, while headers can still be changed.
        response.setContentType("text/plain;charset=UTF-8");
        outputStream = response.getOutputStream();
        outputStream.write(output.getBytes("UTF-8"));
      } finally {
        if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (IOException exception) {
      throw new TeamRepositoryException(exception);
    }
  }

  protected static void writeJsonResponse(HttpServletResponse response, JSONObject output)
      throws TeamRepositoryException {
    ServletOutputStream outputStream = null;
    try {
      try {
        response.setContentType("application/json;charset=UTF-8");
        outputStream = response.getOutputStream();
        outputStream.write(output.toString().getBytes("UTF-8"));
      } finally {
        if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (IOException exception) {
      throw new TeamRepositoryException(exception);
    }
  }

  protected static void writeJsonResponse(HttpServletResponse response, JSONArray output)
      throws TeamRepositoryException {
    ServletOutputStream outputStream = null;
    try {
      try {
        JSONObject obj = new JSONObject();
        // The array is wrapped in an object under the key "DCCArray", so [1,2] is sent as
        // {"DCCArray":[1,2]}.
        obj.put("DCCArray", output);
        response.setContentType("application/json;charset=UTF-8");
        outputStream = response.getOutputStream();
        outputStream.write(obj.toString().getBytes("UTF-8"));
      } finally {
        if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (IOException exception) {
      throw new TeamRepositoryException(exception);
    }
  }

  protected static void writePlainTextResponse(
      HttpServletResponse response, String output, Exception exception)
      throws TeamRepositoryException {
    try {
      // Sets no content type itself; writing the message and exception is done by
      // ErrorUtil.writeError on the raw output stream.
      ErrorUtil.writeError(response.getOutputStream(), output, exception);
    } catch (IOException ioException) {
      throw new TeamRepositoryException(ioException);
    }
  }

  protected static void writeEntityResponse(HttpServletResponse response, HttpEntity entity)
      throws TeamRepositoryException {
    ServletOutputStream outputStream = null;
    try {
      try {
        // Copies the upstream entity's content type so the body keeps its original media type.
        response.setContentType(entity.getContentType().getValue());
        outputStream = response.getOutputStream();
        entity.writeTo(outputStream);
        // Commits the status, headers and body before the stream is closed.
        response.flushBuffer();
      } finally {
        if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (IOException exception) {
      throw new TeamRepositoryException(exception);
    }
  }

  protected static void writeFileResponse(
      String filePath, String attachmentName, HttpServletResponse response)
      throws TeamRepositoryException, GeneralException {
   
    InputStream is = null;
    // Stays -1 unless a regular file is found at filePath.
    int contentLength = -1;

    try {
      if (filePath != null) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
          is = new FileInputStream(filePath);
          contentLength = (int) file.length();
        }
      }
      // A null path, a missing path or a directory all answer 404 with no body.
      if (is == null) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      response.setStatus(HttpServletResponse.SC_OK);
      // NLS.bind puts attachmentName in place of {0}, so "report.csv" gives: application;
      // filename="report.csv".
      response.setHeader("Content-disposition", NLS.bind("application; filename=\"{0}\"",attachmentName));
      response.setHeader("Content-Type:", "application/force-download");
      response.setContentLength(contentLength);
      ServletOutputStream ostream = response.getOutputStream();
      BufferedInputStream istream = new BufferedInputStream(is);
      try {
        // Copies the file in 8192-byte chunks, so large files are never held in memory whole.
        byte[] bytes = new byte[8192];
        int numBytesRead;
        while ((numBytesRead = istream.read(bytes)) != -1) {
          ostream.write(bytes, 0, numBytesRead);
        }
      } finally {
        ostream.flush();
        ostream.close();
        istream.close();
      }
    } catch (Exception e) {
      // GeneralException passes through unchanged; every other exception is wrapped in
      // TeamRepositoryException.
      if (e instanceof GeneralException) {
        throw (GeneralException) e;
      }
      throw new TeamRepositoryException(e);
    }
  }

  protected static String appendSegments(String baseURI, String... segments) {
    if (baseURI.endsWith("/")) {
      baseURI = baseURI.substring(0, baseURI.length() - 1);
    }
    for (int i = 0; i < segments.length; ++i) {
      baseURI = baseURI + "/" + segments[i];
    }
    return baseURI;
  }

  public String getRequestData(HttpServletRequest request, String defaultCharset)
      throws IOException, ServiceException {
    ServletInputStream inputStream = request.getInputStream();
    if (inputStream == null) {
      return null;
    }
    try {
      if (request.getContentLength() > Integer.MAX_VALUE) {
        throw new ServiceException("AbstractResurce_ERROR_TO_LARGE_TO_Buffer");
      }
      // The content length only sizes the buffer's starting capacity: unknown (-1) or anything
      // over 4096 starts at 4096, and the buffer grows as needed.
      int i = request.getContentLength();
      if (i < 0 || i > 4096) {
        i = 4096;
      }
      // Charset order: the request's own encoding, then the caller's default, then ISO-8859-1.
      String charset = request.getCharacterEncoding();
      if (charset == null) {
        charset = defaultCharset;
      }
      if (charset == null) {
        charset = "ISO-8859-1";
      }
      Reader reader = new InputStreamReader(inputStream, charset);
      CharArrayBuffer buffer = new CharArrayBuffer(i);
      char[] tmp = new char[1024];
      int l;
      // Reads 1024 characters at a time until end of stream.
      while ((l = reader.read(tmp)) != -1) {
        buffer.append(tmp, 0, l);
      }
      return buffer.toString();
    } finally {
      // Closes the request stream whether reading succeeds or fails.
      inputStream.close();
    }
  }

  /**
   * Parses a form-encoded body: "a=1&b=x%20y" gives a="1" and b="x y"; only values are decoded,
   * always as UTF-8, and a repeated key keeps its last value.
   */
  public Properties getRequestProperties(HttpServletRequest request, String defaultCharset)
      throws IOException, ServiceException {
    String content = getRequestData(request, defaultCharset);

    // StringTokenizer skips empty tokens, so "a=1&&b=2" still yields two pairs.
    StringTokenizer st = new StringTokenizer(content, "&");
    Properties prop = new Properties();

    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      // Splits at the first "=", so "a=b=c" gives key "a" and value "b=c".
      int index = token.indexOf("=");
      String key = token.substring(0, index);
      String value = token.substring(index + 1);

      prop.setProperty(key, URLDecoder.decode(value, "UTF-8"));
    }

    return prop;
  }
}
