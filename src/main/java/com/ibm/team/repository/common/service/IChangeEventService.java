/*
 * Stores one change event per call; a failure surfaces as TeamRepositoryException.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Records change events.
 */
public interface IChangeEventService {

	void save(IChangeEvent event) throws TeamRepositoryException;
}
