package com.ibm.team.jfs.internal.http;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP and URL helpers of the storage.
 */
public class Http {

  /**
   * The request methods.
   */
  public enum Method {
    GET, HEAD, POST, PUT, DELETE
  }

  private Http() {
  }

  /**
   * Whether the URL lies under the root URL, which ends with a slash.
   */
  public static boolean isCompleteRepoURL(String rootURL, String url) {
    return rootURL != null && url != null && url.startsWith(rootURL);
  }

  /**
   * The path of a URL under the root URL, with a leading slash: "https://h/jts/users/x" under
   * "https://h/jts/" gives "/users/x".
   */
  public static String getLocalURI(String rootURL, String url) {
    // Only valid once isCompleteRepoURL holds; a url shorter than the root throws.
    return "/" + url.substring(rootURL.length()); //$NON-NLS-1$
  }

  /**
   * The parameters of a query string, each name with its values in order; a name without "=" has
   * the empty value.
   */
  public static HashMap<String, String[]> parseQueryString(String queryString, String encoding) throws UnsupportedEncodingException {
    // A null encoding falls back to UTF-8.
    String charset = encoding == null ? "UTF-8" : encoding; //$NON-NLS-1$
    HashMap<String, List<String>> lists = new HashMap<String, List<String>>();
    // Empty pairs, as in "a=1&&b" or an empty query string, are skipped; a null query string
    // throws.
    for (String pair : queryString.split("&")) { //$NON-NLS-1$
      if (pair.length() == 0) {
        continue;
      }
      int eq = pair.indexOf('=');
      // "a=1&a=x%20y&b" gives a:["1","x y"] and b:[""]; names and values are both decoded, and "+"
      // decodes to a space.
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset); //$NON-NLS-1$
      List<String> values = lists.get(name);
      if (values == null) {
        lists.put(name, values = new ArrayList<String>());
      }
      values.add(value);
    }
    // Values keep the order in which they appear; the order of the names is that of the HashMap.
    HashMap<String, String[]> result = new HashMap<String, String[]>();
    for (String name : lists.keySet()) {
      result.put(name, lists.get(name).toArray(new String[0]));
    }
    return result;
  }

  /**
   * The entries of a comma-separated list, trimmed, empty ones left out.
   */
  public static String[] parseArgumentList(String list) {
    List<String> result = new ArrayList<String>();
    // " a, ,b," gives ["a","b"].
    for (String entry : list.split(",")) { //$NON-NLS-1$
      if (entry.trim().length() > 0) {
        result.add(entry.trim());
      }
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * The path of the request after the segment that follows the context path, undecoded:
   * "/jts/query/x" for the segment "query" gives "/x".
   */
  public static String getRawURI(HttpServletRequest request, String segment) {
    // The context path is cut off first; a path not starting with the segment comes back whole.
    String path = request.getRequestURI().substring(request.getContextPath().length());
    String prefix = "/" + segment; //$NON-NLS-1$
    return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
  }

  /**
   * The body of the request as text, in its character encoding (UTF-8 without one).
   */
  public static String getBody(HttpServletRequest request) throws IOException {
    // Has to come before getReader, since the reader's encoding is fixed once it has been
    // obtained.
    if (request.getCharacterEncoding() == null) {
      request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
    }
    Reader reader = request.getReader();
    StringBuilder body = new StringBuilder();
    char[] buffer = new char[4096];
    // Reads to the end of the body; read returns -1 there.
    for (int n; (n = reader.read(buffer)) > 0;) {
      body.append(buffer, 0, n);
    }
    return body.toString();
  }

  /**
   * The values of a header, or the given default when the request has none.
   */
  public static String[] getHeaders(String name, HttpServletRequest request, String[] defaultValues) {
    List<String> values = new ArrayList<String>();
    // A null enumeration is treated like a header that is absent.
    for (Enumeration<?> e = request.getHeaders(name); e != null && e.hasMoreElements();) {
      values.add((String) e.nextElement());
    }
    return values.isEmpty() ? defaultValues : values.toArray(new String[values.size()]);
  }

  public static void setLastModified(HttpServletResponse response, Date date) {
    // The date must not be null; the header is written as an HTTP date.
    response.setDateHeader("Last-Modified", date.getTime()); //$NON-NLS-1$
  }
}
