/*
 * Gives the current time from the system clock, either as a SQL timestamp or as milliseconds since
 * the epoch.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITimeService;

import java.sql.Timestamp;

public class TimeService extends AbstractService implements ITimeService {

	public Timestamp getCurrentTimestamp() {
		// Each call reads the clock afresh, so two calls in a row may return different instants.
		return new Timestamp(System.currentTimeMillis());
	}

	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}
}
