/*
 * Wraps a stream so that every byte actually read through it adds to one shared counter. The
 * counter is created once for the class and then reused by every instance.
 */
package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes of content read into the storage in the counter "JFS Java APIs / Bytes
 * written".
 */
class CounterInputStream extends FilterInputStream {

  /**
   * Static and set lazily under the class lock, so concurrent first constructions create the
   * counter only once.
   */
  private static IScalarCounter bytesCounter;

  private final ICounterService counterService;

  CounterInputStream(InputStream in, ICounterService counterService) {
    super(in);
    this.counterService = counterService;
    synchronized (CounterInputStream.class) {
      if (bytesCounter == null) {
        bytesCounter = counterService.createScalarCounter("JFS Java APIs", "IStorageService.save()", "Bytes written"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    if (b != -1) {
      counterService.incrementCounter(bytesCounter, 1);
    }
    return b;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int n = super.read(buffer, offset, length);
    // Reads of zero bytes or end of stream (-1) leave the counter untouched; for example, a read
    // returning 512 adds 512.
    if (n > 0) {
      counterService.incrementCounter(bytesCounter, n);
    }
    return n;
  }
}
