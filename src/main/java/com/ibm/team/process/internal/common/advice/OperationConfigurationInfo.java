package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IOperationConfigurationInfo;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of where an operation takes its process configuration from.
 */
public interface OperationConfigurationInfo extends EObject, IOperationConfigurationInfo {
}
