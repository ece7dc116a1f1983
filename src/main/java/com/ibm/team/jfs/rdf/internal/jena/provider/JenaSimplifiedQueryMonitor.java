/*
 * The constructor starts one daemon thread that loops until stop is called. On each pass it sleeps
 * a period, then checks every index monitor registered through getIndexMonitor. Each check weighs
 * each running query against the limits.
 */
package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.ibm.team.jfs.rdf.internal.jena.provider.JenaSimplifiedIndexQueryMonitor.DynamicLevel;
import com.ibm.team.jfs.rdf.internal.jena.provider.JenaSimplifiedIndexQueryMonitor.QueryOperation;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * Watches the running queries of every index, every few milliseconds: a query that runs longer
 * than the warning timeout is logged as long running, one past its own timeout (the query
 * context's) or past the hard timeout is aborted and logged, and while aborts are enabled on an
 * index its queries are aborted. A negative timeout is off.
 */
public class JenaSimplifiedQueryMonitor implements IJenaQueryMonitor, Runnable {

  /**
   * Milliseconds between passes, so a limit is noticed up to about one period late, plus the time
   * a pass takes.
   */
  private static final long PERIOD = 20;

  final ICounterService counterService;
  final Log log;
  final long warningTimeout;
  private final long hardTimeout;
  private final Map<Integer, JenaSimplifiedIndexQueryMonitor> indexMonitors = new ConcurrentHashMap<Integer, JenaSimplifiedIndexQueryMonitor>();
  /**
   * Volatile, so the monitor thread sees a stop without locking; the loop ends after its current
   * pass.
   */
  private volatile boolean stopped;

  public JenaSimplifiedQueryMonitor(ICounterService counterService, Log log, long warningTimeout, long hardTimeout) {
    this.counterService = counterService;
    this.log = log;
    this.warningTimeout = warningTimeout;
    this.hardTimeout = hardTimeout;
    // A daemon thread, so it does not keep the JVM alive.
    Thread thread = new Thread(this, "Jena query monitor"); //$NON-NLS-1$
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Synchronized, so two callers for one index number share a monitor. The name is used only when
   * the monitor is made; a later call with another name gets the first monitor.
   */
  public synchronized IJenaIndexQueryMonitor getIndexMonitor(int indexNumber, String name) {
    JenaSimplifiedIndexQueryMonitor monitor = indexMonitors.get(indexNumber);
    if (monitor == null) {
      monitor = new JenaSimplifiedIndexQueryMonitor(indexNumber, name, this);
      indexMonitors.put(indexNumber, monitor);
    }
    return monitor;
  }

  public void stop() {
    stopped = true;
  }

  public void run() {
    while (!stopped) {
      try {
        Thread.sleep(PERIOD);
      } catch (InterruptedException e) {
        // An interrupt ends the thread for good, without setting stopped.
        return;
      }
      for (JenaSimplifiedIndexQueryMonitor monitor : indexMonitors.values()) {
        check(monitor);
      }
    }
  }

  private void check(JenaSimplifiedIndexQueryMonitor monitor) {
    List<QueryOperation> operations;
    // A snapshot taken under the lock of the queries map, so the checks run without holding it. A
    // query that stops after the copy may still be checked once.
    synchronized (monitor.getQueries()) {
      operations = new ArrayList<QueryOperation>(monitor.getQueries().values());
    }
    long now = System.currentTimeMillis();
    for (QueryOperation operation : operations) {
      long elapsed = now - operation.getStartTime();
      Long userTimeout = operation.getQueryContext().getTimeout();
      // At most one action per query per pass, in this order: abort, hard timeout, user timeout,
      // warning. The flags make each timeout and warning fire once. Aborts have no flag and repeat
      // on every pass while enabled. A query past several limits gets one per pass: with a warning
      // of 1000 and a hard timeout of 5000, a query first seen at 6000 ms is hard timed out, then
      // warned on the next pass.
      if (monitor.isAbortEnabled()) {
        operation.activeAbort();
      } else if (hardTimeout >= 0 && elapsed >= hardTimeout && !operation.isHardTimedOut()) {
        monitor.produceDynamicMessage(DynamicLevel.HARD_TIME_OUT, operation.id, operation, hardTimeout);
        operation.hardTimeout();
      } else if (userTimeout != null && elapsed >= userTimeout && !operation.isUserTimedOut()) {
        monitor.produceDynamicMessage(DynamicLevel.USER_TIME_OUT, operation.id, operation, userTimeout);
        operation.userTimeout();
      } else if (warningTimeout >= 0 && elapsed >= warningTimeout && !operation.hasBeenWarned()) {
        operation.longExecutionWarn();
        monitor.addLongRunningQuery(operation.id);
        monitor.produceDynamicMessage(DynamicLevel.THRESHOLD_WARNING, operation.id, operation, warningTimeout);
      }
    }
  }

}
