package com.ibm.team.process.internal.service.util;

import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

/**
 * Times a change of permissions: the milliseconds from enterRequest to leaveRequest go to the
 * range counter "Process Permissions" / the action / "Time Spent (ms)".
 */
public class PermissionsLogUtil {

	public static final String COUNTER_GROUP = "Process Permissions"; //$NON-NLS-1$
	public static final String COUNTER_FACET = "Time Spent (ms)"; //$NON-NLS-1$

	private final IServiceContext fService;
	private final String fAction;
	/**
	 * Set by enterRequest, so one instance times one request at a time.
	 */
	private long fStart;

	public PermissionsLogUtil(IServiceContext service, String action) {
		fService = service;
		fAction = action;
	}

	public void enterRequest() {
		fStart = System.currentTimeMillis();
	}

	/**
	 * Must follow enterRequest; otherwise fStart is 0 and the recorded time is the whole epoch
	 * milliseconds.
	 */
	public void leaveRequest() {
		ICounterService counterService = fService.getPeerService(ICounterService.class);
		// Without a counter service the timing is dropped silently.
		if (counterService != null) {
			IRangeCounter counter = counterService.createRangeCounter(COUNTER_GROUP, fAction, COUNTER_FACET);
			counterService.updateCounter(counter, System.currentTimeMillis() - fStart);
		}
	}
}
