package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;

/**
 * Reads an item query result one handle or one page at a time.
 */
public class ItemResultWrapper {

  private final IItemQueryResult result;

  public ItemResultWrapper(IItemQueryResult result) {
    this.result = result;
  }

  public boolean hasNext() {
    return result.hasNext();
  }

  public IItemHandle nextHandle() {
    return result.nextHandle();
  }

  /**
   * The next handles, as many as the buffer holds: in the buffer when it is filled, else in a
   * shorter array.
   */
  public IItemHandle[] nextHandles(IItemHandle[] buffer) {
    IItemHandle[] page = result.nextHandles(buffer.length);
    // A short page is returned itself; its length gives the count.
    if (page.length < buffer.length) {
      return page;
    }
    // A full page goes into the caller's buffer, so one array serves every page.
    System.arraycopy(page, 0, buffer, 0, page.length);
    return buffer;
  }

  public void close() {
    result.close();
  }
}
