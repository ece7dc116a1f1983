package com.ibm.team.repository.common;

/**
 * The item created with the repository; its id identifies the repository.
 */
public interface IRepositoryRoot extends ISimpleItem {
}
