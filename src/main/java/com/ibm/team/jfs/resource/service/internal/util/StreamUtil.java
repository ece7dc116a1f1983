package com.ibm.team.jfs.resource.service.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {

  private StreamUtil() {
  }

  /**
   * Copies the rest of a stream; a null stream copies nothing.
   */
  public static void copyAllBytes(InputStream in, OutputStream out) throws IOException {
    if (in == null) {
      return;
    }
    byte[] buffer = new byte[8192];
    // Neither stream is closed or flushed here; the caller owns both.
    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
  }
}
