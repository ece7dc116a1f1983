package com.ibm.team.process.internal.common;

import com.ibm.team.process.internal.common.impl.ProcessFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the process model package; items are made through their item types.
 */
public interface ProcessFactory extends EFactory {

	/**
	 * Created when this interface is initialised; ProcessPackage passes it to its super
	 * constructor, so it exists before the package does.
	 */
	ProcessFactory eINSTANCE = new ProcessFactoryImpl();

	CurrentIterationInfo createCurrentIterationInfo();

	RemoteProcessConsumerEntry createRemoteProcessConsumerEntry();
}
