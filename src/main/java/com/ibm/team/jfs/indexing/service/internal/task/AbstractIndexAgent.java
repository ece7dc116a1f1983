package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An index agent: a thread of its own that works through the tasks queued for its index, one at a
 * time, in order. A suspended agent keeps its tasks until it resumes; a task counts as pending
 * until its work is done.
 */
public abstract class AbstractIndexAgent implements Runnable {

  protected final HttpIndexingService indexingService;
  protected final String name;
  private final LinkedList<Object> tasks = new LinkedList<Object>();
  /**
   * Counts queued tasks plus the one in process; it drops only after process returns, so the task
   * in hand still counts.
   */
  private int pending;
  private boolean suspended;
  private boolean stopped;
  protected int index;
  protected final Object lastProcessedLock = new Object();
  protected volatile long lastProcessedTimestamp;
  protected List<String> lastProcessedTimestampURIs = new ArrayList<String>(3);

  protected AbstractIndexAgent(HttpIndexingService indexingService, String name) {
    this.indexingService = indexingService;
    this.name = name;
    // The thread starts inside the constructor, before any subclass constructor has run; run only
    // waits while the queue is empty. As a daemon it does not keep the JVM alive.
    Thread thread = new Thread(this, "Index agent " + name); //$NON-NLS-1$
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Does the work of one task.
   */
  protected abstract void process(Object task) throws Exception;

  public int getIndex() {
    return index;
  }

  /**
   * The modification time of the last change written to the index.
   */
  public long lastProcessedTimestamp() {
    return lastProcessedTimestamp;
  }

  /**
   * Whether every change made up to the time is in the index.
   */
  public boolean hasProcessedAllChangeEventsUpUntil(long time) {
    synchronized (this) {
      // An agent with no work left has indexed every change queued so far
      if (pending == 0 && !suspended && time <= System.currentTimeMillis()) {
        return true;
      }
    }
    // Otherwise only the last written change answers; a change at exactly that time counts as
    // processed.
    return time <= lastProcessedTimestamp;
  }

  /**
   * Whether the index belongs to one consumer rather than to the server.
   */
  public boolean isConsumerPrivate() {
    return false;
  }

  /**
   * Moves the last processed position forward to a change's time and resource, and keeps it.
   */
  public void setLastProcessedTimestamp(long timestamp, String uri) {
    synchronized (lastProcessedLock) {
      // The position only moves forward; an older timestamp changes nothing but still persists.
      if (timestamp > lastProcessedTimestamp) {
        lastProcessedTimestamp = timestamp;
        lastProcessedTimestampURIs = new ArrayList<String>(3);
      }
      // URIs of one timestamp pile up: t=5 a, then t=5 b gives [a, b]; a later t=6 c starts over
      // with [c].
      if (timestamp == lastProcessedTimestamp && uri != null) {
        lastProcessedTimestampURIs.add(uri);
      }
      persist();
    }
  }

  /**
   * Keeps the last processed position where the index is.
   */
  protected void persist() {
  }

  public synchronized void addTask(Object task) {
    tasks.add(task);
    pending++;
    notifyAll();
  }

  public synchronized int pendingTasksCount() {
    return pending;
  }

  public synchronized void suspend() {
    suspended = true;
  }

  /**
   * @param force whether queued tasks are kept; without, the agent resumes with what it has
   */
  public synchronized void resume(boolean force) {
    suspended = false;
    notifyAll();
  }

  public synchronized boolean isSuspended() {
    return suspended;
  }

  public synchronized void stop() {
    stopped = true;
    notifyAll();
  }

  public void run() {
    while (true) {
      Object task;
      synchronized (this) {
        // Waits while suspended or idle; stop overrides both. An interrupt ends the thread with
        // its tasks left queued.
        while (!stopped && (suspended || tasks.isEmpty())) {
          try {
            wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        // Stopping leaves any queued tasks undone.
        if (stopped) {
          return;
        }
        task = tasks.removeFirst();
      }
      try {
        process(task);
      } catch (Exception e) {
        indexingService.getLog().error(name + ": " + e.getMessage(), e); //$NON-NLS-1$
      } finally {
        synchronized (this) {
          // In finally so that a failed task also stops counting as pending.
          pending--;
        }
      }
    }
  }
}
