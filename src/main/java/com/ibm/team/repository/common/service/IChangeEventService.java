package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ChangeEvent;

/**
 * Records change events.
 */
public interface IChangeEventService {

	void save(ChangeEvent event) throws TeamRepositoryException;
}
