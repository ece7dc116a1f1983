/*
 * Reads the server's clock, as a SQL timestamp or as milliseconds since the epoch.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Timestamp;

/**
 * The server's clock.
 */
public interface ITimeService {

	Timestamp getCurrentTimestamp();

	long getCurrentTimeMillis() throws TeamRepositoryException;
}
