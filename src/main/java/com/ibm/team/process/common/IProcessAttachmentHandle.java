package com.ibm.team.process.common;

/**
 * A handle to an item of type ProcessAttachment.
 */
public interface IProcessAttachmentHandle extends IProcessItemHandle {
}
