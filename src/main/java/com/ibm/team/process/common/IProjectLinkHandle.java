package com.ibm.team.process.common;

/**
 * A handle to an item of type ProjectLink.
 */
public interface IProjectLinkHandle extends IProcessItemHandle {
}
