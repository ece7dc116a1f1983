package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.AbstractService;

/**
 * The change event service; no change event is recorded yet.
 */
public class ChangeEventService extends AbstractService implements IChangeEventService {
}
