package com.ibm.team.jfs.cache.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content kept in a temporary file: written once through {@link #getOutputStream()}, then read
 * through {@link #getInputStream()}; {@link #expired()} deletes the file once no stream reads it.
 */
public class CachedContent {

  private final File file;
  /**
   * Guarded by this object's monitor.
   */
  private int openReaders;
  private boolean expired;

  public CachedContent(File file) {
    this.file = file;
  }

  public OutputStream getOutputStream() throws FileNotFoundException {
    // Only readers are counted; finish writing before calling expired().
    return new FileOutputStream(file);
  }

  /**
   * A stream of the content; closing it deletes the file if the content has expired.
   */
  public synchronized InputStream getInputStream() throws FileNotFoundException {
    openReaders++;
    return new FileInputStream(file) {
      private boolean closed;

      @Override
      public void close() throws java.io.IOException {
        // Closing the file comes first, so it is not deleted while still open.
        super.close();
        synchronized (CachedContent.this) {
          // A second close does not count the reader twice.
          if (!closed) {
            closed = true;
            openReaders--;
            deleteIfUnused();
          }
        }
      }
    };
  }

  public long getLength() {
    // 0 when the file is missing.
    return file.length();
  }

  public synchronized void expired() {
    expired = true;
    deleteIfUnused();
  }

  private void deleteIfUnused() {
    if (expired && openReaders == 0) {
      // The result of delete is not checked.
      file.delete();
    }
  }
}
