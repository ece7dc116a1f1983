package com.ibm.team.process.common;

/**
 * A handle to an item of type DevelopmentLine.
 */
public interface IDevelopmentLineHandle extends IProcessItemHandle {
}
