package com.ibm.team.repository.service;

import java.sql.Timestamp;

/**
 * The server's clock.
 */
public interface ITimeService {

	Timestamp getCurrentTimestamp();
}
