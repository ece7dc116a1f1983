package com.ibm.team.process.common;

/**
 * A handle to an item of type ProcessDefinition.
 */
public interface IProcessDefinitionHandle extends IProcessContainerHandle {
}
