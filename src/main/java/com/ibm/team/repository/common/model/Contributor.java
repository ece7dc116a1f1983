package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;

/**
 * The model of a contributor.
 */
public interface Contributor extends Auditable, ContributorHandle, IContributor {
}
