package com.ibm.team.jfs.indexing.service.internal.task;

/**
 * A long piece of an agent's work, which can be cancelled.
 */
public class Task {

  /**
   * Volatile so a cancel from another thread is seen by the agent's thread.
   */
  private volatile boolean canceled;

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }
}
