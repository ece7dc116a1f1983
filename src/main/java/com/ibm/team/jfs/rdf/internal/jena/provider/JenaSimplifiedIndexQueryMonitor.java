/*
 * Tracks the Jena queries running against one index and logs warnings, errors and debug messages
 * about them. startQueryOperation registers a QueryOperation in a synchronized map keyed by query
 * id. stopQueryOperation removes it, clears its long-running mark and picks a message from the
 * operation's flags and measured execution time. Each QueryOperation cancels its execution at most
 * once through stop(), which is reached from hard timeouts, user timeouts and active aborts; stop
 * records how long aborting took in a per-index range counter. Dynamic messages are throttled per
 * level to one per minute, with separate throttles for scoped and unscoped queries.
 */
package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.ibm.team.jfs.rdf.internal.jena.QueryFilter;
import com.ibm.team.jfs.rdf.internal.jena.nls.Messages;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JenaSimplifiedIndexQueryMonitor implements IJenaIndexQueryMonitor {


	/**
	 * Minimum gap in milliseconds (one minute) between two dynamic messages of the same level and
	 * the same scope kind; see produceDynamicMessage.
	 */
	private static final int LOG_FREQUENCY = 60000;

	/**
	 * Holds one query's execution handle and status flags. The timeout and abort flags latch true
	 * once and are never cleared here, and the reset methods are no-ops, so reset and isReset
	 * always return false.
	 */
	public class QueryOperation implements IQueryOperation {

		private QueryExecution queryExecution = null;
		private IAbortHandler abortHandler;
		private final Query query;
		final UUID id;
		private final long startTime = System.currentTimeMillis();
		/**
		 * Stays -1 until setActualExecutionTime is called; produceEndMessage treats a negative
		 * value as unknown and uses the message variant without time and result count.
		 */
		private long actualExecutionTime = -1;
		private final IQueryContext queryContext;
		private final String[] scopedTo;
		private boolean hardTimedOut;
		private boolean userTimedOut;
		private boolean hasBeenWarned;
		private boolean activeAbort;
		/**
		 * Set before any abort call in stop, so the cancel sequence runs only once and isCancelled
		 * turns true even if an abort call throws.
		 */
		private boolean queryExecutionCancelled;
		private boolean hasDynamicMessage;

		public QueryOperation(UUID id, Query query, IQueryContext queryContext, String[] scopedTo) {
			this.queryContext = queryContext;
			this.scopedTo = scopedTo;
			this.query = query;
			this.id = id;
			hardTimedOut = false;
			hasBeenWarned = false;
			userTimedOut = false;
			activeAbort = false;
			queryExecutionCancelled = false;
			hasDynamicMessage = false;
		}

		/**
		 * Returns true only for the call that actually cancels, and does nothing until
		 * setQueryExecution has attached an execution. Aborts go in this order: query context,
		 * optional handler, QueryExecution, then the TDB tuple filter. An exception skips the
		 * remaining steps but is swallowed, and the abort time is still recorded.
		 */
		private boolean stop() {
			if (queryExecution != null && !queryExecutionCancelled) {
				queryExecutionCancelled = true;
				long startAbortTime = System.currentTimeMillis();
				try {
					queryContext.abort();
					if (abortHandler != null)
						abortHandler.abort();
					queryExecution.abort();

					// The filter is looked up under SystemTDB.symTupleFilter and cast to
					// QueryFilter; a null or differently typed entry raises an exception that the
					// catch below absorbs.
					QueryFilter queryFilter = (QueryFilter) queryExecution.getContext().get(SystemTDB.symTupleFilter);
					queryFilter.abortQuery();
				} catch (Exception e) {
					// Do nothing;
				}

				// Elapsed wall time of the abort calls, in ms, goes into this index's abort-time
				// counter.
				jenaQueryMonitor.counterService.updateIntegralRangeCounter(queryAbortCounter, System.currentTimeMillis() - startAbortTime);
				return true;
			}
			return false;
		}

		@Override
		public long getActualExecutionTime() {
			return actualExecutionTime;
		}

		public Query getQuery() {
			return query;

		}

		@Override
		public IQueryContext getQueryContext() {
			return queryContext;
		}

		public String[] getScopedTo() {
			return scopedTo;
		}

		@Override
		public long getStartTime() {
			return startTime;
		}

		@Override
		public void hardTimeout() {
			// The flag latches before stop is called, so a repeated hard timeout never calls stop
			// again; stop itself still does nothing while no execution is attached.
			if (!hardTimedOut) {
				hardTimedOut = true;
				stop();
			}
		}

		public void userTimeout() {
			// Same latch pattern as hardTimeout, kept in a separate flag so callers can tell a
			// user timeout from a hard one.
			if (!userTimedOut) {
				userTimedOut = true;
				stop();
			}
		}

		@Override
		public void activeAbort() {
			// Same latch pattern; isActiveAborted reports this flag.
			if (!activeAbort) {
				activeAbort = true;
				stop();
			}

		}

		@Override
		public boolean hasBeenWarned() {
			return hasBeenWarned;
		}

		@Override
		public boolean isActiveAborted() {
			return activeAbort;
		}

		@Override
		public boolean isHardTimedOut() {
			return hardTimedOut;
		}

		@Override
		public void longExecutionWarn() {
			hasBeenWarned = true;
		}

		@Override
		public void setActualExecutionTime(long actualExecutionTime) {
			this.actualExecutionTime = actualExecutionTime;
		}

		@Override
		public void setQueryExecution(QueryExecution qe, IAbortHandler abortHandler) {
			this.queryExecution = qe;
			this.abortHandler = abortHandler;
			if (isCancelled()) {
				throw new RuntimeException("This exception will be voided in the query execution. It is here to avoid the execution to start in the first place");
			}
		}

		@Override
		public void clearReset() {
		}

		@Override
		public boolean isCancelled() {
			return queryExecutionCancelled;
		}

		@Override
		public boolean isReset() {
			return false;
		}

		@Override
		public boolean isUserTimedOut() {
			return userTimedOut;
		}

		@Override
		public void earlyReset() {
		}

		@Override
		public boolean reset() {
			return false;
		}

		public boolean hasDynamicMessage() {
			return hasDynamicMessage;
		}

		public void setHasDynamicMessage(boolean hasDynamicMessage) {
			this.hasDynamicMessage = hasDynamicMessage;
		}

	}


	/**
	 * Active operations keyed by query id, guarded by locking the map itself; getQueries hands out
	 * this same map.
	 */
	private final Map<UUID, QueryOperation> queries = new HashMap<UUID, QueryOperation>();
	/**
	 * Ids flagged as long-running; every access here synchronizes on this set.
	 */
	private Set<UUID> longRunningQueries = new HashSet<UUID>();
	private final String name;
	final JenaSimplifiedQueryMonitor jenaQueryMonitor;
	private final DecimalFormat decimalFormat;
	final IIntegralRangeCounter queryAbortCounter;
	/**
	 * Volatile so that a change made by enableAborts or disableAborts in one thread is seen by
	 * isAbortEnabled in another.
	 */
	private volatile boolean abortAllQueries = false;

	/**
	 * Last log time in ms per message level for queries without scope, used by the LOG_FREQUENCY
	 * throttle.
	 */
	private Map<DynamicLevel, Long> dynamicMessageNoScopeLogCounterMap = new ConcurrentHashMap<DynamicLevel, Long>();
	/**
	 * Same as above but for scoped queries, so one kind never suppresses the other.
	 */
	private Map<DynamicLevel, Long> dynamicMessageScopeLogCounterMap = new ConcurrentHashMap<DynamicLevel, Long>();

	public JenaSimplifiedIndexQueryMonitor(int indexNumber, String name, JenaSimplifiedQueryMonitor jenaQueryMonitor) {

		// A null name falls back to the index number, for example index 3 becomes "Index 3", and
		// that name labels the abort counter.
		if (name == null)
			name = "Index " + indexNumber;

		this.name = name;

		this.jenaQueryMonitor = jenaQueryMonitor;
		// Used to print millisecond values as seconds with zero to three fraction digits: 12345 ms
		// prints as 12.345 and 2000 ms as 2.
		decimalFormat = new DecimalFormat();
		decimalFormat.setMinimumFractionDigits(0);
		decimalFormat.setMaximumFractionDigits(3);

		this.queryAbortCounter = this.jenaQueryMonitor.counterService.createIntegralRangeCounter("Jena RDF Query Statistics 2", this.name, "Query Abort Time (ms)");
	}


	public void addLongRunningQuery(UUID queryId) {
		synchronized (longRunningQueries) {
			longRunningQueries.add(queryId);
		}
	}

	@Override
	public void enableAborts() {
		abortAllQueries = true;
	}

	@Override
	public void disableAborts() {
		abortAllQueries = false;

	}

	public boolean isAbortEnabled() {
		return abortAllQueries;
	}

	@Override
	public UUID[] getLongRunningQueries() {
		UUID[] lRunningQueries;
		synchronized (longRunningQueries) {
			// Copies while holding the lock, so callers get a snapshot and never iterate the live
			// set.
			lRunningQueries = longRunningQueries.toArray(new UUID[longRunningQueries.size()]);
		}
		return lRunningQueries;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live map, not a copy; callers must synchronize on it as this class does.
	 */
	public Map<UUID, QueryOperation> getQueries() {
		return queries;
	}

	/**
	 * Appends the query to the builder, collapsing runs of whitespace into a single character.
	 */
	private String normalizeOn(String query, StringBuilder builder) {
		boolean prevSpace = true;
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			if (Character.isWhitespace(c)) {
				if (!prevSpace) {
					builder.append(c);
					prevSpace = true;
				}
			} else {
				builder.append(c);
				prevSpace = false;
			}
		}
		return builder.toString().trim();
	}

	public enum DynamicLevel {
		THRESHOLD_WARNING, HARD_TIME_OUT, DEBUG, USER_TIME_OUT, HARD_TIME_OUT_WARNING
	}

	private enum EndMessageLevel {
		WARNING, ERROR, DEBUG
	}

	/**
	 * Converts timeOutValue from ms to seconds, renders the query and any scopes, and logs one
	 * message for the level unless the throttle suppresses it. A suppressed call returns before
	 * setHasDynamicMessage, so stopQueryOperation then skips the end message.
	 */
	public void produceDynamicMessage(DynamicLevel messageLevel, UUID queryId, QueryOperation queryOperation, double timeOutValue) {
		String queryIdString = queryId.getUuidValue();
		String timeOutValueString = decimalFormat.format(timeOutValue / 1000d);
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		// The return value is ignored; the builder's contents are used, keeping the leading
		// newline and any trailing whitespace.
		normalizeOn(queryOperation.getQuery().serialize(), builder);
		String queryAsString = builder.toString();
		String scopedToAsString = null;
		String[] scopedTo = queryOperation.getScopedTo();
		// A null or empty scope array selects the unscoped message family; otherwise each scope is
		// printed on its own indented line.
		if (scopedTo != null && scopedTo.length > 0) {
			builder = new StringBuilder();
			for (int i = 0; i < scopedTo.length; i++) {
				builder.append("\n          ").append(scopedTo[i]);
			}
			scopedToAsString = builder.toString();
		}

		IQueryContext queryContext = queryOperation.getQueryContext();
		// A null context-id array counts as zero user contexts.
		String numberOfUserContextsAsString = queryContext.getContextIDs() == null ? "0" : String.valueOf(queryContext.getContextIDs().length);

		if (scopedToAsString == null) {
			// Each message level is logged at most once per LOG_FREQUENCY milliseconds
			if (dynamicMessageNoScopeLogCounterMap != null) {
				Long lastLogTime = dynamicMessageNoScopeLogCounterMap.get(messageLevel);
				long currentTime = System.currentTimeMillis();
				// Example: a THRESHOLD_WARNING logged at t=0 suppresses the next one at t=30000 ms
				// but allows it at t=60000 ms.
				if (lastLogTime != null && currentTime - lastLogTime < LOG_FREQUENCY) {
					return;
				}
			}

			switch(messageLevel) {
			case THRESHOLD_WARNING:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold11"), queryIdString, new Object[] {timeOutValueString, queryAsString, numberOfUserContextsAsString}));
				break;

			case HARD_TIME_OUT:
				jenaQueryMonitor.log.error(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorErrorThreshold11"), queryIdString, new Object[] {timeOutValueString, queryAsString, numberOfUserContextsAsString}));
				break;

			case DEBUG:
				jenaQueryMonitor.log.debug(String.format("Query %1$s finished in %2$s seconds. It has %4$s user contexts: %3$s", queryIdString, timeOutValueString, queryAsString, numberOfUserContextsAsString));
				break;

			case USER_TIME_OUT:
				// Only the user-timeout message prefixes the query id with asterisks.
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold21"), "*********" + queryIdString, new Object[] {timeOutValueString, queryAsString, numberOfUserContextsAsString}));
				break;

			case HARD_TIME_OUT_WARNING:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorErrorThreshold31"), queryIdString, new Object[] {timeOutValueString, queryAsString, numberOfUserContextsAsString}));
				break;
			}

			// The timestamp is stored after logging and starts the next throttle window for this
			// level.
			dynamicMessageNoScopeLogCounterMap.put(messageLevel, new Long(System.currentTimeMillis()));
		} else {
			if (dynamicMessageScopeLogCounterMap != null) {
				Long lastLogTime = dynamicMessageScopeLogCounterMap.get(messageLevel);
				long currentTime = System.currentTimeMillis();
				if (lastLogTime != null && currentTime - lastLogTime < LOG_FREQUENCY) {
					return;
				}
			}

			switch(messageLevel) {
			case THRESHOLD_WARNING:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold12"), queryIdString, new Object[] {timeOutValueString, queryAsString, scopedToAsString, numberOfUserContextsAsString}));
				break;

			case HARD_TIME_OUT:
				jenaQueryMonitor.log.error(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorErrorThreshold12"), queryIdString, new Object[] {timeOutValueString, queryAsString, scopedToAsString, numberOfUserContextsAsString}));
				break;

			case DEBUG:
				jenaQueryMonitor.log.debug(String.format("Query %1$s finished in %2$s seconds. It is scoped to %4$s and has %5$s user contexts: %3$s", queryIdString, timeOutValueString, queryAsString, scopedToAsString, numberOfUserContextsAsString));
				break;
			case USER_TIME_OUT:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorWarningThreshold22"), "*********" + queryIdString, new Object[] {timeOutValueString, queryAsString, scopedToAsString, numberOfUserContextsAsString}));
				break;

			case HARD_TIME_OUT_WARNING:
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaQueryMonitor.QueryMonitorErrorThreshold32"), queryIdString, new Object[] {timeOutValueString, queryAsString, scopedToAsString, numberOfUserContextsAsString}));
				break;
			}
			dynamicMessageScopeLogCounterMap.put(messageLevel, new Long(System.currentTimeMillis()));
		}

		// Reached only when a message was logged; stopQueryOperation checks this flag before
		// writing an end message.
		queryOperation.setHasDynamicMessage(true);
	}

	/**
	 * For WARNING and ERROR, a negative execTime selects the message variant without time and
	 * result count. DEBUG always logs the result count.
	 */
	private void produceEndMessage(EndMessageLevel messageLevel, UUID queryId, long execTime, int numberOfResults) {
		String queryIdString = queryId.getUuidValue();
		switch(messageLevel) {
		case WARNING:
			if (execTime >= 0)
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaSimplifiedQueryMonitor.QueryMonitorWarningThreshold42"), queryIdString, new Object [] {execTime, numberOfResults}));
			else
				jenaQueryMonitor.log.warn(NLS.bind(Messages.getServerString("JenaSimplifiedQueryMonitor.QueryMonitorWarningThreshold41"), queryIdString, new Object[] {}));
			break;
		case ERROR:
			if (execTime >= 0)
				jenaQueryMonitor.log.error(NLS.bind(Messages.getServerString("JenaSimplifiedQueryMonitor.QueryMonitorErrorThreshold32"), queryIdString, new Object [] {execTime, numberOfResults}));
			else
				jenaQueryMonitor.log.error(NLS.bind(Messages.getServerString("JenaSimplifiedQueryMonitor.QueryMonitorErrorThreshold31"), queryIdString, new Object[] {}));
			break;

		case DEBUG:
			jenaQueryMonitor.log.debug(String.format("Query %1$s produced %2$s results ", queryId, numberOfResults));
			break;
		}
	}

	public void removeLongRunningQuery(UUID queryId) {
		synchronized (longRunningQueries) {
			longRunningQueries.remove(queryId);
		}
	}

	public void stopIndexOperation() {
	}

	@Override
	public QueryOperation startQueryOperation(UUID id, Query query, IQueryContext queryContext, String[] scopedTo) {
		QueryOperation queryOperation = new QueryOperation(id, query, queryContext, scopedTo);
		synchronized (queries) {
			queries.put(id, queryOperation);
		}
		return queryOperation;
	}

	@Override
	public void stopQueryOperation(UUID id, int numberOfResults) {
		QueryOperation qo;

		synchronized (queries) {
			qo = queries.remove(id);
			if (qo == null)
				return;
			// Takes the longRunningQueries lock while holding the queries lock, so any code
			// nesting these locks must use the same order.
			removeLongRunningQuery(id);
		}

		if (qo.hasBeenWarned()) {
			if (qo.hasDynamicMessage())
				produceEndMessage(EndMessageLevel.WARNING, id, qo.getActualExecutionTime(), numberOfResults);
			return;
		}

		if (qo.isHardTimedOut()) {
			if (qo.hasDynamicMessage())
				produceEndMessage(EndMessageLevel.ERROR, id, qo.getActualExecutionTime(), numberOfResults);
			return;
		}

		// Example: warningTimeout 5000 and actual time 7000 ms log a threshold warning that shows
		// the threshold "5", not the actual time. An unset time of -1 never passes a non-negative
		// threshold.
		if ((jenaQueryMonitor.warningTimeout >= 0 && (qo.getActualExecutionTime() >= jenaQueryMonitor.warningTimeout))) {
			produceDynamicMessage(DynamicLevel.THRESHOLD_WARNING, id, qo, jenaQueryMonitor.warningTimeout);
			if (qo.hasDynamicMessage())
				produceEndMessage(EndMessageLevel.WARNING, id, qo.getActualExecutionTime(), numberOfResults);
		} else {
			if (jenaQueryMonitor.log.isDebugEnabled()) {
				// Unlike the threshold path, DEBUG passes the actual time, so the message shows
				// how long the query ran.
				produceDynamicMessage(DynamicLevel.DEBUG, id, qo, qo.getActualExecutionTime());
				if (qo.hasDynamicMessage())
					produceEndMessage(EndMessageLevel.DEBUG, id, qo.getActualExecutionTime(), numberOfResults);
			}
		}
	}

	/**
	 * Index-level operations are not tracked; each call returns a new object, and
	 * stopIndexOperation does nothing.
	 */
	public Object startIndexOperation() {
		return new Object();
	}

	public void startQuery(IQueryOperation qo) {

	}

	public IJenaQueryMonitor getJenaQueryMonitor() {
		return jenaQueryMonitor;
	}

	public void resetQueries() {

	}

	public void waitUntilWriteLockIsSet() {

	}

}
