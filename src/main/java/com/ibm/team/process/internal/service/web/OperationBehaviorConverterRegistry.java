package com.ibm.team.process.internal.service.web;

/**
 * The converters of the preconditions and follow-up actions of operation behavior, contributed
 * to the extension point com.ibm.team.process.service.operationBehaviorConverters.
 */
public class OperationBehaviorConverterRegistry extends ConverterRegistry {

	public static final OperationBehaviorConverterRegistry INSTANCE = new OperationBehaviorConverterRegistry();

	private OperationBehaviorConverterRegistry() {
		// The extension point's name within com.ibm.team.process.service. It is read once, on the
		// first lookup.
		super("operationBehaviorConverters"); //$NON-NLS-1$
	}
}
