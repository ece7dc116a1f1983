/*
 * Maps each class of the storage model package to its implementation. The two item classes get
 * their own, both handle classes share one handle implementation, and any other class is rejected.
 */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.internal.impl.ApplicationStorageAreaImpl;
import com.ibm.team.jfs.resource.internal.impl.ResourceHandleImpl;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the storage model package.
 */
public class ResourceFactory extends EFactoryImpl {

  /**
   * The singleton that ResourcePackage passes to its own constructor.
   */
  public static final ResourceFactory eINSTANCE = new ResourceFactory();

  @Override
  public EObject create(EClass eClass) {
    // Classes are matched by identity against the package singleton's, so only those instances
    // match.
    ResourcePackage p = ResourcePackage.eINSTANCE;
    if (eClass == p.getResource()) {
      return new ResourceImpl(eClass);
    }
    if (eClass == p.getApplicationStorageArea()) {
      return new ApplicationStorageAreaImpl(eClass);
    }
    if (eClass == p.getResourceHandle() || eClass == p.getApplicationStorageAreaHandle()) {
      return new ResourceHandleImpl(eClass);
    }
    // The message names the class that is rejected.
    throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
  }
}
