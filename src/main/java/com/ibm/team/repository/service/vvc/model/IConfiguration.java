package com.ibm.team.repository.service.vvc.model;

import com.ibm.team.repository.common.IItem;

/**
 * A configuration: a selection of the states of configuration-aware items, whose current state
 * depends on the configuration they are read in.
 */
public interface IConfiguration extends IItem {
}
