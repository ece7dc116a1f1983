/*
 * The singleton builds the storage model's classes in code and registers the package under its
 * namespace URI, where it can be looked up. Resource extends the repository's auditable class and
 * implements its handle class. The storage area extends resource and its own handle class, which
 * extends the resource handle, and adds one string attribute. The factory creates objects by
 * comparing against the getters here.
 */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.repository.common.model.ModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The storage model package, built in code: the resource item and the storage area item, a
 * resource with the key of its owner, with their handle classes.
 */
public class ResourcePackage extends ModelPackage {

  public static final String eNS_URI = "com.ibm.team.jfs.resource"; //$NON-NLS-1$

  public static final ResourcePackage eINSTANCE = new ResourcePackage();

  private final EClass resourceHandle;
  private final EClass resource;
  private final EClass applicationStorageAreaHandle;
  private final EClass applicationStorageArea;

  private ResourcePackage() {
    super(eNS_URI, ResourceFactory.eINSTANCE);
    setName("resource"); //$NON-NLS-1$
    setNsURI(eNS_URI);
    setNsPrefix("resource"); //$NON-NLS-1$

    RepositoryPackage repository = RepositoryPackage.eINSTANCE;
    // Built first, since resource, its storageArea reference and the area handle all name it.
    resourceHandle = createEClass("ResourceHandle", ResourceHandle.class, repository.getAuditableHandle()); //$NON-NLS-1$
    resource = createEClass("Resource", Resource.class, repository.getAuditable(), resourceHandle); //$NON-NLS-1$
    createEAttribute(resource, "uri", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
    createEAttribute(resource, "contentType", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
    // The only containment reference: the state holds its content.
    createEReference(resource, "content", repository.getContent(), true); //$NON-NLS-1$
    createEAttribute(resource, "archived", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
    // Typed as the resource handle, so a storage area's handle fits, as its handle class extends
    // it.
    createEReference(resource, "storageArea", resourceHandle, false); //$NON-NLS-1$
    createEAttribute(resource, "contextUri", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
    createEAttribute(resource, "changeId", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
    createEAttribute(resource, "copiedFromUri", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
    createEReference(resource, "creator", repository.getContributorHandle(), false); //$NON-NLS-1$
    createEAttribute(resource, "created", EcorePackage.Literals.EDATE); //$NON-NLS-1$

    // Shares the ResourceHandle interface as its instance class; the factory makes both handle
    // kinds with one implementation.
    applicationStorageAreaHandle = createEClass("ApplicationStorageAreaHandle", ResourceHandle.class, resourceHandle); //$NON-NLS-1$
    applicationStorageArea = createEClass("ApplicationStorageArea", ApplicationStorageArea.class, resource, //$NON-NLS-1$
        applicationStorageAreaHandle);
    createEAttribute(applicationStorageArea, "authKey", EcorePackage.Literals.ESTRING); //$NON-NLS-1$

    // Registered last, once every class is built. The registry is a map, so this replaces any
    // package already put under the same URI.
    EPackage.Registry.INSTANCE.put(eNS_URI, this);
  }

  private static void createEAttribute(EClass owner, String name, EClassifier type) {
    createEAttribute(owner, name, type, false);
  }

  /**
   * The content is held by the state; other references hold handles.
   */
  private static void createEReference(EClass owner, String name, EClass type, boolean isContainment) {
    createEReference(owner, name, type, isContainment, false);
  }

  public EClass getResource() {
    return resource;
  }

  public EClass getApplicationStorageArea() {
    return applicationStorageArea;
  }

  public EClass getResourceHandle() {
    return resourceHandle;
  }

  public EClass getApplicationStorageAreaHandle() {
    return applicationStorageAreaHandle;
  }
}
